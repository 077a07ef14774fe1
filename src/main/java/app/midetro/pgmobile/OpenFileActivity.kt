package app.midetro.pgmobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import java.io.File

/**
 * Receives files that other apps open (VIEW) or share (SEND) with this one: hands the copy to the
 * plugin, brings up the app and finishes without a window of its own.
 */
class OpenFileActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Typed, so Kotlin takes the Java static field, not the nested class.
        val plugin: PgMobilePlugin.Companion = PgMobilePlugin.Companion
        consume(intent, this)?.let { plugin.deliverFile(it) }
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        finish()
    }

    companion object {
        private const val CONSUMED = "app.midetro.pgmobile.CONSUMED"

        /**
         * Copies the file the intent carries into the app's cache under the file's name and returns
         * its path; null when there is no file or the intent was consumed already.
         */
        fun consume(intent: Intent?, activity: Activity): String? {
            if (intent == null || intent.getBooleanExtra(CONSUMED, false)) return null
            val uri = when (intent.action) {
                Intent.ACTION_VIEW -> intent.data
                Intent.ACTION_SEND -> intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                else -> null
            } ?: return null
            intent.putExtra(CONSUMED, true)
            val resolver = activity.contentResolver
            val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
            // Only the name's last part, so a name with slashes cannot point outside the folder.
            val file = File(File(activity.cacheDir, "opened").apply { mkdirs() }, File(name ?: "file").name)
            resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            return file.path
        }
    }
}
