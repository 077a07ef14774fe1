package app.midetro.pgmobile

import android.content.Context

object Reminders {
    fun ensureChannel(ctx: Context) {}
    fun enabled(ctx: Context): Boolean = false
    fun pending(ctx: Context): List<Reminder> = emptyList()
    fun schedule(ctx: Context, reminders: List<Reminder>): Int = 0
    fun cancelAll(ctx: Context) {}
}
