/*
 * Stand-in for androidx.core's NotificationCompat (not served here): a Builder holding the setters
 * RideService calls, each handed on to the framework's Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
  public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;
  public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;
  public static final int FOREGROUND_SERVICE_IMMEDIATE = Notification.FOREGROUND_SERVICE_IMMEDIATE;

  public static class Builder {
    private final Notification.Builder b;

    public Builder(Context context, String channelId) {
      b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
    }

    public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
    public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
    public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
    public Builder setContentIntent(PendingIntent intent) { b.setContentIntent(intent); return this; }
    public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }
    public Builder setOnlyAlertOnce(boolean once) { b.setOnlyAlertOnce(once); return this; }
    public Builder setShowWhen(boolean show) { b.setShowWhen(show); return this; }
    public Builder setCategory(String category) { b.setCategory(category); return this; }
    public Builder setPriority(int priority) { b.setPriority(priority); return this; }

    /** Silent: no sound and no vibration. */
    public Builder setSilent(boolean silent) {
      // androidx's setSilent silences this notification whatever its channel sets, while this stub
      // only clears the builder's own sound and vibration.
      if (silent) b.setSound(null).setVibrate(null);
      return this;
    }

    public Builder setForegroundServiceBehavior(int behavior) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setForegroundServiceBehavior(behavior);
      return this;
    }

    public Notification build() { return b.build(); }
  }
}
