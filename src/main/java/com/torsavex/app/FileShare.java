/*
 * Writes base64 content handed over by the page into a cache subfolder and opens the system share
 * chooser for it through a content URI. Any failure, from decoding to the provider lookup, ends in
 * the catch and is only logged, so the page gets no result back.
 */
package com.torsavex.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Web katmanından gelen dosyayı paylaşım menüsüyle açar. Dosyayı önbelleğe
 * yazıp bir içerik uri'siyle sistem paylaşımını açar.
 */
public class FileShare {
  private final Activity activity;

  FileShare(Activity activity) {
    this.activity = activity;
  }

  /**
   * Runs on the WebView's bridge thread rather than the UI thread, so only the final startActivity
   * is posted to the UI thread; decoded data over 52,428,800 bytes is dropped without a log.
   */
  @JavascriptInterface
  public void shareFile(String b64, String name, String mime) {
    try {
      byte[] data = Base64.decode(b64, Base64.DEFAULT);
      // 50 MB üstünü paylaşma.
      if (data.length > 50 * 1024 * 1024) return;

      // Each character outside letters, digits, dot, underscore and hyphen becomes an underscore,
      // so "my file.pdf" gives "my_file.pdf"; an empty or dot-leading result gets the prefix, so
      // ".env" gives "torsavex.env".
      String cleanName = name == null ? "torsavex" : name.replaceAll("[^A-Za-z0-9._-]", "_");
      if (cleanName.isEmpty() || cleanName.startsWith(".")) cleanName = "torsavex" + cleanName;

      File dir = new File(activity.getCacheDir(), "paylas");
      if (!dir.exists()) dir.mkdirs();
      // Eski paylaşımları temizle.
      File[] old = dir.listFiles();
      // Emptying the folder first leaves only the newest shared file in it.
      if (old != null) for (File f : old) f.delete();

      File out = new File(dir, cleanName);
      try (FileOutputStream fos = new FileOutputStream(out)) {
        fos.write(data);
      }

      Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", out);
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
      send.putExtra(Intent.EXTRA_STREAM, uri);
      send.putExtra(Intent.EXTRA_TITLE, cleanName);
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      final Intent chooser = Intent.createChooser(send, cleanName);
      activity.runOnUiThread(() -> activity.startActivity(chooser));
    } catch (Exception e) {
      Log.w("Fuyu", "dosya paylaşılamadı", e);
    }
  }
}
