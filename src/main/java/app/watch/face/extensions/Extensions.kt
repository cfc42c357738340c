/*
 * Two small helpers: one logs an analytics event from a single string pair, the other underlines a
 * text view.
 */
package app.watch.face.extensions

import android.graphics.Paint
import android.os.Bundle
import android.widget.TextView
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs an event that carries one key and value.
 */
fun FirebaseAnalytics.logEvent(name: String, key: String, value: String) {
    val bundle = Bundle()
    bundle.putString(key, value)
    logEvent(name, bundle)
}

fun TextView.underline() {
    // The OR keeps every flag already set.
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}
