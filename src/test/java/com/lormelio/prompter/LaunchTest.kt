package com.lormelio.prompter

import android.Manifest
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsMainSourceAndStartsService() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val web = (root as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView
        val sw = shadowOf(web) as ShadowWebView
        assertEquals("https://prompter-main.example/", sw.lastLoadedUrl)
        assertNotNull(sw.getJavascriptInterface("LormeLioBridge"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(PrompterService::class.java.name, started.component?.className)
        println(activity.packageManager.getPackageInfo(activity.packageName, 0).versionName)
    }
}
