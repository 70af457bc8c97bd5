/*
 * Posts a system notification with a title and text, unless the caller allows it to be skipped
 * while the app's activity has window focus. A static application context is stored by
 * setApplicationContext before notify is called. notify uses that context to build the
 * notification and its tap intent and to reach the notification manager. A tap relaunches the
 * current activity's class as a launcher entry. A native initializer runs once, when the class is
 * loaded.
 */
package mivono.android.navigationsystem;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

// Shows received notifications in the notification bar.

public class SystemNotificationHelper {
    /**
     * Shared by all instances, and used by every Android call in notify, so it has to be set
     * before the first notify.
     */
    private static Context applicationContext = null;

    static {
        nativeInit();
    }

    public static void setApplicationContext(Context contextApplicationContext) {
        applicationContext = contextApplicationContext;
    }

    public void notify(String title, String text, boolean showInForeground) {
        Logger.LogI("Received notification: " + title + ", " + text);
        // The notification is skipped only when showInForeground is false and the activity has
        // window focus, meaning the user is already looking at the app; in every other case it is
        // posted.
        if ((showInForeground == false) && (NavigationSystem.getInstance() != null) &&
            NavigationSystem.getInstance().getActivity().hasWindowFocus()) {
          Logger.LogI("Will not show the notification in foreground");
          return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext)
        .setContentTitle(title)
        .setContentText(text).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
        .setOnlyAlertOnce(true);

        // ACTION_MAIN with category CATEGORY_LAUNCHER is the set of intent
        // filters that directs that the activity be launched into the task for
        // the application.
        Intent resultIntent = new Intent(applicationContext, NavigationSystem.getInstance().getActivity().getClass());
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the tap
        // target matches the intent built here.
        PendingIntent pendingResultIntent =
            PendingIntent.getActivity(applicationContext,
                                      0,
                                      resultIntent,
                                      PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(pendingResultIntent);
        NotificationManager mNotificationManager =
            (NotificationManager)applicationContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.
        int mId = 1;
        // Because the id is fixed at 1, each call replaces the notification already shown instead
        // of adding one; setOnlyAlertOnce keeps such replacements from alerting again.
        mNotificationManager.notify(mId, builder.build());
    }

    //
    // Private methods
    //

    private native static void nativeInit();
}
