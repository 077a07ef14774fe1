package app.midetro.pgmobile

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/** Posts a reminder's notification when its alarm goes off. A tap opens its url, else the app. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val r = Reminder.fromJson(JSONObject(intent.getStringExtra(Reminders.EXTRA) ?: return)) ?: return
        val open = if (r.url != null) Intent(Intent.ACTION_VIEW, Uri.parse(r.url))
            else ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val tap = open?.let {
            PendingIntent.getActivity(ctx, r.id.hashCode(), it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
        }
        val n = NotificationCompat.Builder(ctx, Reminders.CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(r.title)
            .setContentText(r.body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(ctx).notify(r.id.hashCode(), n)
    }
}
