package com.lormelio.prompter

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog
import updateserver.UpdateServer

/**
 * The in-app update against stubs/update-server, whose names the hosts file points at loopback.
 * Conscrypt off: with it installed in this JVM, the in-test server's own TLS handshakes fail.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateTest {
    companion object {
        private const val MAIN = "127.0.0.1"
        private const val MIRROR = "127.0.0.2"
        private const val APK = "https://prompter-main.example/app.apk"
    }

    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Every server started is stopped after each test, which frees its port 443 for the next test.
     */
    private val servers = mutableListOf<HttpsServer>()

    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    private fun serve(address: String, manifest: String): File {
        val dir = tmp.newFolder()
        File(dir, "update.json").writeText(manifest)
        servers += UpdateServer.start(dir.toPath(), address)
        return dir
    }

    /**
     * The default size, 5L shl 20, is 5 MiB, which the dialog shows as 5.0 MB.
     */
    private fun manifest(code: Int, name: String = "1.1.$code", size: Long = 5L shl 20, url: String = APK) =
        JSONObject().put("versionCode", code).put("versionName", name).put("url", url)
            .put("mirrorUrl", "https://prompter-mirror.example/app.apk").put("size", size).toString()

    /**
     * Waits for a dialog that is not previous, so a fresh offer can be told apart from one shown
     * earlier.
     */
    private fun awaitDialog(previous: AlertDialog? = null): AlertDialog {
        assertTrue("no update dialog", idleUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous } })
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun updateNow(): MainActivity {
        serve(MAIN, manifest(20))
        val activity = launch()
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(100)
        return activity
    }

    @Test
    fun launchOffersNewerVersion() {
        serve(MAIN, manifest(20))
        launch()
        val dialog = shadowOf(awaitDialog())
        // The installed version is 1.1.19, and versionCode 19 is reported as up to date, so 20
        // counts as newer.
        assertEquals("发现新版本 1.1.20", dialog.title)
        assertTrue(dialog.message.toString(), dialog.message.startsWith("当前版本：1.1.19\n新版本体积：5.0 MB"))
    }

    @Test
    fun mirrorServesWhenMainRefuses() {
        // Only the mirror address is served, so the offer must come from the mirror. A size of 0
        // is shown as unknown.
        serve(MIRROR, manifest(21, name = "1.1.21-mirror", size = 0))
        launch()
        val dialog = shadowOf(awaitDialog())
        assertEquals("发现新版本 1.1.21-mirror", dialog.title)
        assertTrue(dialog.message.contains("新版本体积：未知大小"))
    }

    @Test
    fun manualCheckOutcomes() {
        val activity = launch()
        activity.checkUpdate(true)
        assertTrue(toasted("检查更新失败（网络不可用）"))
        val served = File(serve(MAIN, manifest(19)), "update.json")
        activity.checkUpdate(true)
        assertTrue(toasted("已是最新版本"))
        served.writeText("<html></html>")
        activity.checkUpdate(true)
        assertTrue(toasted("检查更新失败（清单格式不对）"))
        // A manifest with an empty url, or with versionCode 0, must show no dialog. The 1.5-second
        // wait gives a late dialog time to appear.
        for (incomplete in listOf(manifest(20, url = ""), manifest(0))) {
            served.writeText(incomplete)
            activity.checkUpdate(true)
            idleUntil(1500)
            assertNull(ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test
    fun laterSkipsThatVersionForAutomaticChecksOnly() {
        serve(MAIN, manifest(20))
        launch()
        val skipped = awaitDialog()
        // The negative button skips version 20. The next launch's automatic check shows nothing
        // new, but a manual check still offers it.
        skipped.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(toasted("已跳过该版本，可在「设置」里手动检查"))
        val next = launch()
        idleUntil(1500)
        assertSame(skipped, ShadowAlertDialog.getLatestAlertDialog())
        next.checkUpdate(true)
        assertNotSame(skipped, awaitDialog(skipped))
    }

    @Test
    fun updateNowQueuesTheDownload() {
        val activity = updateNow()
        val request = queued(activity)
        assertEquals(APK, request.uri.toString())
        // The APK goes to a fixed name in the app's external files folder, and the mirror URL
        // travels in an X-Fallback header.
        assertEquals(File(activity.getExternalFilesDir(null), "lormelio-update.apk").toURI().path, request.destination.path)
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        assertTrue(request.requestHeaders.any { it.first == "X-Fallback" && it.second == "https://prompter-mirror.example/app.apk" })
        assertTrue(toasted("开始下载，完成后会提示安装"))
    }

    @Test
    fun downloadCompleteOpensTheInstaller() {
        val activity = updateNow()
        val apk = File(activity.getExternalFilesDir(null), "lormelio-update.apk")
        val id = queued(activity).id
        fun complete(id: Long) {
            activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            idleUntil(100)
        }
        // An empty file counts as failed. Completing the main id queues a mirror download, which
        // DownloadManager numbers id + 1, and an empty mirror completion shows the failure toast.
        apk.writeBytes(ByteArray(0))
        complete(id)
        val mirror = id + 1  // queued once the main source's download failed
        complete(mirror)
        assertTrue(toasted("更新包下载失败，请重试"))
        apk.writeBytes("PK apk".toByteArray())
        // Completing the earlier main id again opens nothing, even with a non-empty file. Only the
        // download now tracked, the mirror one, leads to the installer.
        complete(id)
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        assertTrue(started.none { it.action == Intent.ACTION_VIEW })
        complete(mirror)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a FileProvider content URI with read permission granted, not a file
        // path.
        assertEquals("content://com.lormelio.prompter.fileprovider/update/lormelio-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
