/*
 * Hosts the app's WebView through the bridge activity and wires native helpers into it. In
 * onCreate it registers file sharing, ride state and incoming files as page objects and gives
 * RideService this WebView for its ticks. Ride state set from the page starts or stops the
 * foreground service, asks once for notification permission, and updates picture-in-picture
 * settings. Share and open intents go to IncomingFiles both at first launch and while the activity
 * is running. Picture-in-picture changes are passed back to the page.
 */
package com.torsavex.app;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.lang.ref.WeakReference;

public class MainActivity extends BridgeActivity {
  // Sürüş açık mı; onUserLeaveHint ve onDestroy bakar.
  private volatile boolean riding = false;
  /**
   * Set on the first request, so the permission dialog is shown at most once per activity
   * instance.
   */
  private boolean askedNotif = false;
  private IncomingFiles incoming;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv != null) {
      // Kendi JS köprülerimiz.
      wv.addJavascriptInterface(new FileShare(this), "TorsavexAndroid");
      wv.addJavascriptInterface(new RideBridge(), "TorsavexRide");
      // RideService's ticker runs on this reference, so ticks reach only the WebView of the latest
      // created activity.
      RideService.webView = new WeakReference<>(wv);
      // Dışarıdan paylaşılan/açılan dosyalar → "TorsavexFiles" köprüsü.
      incoming = new IncomingFiles(wv);
      wv.addJavascriptInterface(incoming, "TorsavexFiles");
      // WebView render süreci önceliğini önemli tut, görünmezken de düşürme.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Passing false means the important renderer priority is kept even while the WebView is
        // not visible.
        wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
      }
    }
    // Huawei saat köprüsü; pakette sınıf yoksa sessizce geçilir.
    startHuaweiWatch();

    // İlk açılışta paylaşımla/“birlikte aç”la gelen dosya varsa işle.
    // onNewIntent yalnız zaten açıkken geleni yakalar.
    if (incoming != null && savedInstanceState == null) {
      // A recreated activity has a saved state and the same launch intent, so this check keeps the
      // files from being queued twice.
      incoming.handle(this, getIntent());
    }

    // Debug derlemede karışık içeriğe izin ver.
    boolean isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    if (isDebug && wv != null) {
      wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    }
  }

  /** Huawei saat köprüsünü varsa başlat. */
  private void startHuaweiWatch() {
    try {
      // Looked up by name and invoked as a static start(Activity). Any failure other than a
      // missing class is only logged, so onCreate goes on.
      Class<?> c = Class.forName("com.torsavex.app.HuaweiWatchBridge");
      c.getMethod("start", Activity.class).invoke(null, this);
    } catch (ClassNotFoundException e) {
      // Pakette yok — sessizce geç.
    } catch (Throwable t) {
      Log.w("TorsavexHuawei", "Huawei saat köprüsü açılamadı: " + t);
    }
  }

  private boolean pipSupported() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  /**
   * On versions before S the active flag has no effect; there, entry happens only through
   * onUserLeaveHint.
   */
  private PictureInPictureParams pipParams(boolean active) {
    // 4:3 oranlı PiP; Android 12+ için otomatik giriş ayarı.
    PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
        .setAspectRatio(new Rational(4, 3));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      b.setAutoEnterEnabled(active).setSeamlessResizeEnabled(false);
    }
    return b.build();
  }

  /** Sürüş durumunu yaz (web köprüsünden): aktifken ön plan servisi +
   *  otomatik PiP korunur; kapanınca her ikisi de biter. */
  private void setRiding(boolean active, String text) {
    riding = active;
    if (active) {
      RideService.start(this, text);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && !askedNotif
          && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
        // 4712 is the request code; no result callback is handled in this class.
        askedNotif = true;
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.POST_NOTIFICATIONS }, 4712);
      }
    } else {
      RideService.stop(this);
    }
    if (pipSupported()) {
      // Sent for both states, so ending a ride also turns automatic entry off on S and later.
      try { setPictureInPictureParams(pipParams(active)); } catch (Exception ignored) {}
    }
  }

  @Override
  protected void onUserLeaveHint() {
    super.onUserLeaveHint();
    // Android 12+ (S) otomatik PiP'i sistem hallediyor (setAutoEnterEnabled).
    // Eski sürümlerde sürüş varken Home/gezinti = minik pencereye geç.
    if (riding && pipSupported()
        && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        && !isInPictureInPictureMode()) {
      try { enterPictureInPictureMode(pipParams(true)); } catch (Exception ignored) {}
    }
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPip, newConfig);
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    // The boolean is concatenated into the script, giving for example window.torsavexPip(true).
    if (wv != null)
      wv.evaluateJavascript(
          "window.torsavexPip&&window.torsavexPip(" + isInPip + ")", null);
  }

  /** Uygulama zaten açıkken gelen yeni intent; dosya varsa web'e işlenir. */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored first so later getIntent calls return this intent, the same object that handle then
    // rewrites to MAIN.
    setIntent(intent);
    if (incoming != null) incoming.handle(this, intent);
  }

  class RideBridge {
    @JavascriptInterface
    public void rideState(boolean active, String text) {
      // Page calls arrive on the bridge thread; state changes are posted to the UI thread so
      // riding and the PiP calls stay on one thread.
      runOnUiThread(() -> setRiding(active, text));
    }
    @JavascriptInterface
    public void rideNotify(String text) {
      // Called straight from the bridge thread; only the notification text changes.
      RideService.update(text);
    }
  }

  @Override
  public void onDestroy() {
    // Stops the service only while a ride is marked active, so a finished ride is not stopped
    // twice.
    if (riding) RideService.stop(this);
    super.onDestroy();
  }
}
