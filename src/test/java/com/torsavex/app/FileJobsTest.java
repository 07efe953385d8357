/*
 * Drives the file bridges of MainActivity under Robolectric, in both directions. Outgoing shares
 * call FileShare.shareFile with Base64 text, then unwrap the chooser the activity started to
 * inspect the ACTION_SEND intent and the file written under the cache folder's paylas directory.
 * Incoming files arrive as a launch intent or through newIntent. The activity queues one JSON
 * entry per file in IncomingFiles and evaluates the torsavexIncoming call; received waits for that
 * call and then drains the queue with take.
 */
package com.torsavex.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** File jobs: sharing out of the page through TorsavexAndroid, and files coming in through TorsavexFiles. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {
  /**
   * The exact script the activity evaluates once entries are queued; the && guard makes it do
   * nothing when the page defines no handler. received compares the last evaluated script with
   * this string.
   */
  private static final String INCOMING = "window.torsavexIncoming&&window.torsavexIncoming()";
  /**
   * A fresh folder for each test, deleted afterwards; files made here act as ordinary outside
   * files for the incoming checks.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Shares through the page's bridge and returns the chooser started, or null. */
  private static Intent share(MainActivity activity, String b64, String name, String mime) {
    // Uses the instance MainActivity registered under TorsavexAndroid, the same object the page
    // calls.
    FileShare bridge = (FileShare) shadowOf(webViewOf(activity)).getJavascriptInterface("TorsavexAndroid");
    bridge.shareFile(b64, name, mime);
    // getNextStartedActivity removes the oldest recorded start, so each call sees only what this
    // share started; null means nothing was started.
    return shadowOf(activity).getNextStartedActivity();
  }

  private static WebView webViewOf(MainActivity a) {
    return a.getBridge().getWebView();
  }

  private static Intent sent(Intent chooser) {
    // The share must go through a chooser; the ACTION_SEND intent travels inside it as
    // EXTRA_INTENT.
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  /**
   * newFile fails if the name already exists in this test's folder.
   */
  private File file(String name, String text) throws Exception {
    File f = tmp.newFile(name);
    Files.write(f.toPath(), text.getBytes(UTF_8));
    return f;
  }

  /** Waits for the reader thread to call the page, then takes every queued entry. */
  private static ArrayList<JSONObject> received(WebView wv) throws Exception {
    // Up to 500 rounds of a 10 ms sleep followed by running the main looper's queued tasks, giving
    // the reader thread about five seconds to post its call.
    for (int i = 0; i < 500 && !INCOMING.equals(shadowOf(wv).getLastEvaluatedJavascript()); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Fails here if the call never came within that time.
    assertEquals(INCOMING, shadowOf(wv).getLastEvaluatedJavascript());
    // An empty script overwrites the last evaluated one, so the next received waits for a new call
    // instead of matching this old one.
    wv.evaluateJavascript("", null);
    IncomingFiles files = (IncomingFiles) shadowOf(wv).getJavascriptInterface("TorsavexFiles");
    ArrayList<JSONObject> out = new ArrayList<>();
    // take hands out entries one at a time and null once the queue is empty, which the count of
    // zero afterwards confirms.
    assertTrue(files.count() > 0);
    for (String s; (s = files.take()) != null; ) out.add(new JSONObject(s));
    assertEquals(0, files.count());
    return out;
  }

  @Test
  public void shareOutWritesTheFileAndOffersItThroughTheProvider() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A leftover file in paylas, the folder shares are written to; the next share must remove it.
    File old = new File(activity.getCacheDir(), "paylas/eski.txt");
    old.getParentFile().mkdirs();
    Files.write(old.toPath(), new byte[] { 1 });
    // Multi-byte UTF-8 characters check that the bytes survive the Base64 round trip and the write
    // unchanged.
    byte[] data = "%PDF-1.4 sürüş".getBytes(UTF_8);

    // Base64.DEFAULT ends the text with a line break, which shareFile must accept. The space in
    // the name is expected to become an underscore.
    Intent send = sent(share(activity, Base64.encodeToString(data, Base64.DEFAULT), "my file.pdf", "application/pdf"));
    assertFalse(old.exists());
    File out = new File(activity.getCacheDir(), "paylas/my_file.pdf");
    assertArrayEquals(data, Files.readAllBytes(out.toPath()));
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("application/pdf", send.getType());
    assertEquals("my_file.pdf", send.getStringExtra(Intent.EXTRA_TITLE));
    // Without this grant the receiving app could not open the content URI.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    // The file goes out as a content URI of the app's provider authority, not as a file path.
    assertEquals("content", uri.getScheme());
    assertEquals("com.torsavex.app.fileprovider", uri.getAuthority());
    // Reading through the resolver proves the provider serves the bytes that were written.
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(data, in.readAllBytes());
    }
  }

  @Test
  public void shareRules() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String b64 = Base64.encodeToString(new byte[] { 7 }, Base64.NO_WRAP);
    // An empty MIME type is expected to fall back to application/octet-stream. A name starting
    // with a dot is expected to gain the torsavex prefix.
    Intent send = sent(share(activity, b64, ".env", ""));
    assertEquals("application/octet-stream", send.getType());
    assertEquals("torsavex.env", send.getStringExtra(Intent.EXTRA_TITLE));
    // Text that does not decode as Base64 must start nothing, so share returns null.
    assertNull(share(activity, "selam", "a.txt", "text/plain"));
  }

  @Test
  public void incomingFilesReachThePageAtLaunchAndWhileOpen() throws Exception {
    File a = file("a.txt", "bir");
    // Placed in the cache folder so the provider can give it a content URI.
    File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gelen.txt");
    Files.write(cached.toPath(), "iki".getBytes(UTF_8));
    Uri content = FileProvider.getUriForFile(
        RuntimeEnvironment.getApplication(), "com.torsavex.app.fileprovider", cached);
    // One file URI and one content URI; the first entry takes the intent's type as its mime.
    Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            new ArrayList<>(Arrays.asList(Uri.fromFile(a), content)));
    // The clip repeats the first URI. Since only two entries are expected, a URI listed both in
    // the stream extra and in the clip is queued once.
    multiple.setClipData(ClipData.newRawUri("", Uri.fromFile(a)));

    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, multiple).setup();
    // Entries come in the stream list's order, each carrying name, mime and the content as Base64.
    ArrayList<JSONObject> got = received(webViewOf(c.get()));
    assertEquals(2, got.size());
    assertEquals("a.txt", got.get(0).getString("name"));
    assertEquals("text/plain", got.get(0).getString("mime"));
    assertEquals("bir", new String(Base64.decode(got.get(0).getString("b64"), 0), UTF_8));
    assertEquals("gelen.txt", got.get(1).getString("name"));
    assertEquals("iki", new String(Base64.decode(got.get(1).getString("b64"), 0), UTF_8));

    // newIntent delivers to the running activity, as when the app is already open; ACTION_VIEW
    // carries its file in the data URI instead of EXTRA_STREAM.
    c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(content, "text/plain"));
    got = received(webViewOf(c.get()));
    assertEquals(1, got.size());
    assertEquals("gelen.txt", got.get(0).getString("name"));
    // A single SEND with no type still yields an entry named after the file.
    c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
    assertEquals("a.txt", received(webViewOf(c.get())).get(0).getString("name"));
  }

  @Test
  public void incomingRules() throws Exception {
    // A file inside the app's data folder is dropped, an unreadable one gives an error entry.
    File inside = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gizli.txt");
    Files.write(inside.toPath(), "gizli".getBytes(UTF_8));
    // Never created, so reading it fails.
    Uri missing = Uri.fromFile(new File(tmp.getRoot(), "yok.txt"));
    Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            new ArrayList<>(Arrays.asList(Uri.fromFile(inside), missing)));
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, multiple).setup();
    ArrayList<JSONObject> got = received(webViewOf(c.get()));
    // The dropped file leaves no entry, so only the failed read remains. That entry keeps the
    // intent's type, carries an error field and has no content.
    assertEquals(1, got.size());
    assertEquals("yok.txt", got.get(0).getString("name"));
    assertEquals("text/plain", got.get(0).getString("mime"));
    assertTrue(got.get(0).has("error"));
    assertFalse(got.get(0).has("b64"));

    // A recreated activity (saved state, same launch intent) does not queue the launch file again;
    // handle would have rewritten the action to MAIN.
    c = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, missing));
    // setup with a Bundle hands it to onCreate as saved state, which is what marks this launch as
    // a recreation.
    c.setup(new Bundle());
    assertEquals(Intent.ACTION_SEND, c.get().getIntent().getAction());
  }
}
