/*
 * Exercises the ride side of MainActivity through the TorsavexRide bridge under Robolectric.
 * rideState asks for the notification permission and starts or stops RideService. Robolectric only
 * records a service start, so startedService takes that recorded intent and runs the service on it
 * through a ServiceController. The tests then check the foreground notification, the wake lock,
 * the 500 ms tick loop that evaluates script on the WebView, rideNotify updates, and
 * picture-in-picture hand-offs. setUp gives each test a freshly resumed activity with its bridges
 * registered.
 */
package com.torsavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Ride jobs the page drives through TorsavexRide. */
@RunWith(RobolectricTestRunner.class)
public class RideJobsTest {
  /**
   * The script RideService evaluates on each tick; the guard skips it when the page defines no
   * handler.
   */
  private static final String TICK = "window.torsavexBgTick&&window.torsavexBgTick()";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView wv;
  private MainActivity.RideBridge ride;

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Set after setup, so it only affects checks the activity makes later, such as when the user
    // leaves.
    shadowOf(activity.getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    wv = activity.getBridge().getWebView();
    ride = (MainActivity.RideBridge) shadowOf(wv).getJavascriptInterface("TorsavexRide");
  }

  /** Runs the service on the intent MainActivity started, as the system would. */
  private ServiceController<RideService> startedService() {
    // Removes the oldest recorded start; Robolectric records it but never creates the service
    // itself.
    Intent started = shadowOf(activity).getNextStartedService();
    assertEquals(RideService.class.getName(), started.getComponent().getClassName());
    // Delivers onStartCommand with no flags and start id 1.
    return Robolectric.buildService(RideService.class, started).create().startCommand(0, 1);
  }

  private NotificationManager notifications() {
    return (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
  }

  private static String textOf(Notification n) {
    // Reads the text given to setContentText from the extras; throws if no text was set.
    return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void rideOnRunsForegroundServiceAndRideOffStopsIt() {
    // Starts a ride whose notification text is the given string.
    ride.rideState(true, "12 km · 00:35");
    ServiceController<RideService> sc = startedService();
    RideService svc = sc.get();
    // The service used its fixed id for startForeground, which the other tests use to look the
    // notification up.
    assertEquals(RideService.NOTIF_ID, shadowOf(svc).getLastForegroundNotificationId());
    Notification n = shadowOf(svc).getLastForegroundNotification();
    assertEquals("surus", n.getChannelId());
    assertNotNull(notifications().getNotificationChannel("surus"));
    assertEquals("Fuyu · sürüş sürüyor", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("12 km · 00:35", textOf(n));
    assertEquals(R.drawable.ic_stat_ride, n.getSmallIcon().getResId());
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    // The service holds a wake lock while running; it must be released once the service is
    // destroyed.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    // Robolectric records the permission request, so its code and permission can be read back.
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(4712, asked.requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

    // Ending the ride calls stopService, which Robolectric only records, so the controller
    // destroys the service by hand below.
    ride.rideState(false, null);
    assertEquals(RideService.class.getName(),
        shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    sc.destroy();
    assertFalse(lock.isHeld());
  }

  @Test
  public void rideNotifyRedrawsTheRunningNotification() {
    ride.rideState(true, "1 km");
    ServiceController<RideService> sc = startedService();
    // The new text must show in the notification the manager holds under NOTIF_ID.
    ride.rideNotify("2 km · 00:05");
    assertEquals("2 km · 00:05", textOf(shadowOf(notifications()).getNotification(RideService.NOTIF_ID)));
    sc.destroy();
  }

  @Test
  public void ticksReachTheWebViewEvery500msWithoutDoubling() {
    ride.rideState(true, "t");
    ServiceController<RideService> sc = startedService();
    // idleFor advances the paused main looper's clock and runs whatever falls due; by 500 ms the
    // first tick has run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(TICK, shadowOf(wv).getLastEvaluatedJavascript());
    // A second start 250 ms into the period restarts the loop rather than adding one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    // At 750 ms. Had the old loop survived, its tick at 1000 ms would overwrite the mark set next.
    // Restarted, the first new tick falls at 1250 ms, which the 300 ms and 200 ms steps below
    // straddle.
    sc.startCommand(0, 2);
    // A marker script, so the next asserts can tell whether any tick ran since.
    wv.evaluateJavascript("mark", null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals("mark", shadowOf(wv).getLastEvaluatedJavascript());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(TICK, shadowOf(wv).getLastEvaluatedJavascript());
    sc.destroy();
    wv.evaluateJavascript("mark", null);
    // A full second without a tick shows that destroying the service ends the loop.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals("mark", shadowOf(wv).getLastEvaluatedJavascript());
  }

  @Test
  public void pictureInPictureChangesReachThePage() {
    // The activity forwards each PiP change to the page as a guarded call carrying the new state.
    activity.onPictureInPictureModeChanged(true, new Configuration());
    assertEquals("window.torsavexPip&&window.torsavexPip(true)", shadowOf(wv).getLastEvaluatedJavascript());
    activity.onPictureInPictureModeChanged(false, new Configuration());
    assertEquals("window.torsavexPip&&window.torsavexPip(false)", shadowOf(wv).getLastEvaluatedJavascript());
  }

  @Test
  public void leavingDuringARideEntersPictureInPictureBeforeAndroid12() {
    // From Android 12 the system enters on its own (auto-enter params), so leaving does not.
    ride.rideState(true, "p");
    // At the emulated SDK level left as is, leaving mid-ride must not enter PiP; the same call
    // under R below does.
    controller.userLeaving();
    assertFalse(activity.isInPictureInPictureMode());
    ride.rideState(false, null);
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is read at call time, so overwriting it sends the activity down its pre-12 path. The
    // finally block restores it for later tests.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
    try {
      // rideState(false) above ended the ride, so leaving must not enter PiP.
      controller.userLeaving();
      assertFalse("no ride, no PiP", activity.isInPictureInPictureMode());
      ride.rideState(true, "p");
      // With a ride on under R, leaving must enter PiP.
      controller.userLeaving();
      assertTrue(activity.isInPictureInPictureMode());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }

  @Test
  public void rideRules() {
    // Permission asked once per activity: a second ride makes no new request.
    ride.rideState(true, "A");
    // Kept to compare by identity: any new request would replace the last one recorded.
    ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
    ride.rideState(false, null);
    // Clears the stop recorded for the first ride.
    shadowOf(activity).getNextStoppedService();
    ride.rideState(true, "");
    assertSame(first, shadowOf(activity).getLastRequestedPermission());
    // An empty text keeps the previous one; an empty notify changes nothing.
    ServiceController<RideService> sc = startedService();
    // An empty notify must leave both the foreground notification and the manager's copy showing
    // A.
    ride.rideNotify("");
    assertEquals("A", textOf(shadowOf(sc.get()).getLastForegroundNotification()));
    assertEquals("A", textOf(shadowOf(notifications()).getNotification(RideService.NOTIF_ID)));
    // Task removal stops the service; once gone, a notify only stores the text for the next one.
    sc.get().onTaskRemoved(null);
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    sc.destroy();
    // With no service running, nothing is posted, yet the text is kept for the next ride.
    ride.rideNotify("B");
    assertNull(shadowOf(notifications()).getNotification(RideService.NOTIF_ID));
    // Destroying the activity during a ride stops the service.
    controller.pause().stop().destroy();
    assertEquals(RideService.class.getName(),
        shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    // A null text makes the next ride show the text stored by the last notify, B.
    ride.rideState(true, null);
    assertEquals("B", textOf(shadowOf(startedService().get()).getLastForegroundNotification()));
  }
}
