/*
 * Holds UI label strings read from WhatsappStrings.json in the app's external files directory,
 * with built-in defaults whenever that file is missing, unreadable or malformed.
 */
package com.jalrorix.vmgate.models

import android.content.Context
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class WhatsappStrings(
    val place_call_btn: String,
    val vmg_user_name: String,
    val close_call_btn: String,
    val ringing_txt: String,
    val call_duration_txt: String,
    val back_btn: String,
    val call_declined: String,
    val cancel: String,
    val ok_btn: String,
) {
    companion object {
        // True when s contains the lowercased w (case-sensitive match)
        fun compare(w: String, s: String): Boolean {
            // Only w is lowercased, so w = "Voice call" matches s = "tap voice call" but not s =
            // "Voice call".
            return s.contains(w.lowercase(), false)
        }

        fun create(context: Context): WhatsappStrings {
            var result: WhatsappStrings? = null
            try {
                // getExternalFilesDir can return null when shared storage is unavailable; result
                // then stays null and the defaults apply.
                val mediaDir = context.getExternalFilesDir(null)
                if (mediaDir != null) {
                    val inputString = File(mediaDir.path, "WhatsappStrings.json").readText()
                    // Bad JSON, a missing field or an unknown key throws and is caught below, so a
                    // partial file falls back entirely to defaults.
                    result = Json.decodeFromString<WhatsappStrings>(inputString)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Set default values only if result is still null
            if (result == null) {
                result = WhatsappStrings(
                    place_call_btn = "Voice call",
                    vmg_user_name = "VMG_",
                    close_call_btn = "Leave call",
                    ringing_txt = "Ringing",
                    call_duration_txt = "0:",
                    back_btn = "Back",
                    call_declined = "Call declined",
                    cancel = "Cancel",
                    ok_btn = "OK"
                )
            }
            return result
        }
    }
}
