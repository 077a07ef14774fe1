/*
 * Declares argument holders for the plugin's commands, each with a no-argument constructor and var
 * fields; a nullable field lets an absent value be told apart from an empty one.
 */
package app.midetro.pgmobile

// The commands' invoke arguments, read from the web layer's JSON through their setters. A key left
// out keeps the default given here.

class BoolArgs { var value: Boolean = false }

/**
 * Stays null, not an empty array, when the key is missing, so readers must check for null before
 * iterating.
 */
class ScheduleArgs { var reminders: Array<ReminderArg>? = null }

class ReminderArg {
    var id: String = ""
    /**
     * A Double rather than an Int, so a millisecond count above 2,147,483,647 still fits.
     */
    var atMs: Double = 0.0
    var title: String = ""
    var body: String = ""
    var url: String? = null
}

class ScanArgs { var timeoutMs: Int = 0 }

class IdArgs { var id: String = "" }

class ProvisionArgs {
    var id: String = ""
    var ssid: String = ""
    var password: String = ""
    var name: String? = null
    var timeoutMs: Int = 0
}

class MidiOpenArgs { var id: String = "" }

class PageArgs { var page: String = "" }

class PermArgs { var permissions: Array<String>? = null }

class ShareArgs {
    var text: String? = null
    var title: String? = null
    var subject: String? = null
    var email: String? = null
}

class ShareFileArgs {
    var path: String? = null
    var mime: String? = null
    var title: String? = null
}

class ShowModeArgs {
    var active: Boolean = false
    var title: String = ""
    var text: String? = null
}

class HapticArgs { var kind: String = "" }
