package app.midetro.pgmobile

import android.app.Activity
import android.content.Intent

class OpenFileActivity : Activity() {
    companion object {
        fun consume(intent: Intent?, activity: Activity): String? = null
    }
}
