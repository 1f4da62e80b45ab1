/*
 * Turns a status payload into at most one local alert, and builds the ongoing link-status
 * notification. handle picks the block for the signed-in side and saves the instant flag and the
 * newest stamp to shared prefs. It then cancels the alert when last_id is 0, stops when the stamp
 * is not newer, or builds a title and text for show. show and link each create their channel on
 * Android O and later and get their tap intent from open. Every alert uses the same notification
 * id, so a new alert replaces the previous one. handle is synchronized, so two calls cannot both
 * compare against the same old stamp and post twice.
 */
package com.zensario.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;

/**
 * Local notifications built from the server's status data, plus the
 * ongoing link-status notification.
 *
 * The data carries one block per side (staff for an admin, customer
 * otherwise); only the signed-in side's block is used. An alert is shown
 * only when its stamp is newer than the last one seen.
 */
final class Notifier {

    private static final String CHANNEL_ALERTS = "alerts";
    private static final String CHANNEL_LINK = "link";
    /**
     * Deleted on every show call, so the system drops this channel on any install that still has
     * it.
     */
    private static final String CHANNEL_OLD = "updates";
    /**
     * One fixed id for all alerts: notify replaces the shown alert, and cancel in handle removes
     * it.
     */
    private static final int NOTE_ALERT = 1;

    private Notifier() {}

    /** Whether the system will actually show our notifications. */
    static boolean allowed(Context context) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // areNotificationsEnabled exists only from Android N, so older versions count as allowed.
        // A missing manager counts as not allowed.
        return manager != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || manager.areNotificationsEnabled());
    }

    synchronized static void handle(Context context, JSONObject body) {
        boolean admin = Site.admin(context);
        // A payload without this side's block returns here and changes no prefs.
        JSONObject side = body.optJSONObject(admin ? "staff" : "customer");
        if (side == null) return;

        SharedPreferences prefs = Site.prefs(context);
        // KEY_DEAD is removed whenever this side's block is present, even if nothing else changes.
        SharedPreferences.Editor edit = prefs.edit()
                .remove(Site.KEY_DEAD);
        // Written only when the payload has the key, so an absent key keeps the stored value.
        if (side.has("instant")) edit.putBoolean(Site.KEY_INSTANT, side.optBoolean("instant", true));

        String key = admin ? Site.KEY_SEEN_REQUEST : Site.KEY_SEEN_NOTICE;
        long id = side.optLong("last_id", 0);
        // Without a stamp, last_id stands in for it. Example: {last_id: 7} with 5 stored gives 7 >
        // 5, so 7 is saved and an alert is shown. The same payload again gives 7 <= 7 and returns
        // at the check below.
        long stamp = side.has("stamp") ? side.optLong("stamp", 0) : id;
        long before = prefs.getLong(key, 0);
        // The stored stamp only moves forward. An older stamp in the payload never overwrites a
        // newer one.
        if (stamp > before) edit.putLong(key, stamp);
        edit.apply();

        // The stamp has already been saved above, so a zero id cancels the alert and still records
        // any newer stamp.
        if (id == 0) {
            // Nothing there any more — clear a stale alert.
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.cancel(NOTE_ALERT);
            return;
        }
        // Compares with the value read before the edit, not with the value just stored.
        if (stamp <= before) return;        // nothing new

        String title;
        String info;
        String path;
        if (admin) {
            String name = side.optString("name", "");
            info = side.optString("summary", "");
            // new defaults to 1. Above 1 the summary is replaced by a count string, so new = 3
            // shows the count text whatever the summary says.
            int count = side.optInt("new", 1);
            title = name.isEmpty() ? context.getString(R.string.request_new)
                    : context.getString(R.string.request_from, name);
            if (count > 1) info = context.getString(R.string.request_count, count);
            path = "/admin/requests";
        } else {
            title = side.optString("title", "");
            // unread defaults to 1, and info stays empty unless the count is above 1.
            int count = side.optInt("unread", 1);
            if (title.isEmpty()) title = context.getString(R.string.notice_new);
            info = count > 1 ? context.getString(R.string.notice_count, count) : "";
            path = "/account/notifications";
        }
        // An empty info becomes the generic open text, so the notification never has an empty
        // body.
        show(context, title, info.isEmpty() ? context.getString(R.string.notice_open) : info, path);
    }

    private static void show(Context context, String title, String text, String path) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // From Android 13 posting needs the runtime POST_NOTIFICATIONS grant. Without it the alert
        // is dropped silently, but the stamp stays saved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again is allowed, and the system keeps the user's
            // settings for it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ALERTS,
                    context.getString(R.string.channel_updates), NotificationManager.IMPORTANCE_HIGH));
            // The old channel is no longer used.
            manager.deleteNotificationChannel(CHANNEL_OLD);
            builder = new Notification.Builder(context, CHANNEL_ALERTS);
        } else {
            // Before Android O there are no channels, so sound, vibration and heads-up priority
            // are set on the builder.
            builder = legacyBuilder(context).setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        builder.setSmallIcon(R.drawable.ic_stat)
                .setColor(context.getColor(R.color.brand))
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(open(context, 1, path))
                .setAutoCancel(true)
                .setShowWhen(true);
        manager.notify(NOTE_ALERT, builder.build());
    }

    /**
     * The ongoing link-status notification: a low-importance channel without
     * a badge. Tapping it opens the app.
     */
    static Notification link(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // LOW importance: visible in the shade, but no sound and no
                // heads-up interruption.
                NotificationChannel channel = new NotificationChannel(CHANNEL_LINK,
                        context.getString(R.string.channel_link), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, CHANNEL_LINK);
        } else {
            // MIN priority is the pre-O counterpart of the low-importance channel.
            builder = legacyBuilder(context).setPriority(Notification.PRIORITY_MIN);
        }
        return builder.setSmallIcon(R.drawable.ic_stat)
                .setColor(context.getColor(R.color.brand))
                .setContentTitle(context.getString(R.string.link_title))
                .setContentText(context.getString(R.string.link_text))
                .setContentIntent(open(context, 0, null))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private static PendingIntent open(Context context, int requestCode, String path) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Falls back to an explicit AppActivity intent when the package manager returns no launch
        // intent.
        if (launch == null) launch = new Intent(context, AppActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing activity forward instead of stacking a new
        // one. NEW_TASK allows the start from outside an activity.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (path != null) launch.putExtra("path", path);
        // UPDATE_CURRENT refreshes the path extra on an existing PendingIntent with the same code.
        // IMMUTABLE is required for PendingIntents on Android 12 and later.
        return PendingIntent.getActivity(context, requestCode, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Keeps the deprecated channel-less constructor in one place, so the suppression covers only
     * it.
     */
    @SuppressWarnings("deprecation")
    private static Notification.Builder legacyBuilder(Context context) {
        return new Notification.Builder(context);
    }
}
