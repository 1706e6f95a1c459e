package com.lormelio.prompter

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

// What the tests share: Android's part (launching the activity from the manifest, running the
// main looper), and reading what the app left in its WebView.

fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

fun webOf(activity: MainActivity): ShadowWebView {
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return shadowOf(root.getChildAt(0) as WebView)
}

/** Runs the main looper until [done] holds (true), or until [millis] pass (false). */
fun idleUntil(millis: Long = 5000, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}

fun toasted(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }
