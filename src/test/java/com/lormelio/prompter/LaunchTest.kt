/*
 * Checks the launch path under Robolectric: the activity loads the main address, exposes the
 * bridge, keeps the screen on, and starts the service only once microphone permission is held. The
 * notification test drives the service by hand, because Robolectric records a started service
 * instead of running it. It then routes each tap's intent back into onStartCommand.
 */
package com.lormelio.prompter

import android.Manifest
import android.app.Notification
import android.view.WindowManager
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as Android starts it: MainActivity from the manifest, and the service it starts. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    @Test
    fun launchLoadsMainSourceAndStartsServiceWhenMicrophoneGranted() {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        val web = shadowWebOf(activity)
        assertEquals("https://prompter-main.example/", web.lastLoadedUrl)
        assertNotNull(web.getJavascriptInterface("LormeLioBridge"))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(PrompterService::class.java.name, app.nextStartedService.component?.className)
    }

    @Test
    fun launchAsksForMicrophoneAndStartsServiceOnceGranted() {
        val activity = launch()
        assertNull(app.nextStartedService)
        // The launch request asks for both microphone and camera. Granting them must start the
        // service that launch withheld.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), answerPermissions(activity, true))
        assertEquals(PrompterService::class.java.name, app.nextStartedService.component?.className)
    }

    @Test
    fun notificationButtonsClickThePageStepButtons() {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The service is built from the recorded start intent, and the test runs its create and
        // first start itself.
        val service = Robolectric.buildService(PrompterService::class.java, app.nextStartedService).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("聆稿", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val web = shadowWebOf(controller.get())
        // Sending the PendingIntent only records another service intent. tap replays that intent
        // into onStartCommand, then runs the main looper so the page script is evaluated.
        fun tap(action: Notification.Action) {
            action.actionIntent.send()
            service.onStartCommand(app.nextStartedService, 0, 2)
            idleUntil(100)
        }
        assertEquals(2, notification.actions.size)
        for ((action, id) in notification.actions.zip(listOf("btn-step-back", "btn-step-fwd"))) {
            tap(action)
            assertTrue(web.lastEvaluatedJavascript.contains("getElementById(${JSONObject.quote(id)})"))
        }
        val last = web.lastEvaluatedJavascript
        // After the activity is destroyed, a tap must leave the last evaluated script unchanged.
        // So taps must stop reaching the page once the activity is gone.
        controller.destroy()
        tap(notification.actions[0])
        assertEquals(last, web.lastEvaluatedJavascript)
    }
}
