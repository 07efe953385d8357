/* Stand-in for androidx.core's ServiceCompat (not served here): hands on to the framework. */
package androidx.core.app;

import android.app.Notification;
import android.app.Service;
import android.os.Build;

public class ServiceCompat {
  public static void startForeground(Service service, int id, Notification notification, int type) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) service.startForeground(id, notification, type);
    else service.startForeground(id, notification);
  }
}
