/*
 * Analytics events are written to the log at info level under tag Analytics as name then value,
 * for example EVENT_PAY 6.0. Copied text becomes both the clip's label and its content, and
 * nothing happens when there is no clipboard service.
 */
package ztku.cc.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log

class AnalyticsEvent(val name: String) {
    var value = 0.0
}

/** The app's own analytics entry: its tracker logs each event. */
class AnalyticsHub private constructor() {
    val tracker = Tracker()

    class Tracker {
        fun track(event: AnalyticsEvent) = Log.i("Analytics", "${event.name} ${event.value}")
    }

    companion object {
        val instance = AnalyticsHub()
    }
}

object CopyHelper {
    fun copy(context: Context, text: String) {
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(text, text))
    }
}
