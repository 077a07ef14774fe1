/*
 * Maps one reminder to a flat JSON object and back, rejecting objects without a usable id.
 */
package app.midetro.pgmobile

import org.json.JSONObject

/** A scheduled reminder that converts to and from JSON. */
data class Reminder(
    val id: String,
    val atMs: Long,
    val title: String,
    val body: String,
    val url: String?
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("atMs", atMs)
        put("title", title)
        put("body", body)
        // Omitting a null url lets fromJson read it back as null.
        if (url != null) put("url", url)
    }

    companion object {
        fun fromJson(o: JSONObject): Reminder? {
            val id = o.optString("id", "")
            if (id.isEmpty()) return null
            // atMs is truncated from a double, so 1.9 becomes 1; an empty url becomes null.
            return Reminder(
                id = id,
                atMs = o.optDouble("atMs", 0.0).toLong(),
                title = o.optString("title", ""),
                body = o.optString("body", ""),
                url = o.optString("url", "").ifEmpty { null }
            )
        }
    }
}
