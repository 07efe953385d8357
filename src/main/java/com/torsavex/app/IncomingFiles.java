/*
 * Takes files that other apps send or open with this app, reads each one on a worker thread, and
 * queues it as one JSON string. Each string holds name and mime plus either b64 content or an
 * error. handle collects and filters the URIs and starts the reader thread. When reading ends it
 * calls window.torsavexIncoming on the WebView, and the page then pulls entries through take and
 * count on its bridge thread. The queue is static, so entries outlive the instance and wait until
 * the page polls them.
 */
package com.torsavex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * Android paylaşım menüsü ve ACTION_VIEW ile dışarıdan gelen dosyaları alır.
 * Okumayı arka planda yapıp dosya başına {name,mime,b64} JSON'unu sıraya ekler;
 * web katmanı bunları take() ile alır.
 */
public class IncomingFiles {
  /**
   * 31,457,280 bytes, checked against the running total while reading, so a longer stream fails as
   * soon as it crosses this limit.
   */
  private static final int MAX_BYTES = 30 * 1024 * 1024;
  private static final int MAX_FILES = 20;
  /**
   * Concurrent because the reader thread adds while page calls poll from the bridge thread; take
   * returns null once it is empty.
   */
  private static final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
  /**
   * Held weakly so a pending reader thread does not keep a destroyed WebView alive; if it is gone
   * the entries still wait in the queue.
   */
  private final WeakReference<WebView> webView;

  IncomingFiles(WebView wv) {
    this.webView = new WeakReference<>(wv);
  }

  /** JS: sıradaki dosyayı al (JSON) ya da yoksa null. */
  @JavascriptInterface
  public String take() {
    return queue.poll();
  }

  /** JS: bekleyen dosya sayısını sor. */
  @JavascriptInterface
  public int count() {
    return queue.size();
  }

  /** Gelen intent'i işler. Desteklenmeyen intent'te hiçbir şey yapmaz. */
  void handle(Activity activity, Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)
        && !Intent.ACTION_VIEW.equals(action)) return;
    final List<Uri> uris = urisOf(intent);
    for (Iterator<Uri> it = uris.iterator(); it.hasNext(); ) {
      // Removes file URIs that resolve inside the app's own data folders; content URIs always pass
      // this filter.
      if (isInAppDataDir(activity, it.next())) it.remove();
    }
    if (uris.isEmpty()) return; // Dosya taşımayan intent'te dur
    // One type for the whole intent, so every file of a multiple share gets the same mime string.
    final String mime = intent.getType();
    final ContentResolver cr = activity.getContentResolver();
    // Aynı intent'in ikinci kez işlenmesini önle.
    intent.setAction(Intent.ACTION_MAIN);
    // Because the action was just replaced with MAIN, handing this same Intent to handle again
    // stops at the action check. Files are added in URI order and the page is called once, after
    // all of them.
    new Thread(() -> {
      for (Uri u : uris) queue.add(read(cr, u, mime));
      WebView wv = webView.get();
      // Posted through the main looper: a View.post made before the WebView is attached can be lost.
      if (wv != null) new Handler(Looper.getMainLooper()).post(() -> wv.evaluateJavascript("window.torsavexIncoming&&window.torsavexIncoming()", null));
    }, "torsavex-incoming").start();
  }

  /**
   * A LinkedHashSet keeps first-seen order and drops duplicates, so a URI given both as
   * EXTRA_STREAM and in ClipData counts once; if an extra cannot be read, whatever was collected
   * before the exception is kept.
   */
  private static List<Uri> urisOf(Intent intent) {
    LinkedHashSet<Uri> set = new LinkedHashSet<>();
    try {
      if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        if (intent.getData() != null) set.add(intent.getData());
      } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
        Uri u = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
            : intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (u != null) set.add(u);
      } else {
        ArrayList<Uri> l = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
            : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (l != null) for (Uri u : l) if (u != null) set.add(u);
      }
      ClipData cd = intent.getClipData();
      if (cd != null) for (int i = 0; i < cd.getItemCount(); i++) {
        Uri u = cd.getItemAt(i).getUri();
        if (u != null) set.add(u);
      }
    } catch (Exception ignored) {}
    List<Uri> out = new ArrayList<>();
    for (Uri u : set) {
      String s = u.getScheme();
      // Only content and file schemes are kept, and only the first 20 of them. With 25 shared
      // content URIs, the last 5 are dropped before the data-folder filter runs.
      if (("content".equals(s) || "file".equals(s)) && out.size() < MAX_FILES) out.add(u);
    }
    return out;
  }

  /** file:// uri'si uygulamanın kendi veri klasörlerinden birinin içini gösteriyor mu. */
  private static boolean isInAppDataDir(Activity activity, Uri uri) {
    if (!"file".equals(uri.getScheme())) return false;
    String p = uri.getPath();
    // A file URI without a path counts as inside and is dropped.
    if (p == null) return true;
    try {
      // Canonical paths resolve ".." and symbolic links, so a path that climbs back into a data
      // folder is still caught.
      String path = new File(p).getCanonicalPath();
      List<String> roots = new ArrayList<>();
      roots.add(activity.getApplicationInfo().dataDir);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) roots.add(activity.getApplicationInfo().deviceProtectedDataDir);
      for (String r : roots) {
        if (r == null) continue;
        String root = new File(r).getCanonicalPath();
        // The separator suffix stops a plain prefix match: root "/data/x" matches "/data/x/f" but
        // not "/data/x2/f".
        if (path.equals(root) || path.startsWith(root + File.separator)) return true;
      }
      return false;
    } catch (IOException e) {
      // When a path cannot be resolved the URI is treated as inside and dropped.
      return true;
    }
  }

  /** Görünen dosya adı; yoksa uri yolundan. */
  private static String nameOf(ContentResolver cr, Uri uri) {
    String n = null;
    if ("content".equals(uri.getScheme())) {
      try (Cursor c = cr.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
        if (c != null && c.moveToFirst() && !c.isNull(0)) n = c.getString(0);
      } catch (Exception ignored) {}
    }
    if (n == null) n = uri.getLastPathSegment();
    if (n == null) n = "dosya";
    // The display name, or the decoded last segment, may still contain slashes, so only the part
    // after the last one is kept.
    int slash = n.lastIndexOf('/');
    if (slash >= 0) n = n.substring(slash + 1);
    // Adı son 120 karakterle sınırla.
    if (n.length() > 120) n = n.substring(n.length() - 120);
    return n;
  }

  /** Dosyayı ad, mime ve base64 içerikle tek JSON'a doldurur; çok büyükse ya da okunamazsa hata yazar. */
  private static String read(ContentResolver cr, Uri uri, String mime) {
    // Every URI yields exactly one JSON string. On failure it carries name and mime if they were
    // already set, plus "error", and no "b64".
    JSONObject o = new JSONObject();
    try {
      o.put("name", nameOf(cr, uri));
      o.put("mime", mime == null ? "" : mime);
      try (InputStream in = cr.openInputStream(uri)) {
        if (in == null) throw new Exception("Dosya açılamadı");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n, total = 0;
        // A read of exactly 30 MB passes; the first chunk that pushes the total above it aborts
        // with the size message.
        while ((n = in.read(buf)) > 0) {
          total += n;
          if (total > MAX_BYTES) throw new Exception("Dosya çok büyük (en çok 30 MB)");
          bos.write(buf, 0, n);
        }
        o.put("b64", Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP));
      }
    } catch (Exception e) {
      // Exceptions without a message fall back to a fixed text, so the page always gets a
      // non-empty error.
      try { o.put("error", e.getMessage() == null ? "Dosya okunamadı" : e.getMessage()); } catch (Exception ignored) {}
    }
    return o.toString();
  }
}
