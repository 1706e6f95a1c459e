package com.lormelio.prompter

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

// What the tests share: Android's part (launching the activity from the manifest, running the
// main looper), and reading what the app left in its WebView.

fun launch(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

fun webOf(activity: MainActivity): WebView {
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    return root.getChildAt(0) as WebView
}

fun shadowWebOf(activity: MainActivity): ShadowWebView = shadowOf(webOf(activity))

/** The one download the app queued, as the host's DownloadManager lists it. */
fun queued(activity: MainActivity): ShadowDownloadManager.ShadowRequest {
    val dm = activity.getSystemService(DownloadManager::class.java)!!
    val id = dm.query(DownloadManager.Query()).use {
        assertEquals(1, it.count)
        it.moveToFirst()
        it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
    }
    return shadowOf(shadowOf(dm).getRequest(id))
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

/** Android's answer to the permission request that the app has open: all granted, or all refused. */
fun answerPermissions(activity: MainActivity, grant: Boolean): List<String> {
    val asked = shadowOf(activity).nextStartedActivityForResult
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.action)
    val names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    if (grant) shadowOf(activity.application).grantPermissions(*names)
    val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    return names.toList()
}

fun toasted(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }
