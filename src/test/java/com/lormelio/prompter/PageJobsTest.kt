package com.lormelio.prompter

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.provider.MediaStore
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
    companion object {
        private const val MAIN = "https://prompter-main.example/"
        private const val MIRROR = "https://prompter-mirror.example/"
    }

    private val app = shadowOf(RuntimeEnvironment.getApplication())

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val offline = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    private fun failMainFrame(activity: MainActivity) {
        val web = webOf(activity)
        shadowOf(web).webViewClient.onReceivedError(web, request(shadowOf(web).lastLoadedUrl, true), offline)
    }

    private fun bridge(activity: MainActivity) =
        shadowWebOf(activity).getJavascriptInterface("LormeLioBridge") as MainActivity.WebBridge

    @Test
    fun loadErrorsSwitchBetweenMainAndMirror() {
        val activity = launch()
        val web = webOf(activity)
        shadowOf(web).webViewClient.onReceivedError(web, request(MAIN + "app.js", false), offline)
        assertEquals(MAIN, shadowOf(web).lastLoadedUrl)
        val loaded = List(3) { failMainFrame(activity); shadowOf(web).lastLoadedUrl }
        assertEquals(listOf(MIRROR, MAIN, MIRROR), loaded)
        failMainFrame(activity)
        assertEquals(MIRROR, shadowOf(web).lastLoadedUrl)
        assertEquals("网络不可用，请检查连接后重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun qrCodeLinksOpenTheScannedAddress() {
        val scanned = "https://192.168.1.20:8443/p?room=7"
        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(scanned))).setup()
        val web = shadowWebOf(controller.get())
        assertEquals(scanned, web.lastLoadedUrl)
        assertTrue(toasted("已连接：$scanned"))
        failMainFrame(controller.get())
        assertEquals(scanned, web.lastLoadedUrl)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(" http://10.0.0.5/p ")))
        assertEquals("http://10.0.0.5/p", web.lastLoadedUrl)
        assertTrue(toasted("已连接：http://10.0.0.5/p"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("WIFI:S:studio;;")))
        assertEquals("http://10.0.0.5/p", web.lastLoadedUrl)
        assertTrue(toasted("二维码内容不是网址：WIFI:S:studio;;"))
    }

    @Test
    fun tlsErrorsProceedOnlyForLocalHosts() {
        val web = webOf(launch())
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
        assertEquals(1.0f, activity.window.attributes.screenBrightness, 0f)
        bridge(activity).setDisplayMode(false)
        assertEquals(-1.0f, activity.window.attributes.screenBrightness, 0f)
    }

    @Test
    fun saveTextFileWritesToDownloads() {
        val activity = launch()
        val resolver = shadowOf(activity.contentResolver)
        fun save(name: String, content: String): String {
            val id = resolver.insertStatements.size + 1
            resolver.setNextDatabaseIdForInserts(id)
            val out = ByteArrayOutputStream()
            resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id.toLong()), out)
            bridge(activity).saveTextFile(name, content)
            val values = resolver.insertStatements.last().contentValues
            assertEquals("text/plain", values.getAsString(MediaStore.Downloads.MIME_TYPE))
            assertEquals(0, resolver.updateStatements.last().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
            assertEquals(content, out.toString(Charsets.UTF_8))
            return values.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        }
        assertEquals("a_b_c_d______.txt", save("a\\b/c:d*?\"<>|.txt", "第一段\nline 2"))
        assertTrue(toasted("已保存到「下载」：a_b_c_d______.txt"))
        assertEquals("聆稿.txt", save("", "稿"))
    }

    @Test
    fun pageDownloadsGoToDownloadManager() {
        val activity = launch()
        shadowWebOf(activity).downloadListener.onDownloadStart(
            MAIN + "files/42", "PageAgent/1.0", "attachment; filename=\"script.txt\"", "text/plain", 12
        )
        val request = queued(activity)
        assertEquals(MAIN + "files/42", request.uri.toString())
        assertEquals("script.txt", request.title)
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "PageAgent/1.0" })
        assertTrue(toasted("已交给系统下载：script.txt"))
    }

    @Test
    fun pageMicrophoneRequestsFollowTheAppsPermissions() {
        val activity = launch()
        val chrome = shadowWebOf(activity).webChromeClient
        class PageRequest(vararg val wanted: String) : PermissionRequest() {
            var granted: List<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(MAIN)
            override fun getResources() = arrayOf(*wanted)
            override fun grant(resources: Array<out String>) { granted = resources.toList() }
            override fun deny() { denied = true }
        }
        answerPermissions(activity, false)  // refused when the app started
        val midi = PageRequest(PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(midi)
        assertTrue(midi.denied)

        val refused = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(refused)
        assertFalse(refused.denied)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), answerPermissions(activity, false))
        assertTrue(refused.denied)
        assertNull(app.nextStartedService)

        val both = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(both)
        assertNull(both.granted)
        answerPermissions(activity, true)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), both.granted)
        assertEquals(PrompterService::class.java.name, app.nextStartedService.component?.className)

        val again = PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(again)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), again.granted)
    }

    /**
     * The WebView implementation's part, which Robolectric lacks: it turns the picker's result into
     * the page's file list (the picked URI, or null when nothing was picked).
     */
    private fun webViewProvider(): WebViewFactoryProvider {
        val loader = javaClass.classLoader
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, method, args ->
            val data = args?.getOrNull(1) as Intent?
            if (method.name == "parseFileChooserResult" && args!![0] == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
        }
        return Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, _ ->
            if (method.name == "getStatics") statics else null
        } as WebViewFactoryProvider
    }

    @Test
    fun fileInputOpensThePickerAndReturnsItsResult() {
        val providerField = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        providerField.set(null, webViewProvider())
        val activity = launch()
        val web = webOf(activity)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("text/plain")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("text/plain")
        }
        var picked: Array<Uri>? = emptyArray()
        fun pick(resultCode: Int, data: Intent?) {
            assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { picked = it }, params))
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
            assertTrue(activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
            assertTrue(web.lastEvaluatedJavascript.contains("getElementById(\"$id\")"))
            assertTrue(activity.onKeyUp(key, KeyEvent(KeyEvent.ACTION_UP, key)))
        }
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
