package app.midetro.pgmobile

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONArray

/** Reminders kept in SharedPreferences, each with an alarm that ReminderReceiver turns into a notification. */
object Reminders {
    const val CHANNEL = "reminders"
    const val EXTRA = "reminder"

    fun ensureChannel(ctx: Context) {
        NotificationManagerCompat.from(ctx).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(ctx.getString(R.string.reminders_channel)).build()
        )
    }

    fun enabled(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    // Stored entries that fromJson rejects, and those whose time has passed, are left out.
    fun pending(ctx: Context): List<Reminder> {
        val items = JSONArray(prefs(ctx).getString("items", "[]"))
        val now = System.currentTimeMillis()
        return (0 until items.length()).mapNotNull { Reminder.fromJson(items.getJSONObject(it)) }.filter { it.atMs > now }
    }

    // Replaces the stored reminders and their alarms; returns how many alarms were set.
    fun schedule(ctx: Context, reminders: List<Reminder>): Int {
        cancelAll(ctx)
        prefs(ctx).edit().putString("items", JSONArray(reminders.map { it.toJson() }).toString()).apply()
        val ahead = pending(ctx)
        for (r in ahead) alarms(ctx).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.atMs, alarm(ctx, r))
        return ahead.size
    }

    fun cancelAll(ctx: Context) {
        for (r in pending(ctx)) alarms(ctx).cancel(alarm(ctx, r))
        prefs(ctx).edit().remove("items").apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("reminders", Context.MODE_PRIVATE)

    private fun alarms(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    // One PendingIntent per id, carrying the reminder as JSON.
    private fun alarm(ctx: Context, r: Reminder): PendingIntent = PendingIntent.getBroadcast(
        ctx, r.id.hashCode(),
        Intent(ctx, ReminderReceiver::class.java).putExtra(EXTRA, r.toJson().toString()),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
}
