/*
 * Keeps a ride running while the app is in the background. start sends a start command.
 * onStartCommand promotes the service to the foreground with a notification, takes a partial wake
 * lock and starts a 500 ms loop that calls window.torsavexBgTick on the WebView stored by
 * MainActivity. update redraws the notification through the static instance. stop, task removal, a
 * failed promotion and onDestroy end the loop and release the lock.
 */
package com.torsavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * Sürüş boyunca ön plan servisi: bildirimle süreci ayakta tutar, wake lock
 * alır ve 500 ms'de bir web katmanında window.torsavexBgTick() çağırır.
 */
public class RideService extends Service {

  /**
   * The channel must exist before startForeground on API 26 and later, which is why onStartCommand
   * creates it first.
   */
  static final String CHANNEL = "surus";
  static final int NOTIF_ID = 4711;
  // Yaşayan servis örneği (bildirim güncelleme için).
  private static RideService instance;
  // Arka plan tıkının gönderildiği WebView — MainActivity kurar.
  static WeakReference<WebView> webView = new WeakReference<>(null);

  /**
   * Bound to the main looper because WebView calls belong on the main thread, and both ticker and
   * update run there through this handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private PowerManager.WakeLock wakeLock;
  /**
   * Static, so text set before the service exists, or by update while it is stopped, appears in
   * the next notification built.
   */
  private static String lastText = "Sürüş devam ediyor";

  // Servis açıkken 500 ms'de bir web katmanına tık gönderir.
  private final Runnable ticker = new Runnable() {
    @Override
    public void run() {
      WebView wv = webView.get();
      if (wv != null) {
        try { wv.evaluateJavascript("window.torsavexBgTick&&window.torsavexBgTick()", null); }
        catch (Exception ignored) {}
      }
      // Reposts itself on every run, so ticks keep going even with no WebView until the callbacks
      // are removed.
      handler.postDelayed(this, 500);
    }
  };

  /** Sürüşü başlat/güncelle. */
  static void start(Context ctx, String text) {
    // An empty or null text keeps the previous one. Calling start again during a ride triggers
    // onStartCommand again and rebuilds the notification with the new text.
    if (text != null && !text.isEmpty()) lastText = text;
    Intent i = new Intent(ctx, RideService.class);
    try {
      ContextCompat.startForegroundService(ctx, i);
    } catch (Exception e) {
      // Arka plan başlatma kısıtı vb. — yalnız günlüğe yaz.
      Log.w("Fuyu", "sürüş servisi başlatılamadı", e);
    }
  }

  static void stop(Context ctx) {
    try { ctx.stopService(new Intent(ctx, RideService.class)); } catch (Exception ignored) {}
  }

  static void update(String text) {
    if (text == null || text.isEmpty()) return;
    lastText = text;
    RideService svc = instance;
    // Without a running instance only lastText changes.
    if (svc == null) return;
    NotificationManager nm = (NotificationManager) svc.getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(NOTIF_ID, svc.build());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    instance = this;
    createChannel();
    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE : 0;
    try {
      ServiceCompat.startForeground(this, NOTIF_ID, build(), type);
    } catch (Exception e) {
      Log.w("Fuyu", "ön plan servisi açılamadı", e);
      stopSelf();
      return START_NOT_STICKY;
    }
    if (wakeLock == null) {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) {
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fuyu:surus");
        // Not reference counted, so repeated acquires need a single release. The timeout frees it
        // on its own after 28,800,000 ms.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(8 * 60 * 60 * 1000L); // 8 saatlik üst sınır
      }
    }
    // Removing first stops repeated start commands from stacking loops; two pending tickers would
    // tick every 250 ms on average.
    handler.removeCallbacks(ticker);
    handler.postDelayed(ticker, 500);
    // START_NOT_STICKY: sistem öldürürse servis yeniden başlatılmaz.
    return START_NOT_STICKY;
  }

  private Notification build() {
    Intent open = new Intent(this, MainActivity.class);
    // Tapping the notification brings the running activity forward rather than creating a new one,
    // and onNewIntent then receives it.
    open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    PendingIntent pi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_ride)
        .setContentTitle("Fuyu · sürüş sürüyor")
        .setContentText(lastText)
        .setContentIntent(pi)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setSilent(true)
        .setShowWhen(false)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .build();
  }

  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // An existing channel is left as it is, so the name, importance and description here apply
    // only when it is first created.
    if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL, "Süren sürüş",
        NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("Sürüş arka planda devam ederken süre ve mesafeyi gösterir");
    ch.setShowBadge(false);
    nm.createNotificationChannel(ch);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Uygulama son ekranlardan kapatılınca servisi de durdur.
    stopSelf();
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(ticker);
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    wakeLock = null;
    // Cleared only when it still points to this object.
    if (instance == this) instance = null;
    super.onDestroy();
  }

  /**
   * Start-only service; binding returns no interface.
   */
  @Override
  public IBinder onBind(Intent intent) { return null; }
}
