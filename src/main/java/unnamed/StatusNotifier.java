/*
 * Builds ongoing notifications on a low-importance channel "status" that the constructor creates.
 * register records an activity class, and build adds a tap action that opens it only after that.
 * show posts under id 1, so each call replaces the previous status.
 */
package unnamed;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import app.bdgold.max.vpn.R;

public class StatusNotifier {
    public Service service;
    public NotificationManager manager;
    public Class<?> activity;

    public StatusNotifier(Service service) {
        this.service = service;
        manager = service.getSystemService(NotificationManager.class);
        // Created before any build, since the builder names this channel by id.
        manager.createNotificationChannel(new NotificationChannel("status", "Status", NotificationManager.IMPORTANCE_LOW));
    }

    public void register(Activity activity) {
        this.activity = activity.getClass();
    }

    public Notification build(String status) {
        Notification.Builder builder = new Notification.Builder(service, "status")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(status)
                .setOngoing(true);
        if (activity != null) {
            // Immutable pending intent with request code 0, so repeated builds for the same
            // activity reuse one pending intent.
            builder.setContentIntent(PendingIntent.getActivity(service, 0, new Intent(service, activity), PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    public void show(String status) {
        manager.notify(1, build(status));
    }
}
