/*
 * Tests what MainActivity does for its page by calling the WebView's client, chrome client,
 * download listener and bridge directly, as the WebView would. The cases cover failover between
 * main and mirror, scanned links, TLS errors, brightness, saving text, downloads, media
 * permissions, file picking, and volume and back keys. Each test launches a fresh activity. It
 * then reads back what the shadows recorded: the last loaded URL, the last evaluated script, the
 * latest toast, or the resolver's statements.
 */
package com.lormelio.prompter

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.provider.MediaStore.Downloads
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_MIDI_SYSEX
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The page's jobs, with the test in the host's or the page's part. */
@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    private val main = "https://prompter-main.example/"
    private val mirror = "https://prompter-mirror.example/"
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    /** The WebView reports a failed load of [url]. */
    private fun fail(activity: MainActivity, url: String, mainFrame: Boolean = true) {
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        shadowWebOf(activity).webViewClient.onReceivedError(webOf(activity), request, error)
    }

    /**
     * Cast to MainActivity.WebBridge so tests can call the methods the page reaches through
     * JavaScript.
     */
    private fun bridge(activity: MainActivity) = shadowWebOf(activity).getJavascriptInterface("LormeLioBridge") as MainActivity.WebBridge

    @Test
    fun loadErrorsSwitchBetweenMainAndMirror() {
        val activity = launch()
        val web = shadowWebOf(activity)
        // A failed subresource such as app.js must not switch sources; only main-frame failures
        // do.
        fail(activity, main + "app.js", mainFrame = false)
        assertEquals(main, web.lastLoadedUrl)
        // Each main-frame failure flips to the other source: main to mirror, mirror to main, then
        // main to mirror again.
        assertEquals(listOf(mirror, main, mirror), List(3) { fail(activity, web.lastLoadedUrl); web.lastLoadedUrl })
        // The fourth failure in a row leaves the mirror loaded and shows the network-unavailable
        // toast instead of switching.
        fail(activity, web.lastLoadedUrl)
        assertEquals(mirror, web.lastLoadedUrl)
        assertEquals("网络不可用，请检查连接后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qrCodeLinksOpenTheScannedAddress() {
        val scanned = "https://192.168.1.20:8443/p?room=7"
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(scanned))).setup()
        val web = shadowWebOf(controller.get())
        assertEquals(scanned, web.lastLoadedUrl)
        assertTrue(toasted("已连接：$scanned"))
        // A scanned address is not swapped for the mirror when it fails to load.
        fail(controller.get(), scanned)
        assertEquals(scanned, web.lastLoadedUrl)
        // Surrounding spaces are trimmed before loading, and the toast shows the trimmed address.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(" http://10.0.0.5/p ")))
        assertEquals("http://10.0.0.5/p", web.lastLoadedUrl)
        assertTrue(toasted("已连接：http://10.0.0.5/p"))
        // Content that is not a web address only produces a toast, and the previously loaded page
        // stays.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("WIFI:S:studio;;")))
        assertEquals("http://10.0.0.5/p", web.lastLoadedUrl)
        assertTrue(toasted("二维码内容不是网址：WIFI:S:studio;;"))
    }

    @Test
    fun tlsErrorsProceedOnlyForLocalHosts() {
        val web = webOf(launch())
        // answer starts as "none", so a client that neither proceeds nor cancels fails both loops.
        fun answer(host: String): String {
            var answer = "none"
            val handler = object : SslErrorHandler() {
                override fun proceed() { answer = "proceed" }
                override fun cancel() { answer = "cancel" }
            }
            @Suppress("DEPRECATION")
            val cert = SslCertificate(host, "test CA", "2026-01-01", "2036-01-01")
            shadowOf(web).webViewClient.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, cert, "https://$host:8443/"))
            return answer
        }
        for (host in listOf("localhost", "127.0.0.1", "10.1.2.3", "172.16.0.1", "172.31.9.9", "192.168.0.8")) {
            assertEquals(host, "proceed", answer(host))
        }
        for (host in listOf("prompter-main.example", "172.32.0.1", "192.169.0.8")) {
            assertEquals(host, "cancel", answer(host))
        }
    }

    @Test
    fun displayModeSetsFullBrightnessAndBack() {
        val activity = launch()
        bridge(activity).setDisplayMode(true)
        // 1.0 is full brightness. -1.0 is BRIGHTNESS_OVERRIDE_NONE, which returns control to the
        // system brightness setting.
        assertEquals(1.0f, activity.window.attributes.screenBrightness, 0f)
        bridge(activity).setDisplayMode(false)
        assertEquals(-1.0f, activity.window.attributes.screenBrightness, 0f)
    }

    @Test
    fun saveTextFileWritesToDownloads() {
        val activity = launch()
        val resolver = shadowOf(activity.contentResolver)
        fun save(name: String, content: String): String {
            // Row ids count up from 1 with each insert. A stream is registered for that row's URI
            // beforehand, so the bytes the bridge writes land in out.
            val id = resolver.insertStatements.size + 1
            val out = ByteArrayOutputStream()
            resolver.setNextDatabaseIdForInserts(id)
            resolver.registerOutputStream(ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, id.toLong()), out)
            bridge(activity).saveTextFile(name, content)
            val values = resolver.insertStatements.last().contentValues
            assertEquals("text/plain", values.getAsString(Downloads.MIME_TYPE))
            // The last update must clear IS_PENDING, which makes the finished file visible in
            // Downloads.
            assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(Downloads.IS_PENDING))
            assertEquals(content, out.toString(Charsets.UTF_8))
            return values.getAsString(Downloads.DISPLAY_NAME)
        }
        // Each of backslash, slash, colon, asterisk, question mark, quote, less-than, greater-than
        // and pipe becomes an underscore. That is nine characters, giving a_b_c_d______.txt.
        assertEquals("a_b_c_d______.txt", save("a\\b/c:d*?\"<>|.txt", "第一段\nline 2"))
        assertTrue(toasted("已保存到「下载」：a_b_c_d______.txt"))
        // An empty name falls back to a default name ending in .txt.
        assertEquals("聆稿.txt", save("", "稿"))
    }

    @Test
    fun pageDownloadsGoToDownloadManager() {
        val activity = launch()
        shadowWebOf(activity).downloadListener
            .onDownloadStart(main + "files/42", "PageAgent/1.0", "attachment; filename=\"script.txt\"", "text/plain", 12)
        val request = queued(activity)
        assertEquals(main + "files/42", request.uri.toString())
        assertEquals("script.txt", request.title)
        assertTrue(request.requestHeaders.contains(android.util.Pair("User-Agent", "PageAgent/1.0")))
        assertTrue(toasted("已交给系统下载：script.txt"))
    }

    @Test
    fun pageMicrophoneRequestsFollowTheAppsPermissions() {
        val activity = launch()
        // Records whether the app granted the page's request, and with which resources, or denied
        // it.
        class PageRequest(vararg val wanted: String) : PermissionRequest() {
            var granted: List<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(main)
            override fun getResources() = arrayOf(*wanted)
            override fun grant(resources: Array<out String>) { granted = resources.toList() }
            override fun deny() { denied = true }
        }
        fun ask(vararg wanted: String) = PageRequest(*wanted).also { shadowWebOf(activity).webChromeClient.onPermissionRequest(it) }
        answerPermissions(activity, false)  // refused when the app started
        // A resource with no matching Android permission, MIDI sysex here, is denied at once.
        assertTrue(ask(RESOURCE_MIDI_SYSEX).denied)

        // With the microphone refused at launch, an audio request is held while the app asks
        // Android again for microphone and camera. A second refusal denies it and starts no
        // service.
        val refused = ask(RESOURCE_AUDIO_CAPTURE)
        assertFalse(refused.denied)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), answerPermissions(activity, false))
        assertTrue(refused.denied)
        assertNull(app.nextStartedService)

        // Audio plus video stays pending until Android grants them. The page then gets both, and
        // the service starts.
        val both = ask(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE)
        assertNull(both.granted)
        answerPermissions(activity, true)
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE), both.granted)
        assertEquals(PrompterService::class.java.name, app.nextStartedService.component?.className)
        // Once the permissions are held, the answer comes at once, and an unsupported resource is
        // left out of the grant.
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), ask(RESOURCE_AUDIO_CAPTURE, RESOURCE_MIDI_SYSEX).granted)
    }

    @Test
    fun fileInputOpensThePickerAndReturnsItsResult() {
        // The WebView implementation's part, which Robolectric lacks: it turns the picker's result
        // into the page's file list (the picked URI, or null when nothing was picked).
        val loader = javaClass.classLoader
        // Robolectric has no WebView provider, so these proxies supply one. Its Statics answers
        // any call with the data URI of a RESULT_OK result, or null otherwise.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            if (args[0] == Activity.RESULT_OK) (args[1] as Intent?)?.data?.let { arrayOf(it) } else null
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        // The provider goes into WebViewFactory's cached field by reflection, and the last line
        // resets it to null.
        val providerField = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        providerField.set(null, provider)

        val activity = launch()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("text/plain")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("text/plain")
        }
        // picked starts as an empty array, so both a URI result and a null result show up as
        // changes.
        var picked: Array<Uri>? = emptyArray()
        fun pick(resultCode: Int, data: Intent?) {
            // onShowFileChooser must return true, keeping the callback, and must start the picker
            // for a result.
            assertTrue(shadowWebOf(activity).webChromeClient.onShowFileChooser(webOf(activity), { picked = it }, params))
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
        }
        val file = Uri.parse("content://com.android.providers.downloads.documents/document/7")
        pick(Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)
        pick(Activity.RESULT_CANCELED, null)
        assertNull(picked)
        providerField.set(null, null)
    }

    @Test
    fun volumeKeysStepThePageAndBackLeavesHistoryFirst() {
        val activity = launch()
        val web = shadowWebOf(activity)
        for ((key, id) in listOf(KeyEvent.KEYCODE_VOLUME_UP to "btn-step-fwd", KeyEvent.KEYCODE_VOLUME_DOWN to "btn-step-back")) {
            // Volume up steps forward and volume down steps back. Down and up both return true, so
            // the events are consumed.
            assertTrue(activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
            assertTrue(web.lastEvaluatedJavascript.contains("getElementById(\"$id\")"))
            assertTrue(activity.onKeyUp(key, KeyEvent(KeyEvent.ACTION_UP, key)))
        }
        // Back navigates page history while any is left, and finishes the activity only when none
        // remains.
        web.setCanGoBack(true)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
