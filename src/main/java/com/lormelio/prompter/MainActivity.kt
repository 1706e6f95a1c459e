/*
 * Hosts a web-based prompter page in a full-screen WebView and connects it to Android for
 * permissions, downloads, file picking, screen brightness, volume keys and in-app updates.
 * onCreate builds the WebView, installs its clients and the WebBridge script interface, asks for
 * runtime permissions and takes a Wi-Fi lock. It then loads a scanned URL from the launching
 * intent, or the first start URL, moving to the next start URL when the main frame fails to load.
 * The update flow checks a manifest on a background thread, shows a dialog on the UI thread, and
 * queues a DownloadManager job whose id is stored in pendingDownloadId; downloadReceiver matches
 * that id and then installs the file or retries from the mirror. Volume keys and PrompterService
 * taps both reach the page through tapButton, and onDestroy releases the service, the Wi-Fi lock
 * and the receiver.
 */
package com.lormelio.prompter

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class MainActivity : Activity() {

    companion object {
        /**
         * REQ_MIC is shared by the startup permission request and by WebView capture requests, so
         * onRequestPermissionsResult handles both under one code.
         */
        private const val REQ_MIC = 1001
        private const val REQ_FILE = 2001
        private const val REQ_NOTIF = 1002
        private const val REQ_INSTALL = 3001

        // 启动加载地址，每次 app 新进程 URL 重置为主源；加载失败才切备用
        private val START_URLS = listOf(
            "https://prompter-main.example/",
            "https://prompter-mirror.example/"
        )
        /**
         * Caps start-URL switches for the life of this activity instance. With two URLs the index
         * goes 0→1→0→1, and the fourth failure only shows a toast.
         */
        private const val MAX_SWITCH = 3

        // 是否启用「音量键=调速度」
        private const val VOLUME_KEYS_AS_SPEED = true

        // OTA 版本清单地址
        private val UPDATE_URLS = listOf(
            "https://prompter-main.example/update.json",
            "https://prompter-mirror.example/update.json"
        )
        /**
         * KEY_LAST_PROMPT_CODE holds the versionCode the user chose to skip; automatic checks stay
         * silent for any manifest code at or below it.
         */
        private const val UPDATE_PREFS = "prompter_update"
        private const val KEY_LAST_PROMPT_CODE = "last_prompt_code"
        private const val KEY_UPDATE_JSON = "update_json"

        // 亮度：默认 -1（系统亮度），开屏模式 1.0（最亮）
        private const val DISPLAY_BRIGHTNESS = 1.0f
        private const val DEFAULT_BRIGHTNESS = -1.0f
    }

    private var web: WebView? = null
    private var rootLayout: FrameLayout? = null  // 根容器
    private var isDisplayMode = false  // 当前是否处于"开屏"亮度模式
    private var brightnessApplied = false  // 避免重复写亮度属性
    /**
     * Index into START_URLS; only switchToNextUrl changes it, and always modulo the list size.
     */
    private var urlIndex = 0
    /**
     * Counts switches against MAX_SWITCH; nothing here resets it, so a later successful load does
     * not restore the budget.
     */
    private var switchCount = 0
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * Stops startPrompterService from starting the service twice; it is reset on a start failure
     * and in onDestroy.
     */
    private var serviceStarted = false
    private var scannedMode = false  // 本次是否靠二维码打开（true = 直接用码，不切源）
    /**
     * Holds a WebView capture request while the runtime permission dialog is open;
     * onRequestPermissionsResult answers it and clears it.
     */
    private var pendingRequest: PermissionRequest? = null
    /**
     * -1 means no update download is being tracked; downloadReceiver ignores any completion whose
     * id differs.
     */
    private var pendingDownloadId = -1L                  // 当前排队中的更新下载
    private var pendingUpdateApk: File? = null
    /**
     * Empty means no retry; a retry download passes an empty fallback, so at most one mirror
     * attempt follows a failed primary.
     */
    private var pendingFallbackUrl = ""                  // 主源下载失败时改用的镜像

    // 网页文件选择器的回调
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 默认用系统亮度（-1）
        applyBrightness(DEFAULT_BRIGHTNESS, force = true)

        val w = WebView(this)
        web = w
        // rootLayout only keeps a reference to the container; the WebView fills it completely.
        val root = FrameLayout(this).also { rootLayout = it }
        root.addView(
            w,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(root)

        val s = w.settings
        // Script and DOM storage are needed by the page and by the LormeLioBridge calls; the two
        // viewport settings make the page honour its viewport meta tag and fit the screen width.
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.mediaPlaybackRequiresUserGesture = false  // 媒体播放无需用户手势
        s.loadWithOverviewMode = true
        s.useWideViewPort = true

        // 注册 JS 桥（亮度切换、保存文本）
        w.addJavascriptInterface(WebBridge(), "LormeLioBridge")

        // 网页里的下载交给系统 DownloadManager
        w.setDownloadListener { url, ua, contentDisposition, mime, _ ->
            try {
                // The WebView's User-Agent is copied so the server sees the same client as the
                // page did. The file name is guessed from the URL, Content-Disposition and MIME
                // type, and the same guess is repeated for the toast.
                val req = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mime)
                    if (!ua.isNullOrEmpty()) {
                        addRequestHeader("User-Agent", ua)
                    }
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    val name = URLUtil.guessFileName(url, contentDisposition, mime)
                    setTitle(name)
                }
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(req)
                toast("已交给系统下载：" + URLUtil.guessFileName(url, contentDisposition, mime))
            } catch (t: Throwable) {
                toast("下载失败（可先用「导出」按钮保存为 txt）")
            }
        }

        w.webViewClient = object : WebViewClient() {
            // Only main-frame failures trigger a switch; a failed image or script leaves the
            // current source loaded.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // 二维码模式：打不开也不切主源
                if (request.isForMainFrame && !scannedMode) {
                    switchToNextUrl()
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // 仅对内网/本机（局域网 IP）放行自签证书；公网域名仍走正常校验
                val host = try {
                    Uri.parse(error.url).host
                } catch (_: Throwable) {
                    null
                }
                if (isPrivateHost(host)) {
                    handler.proceed()
                } else {
                    handler.cancel()
                }
            }
        }

        w.webChromeClient = object : WebChromeClient() {
            // 麦克风 / 摄像头授权
            override fun onPermissionRequest(request: PermissionRequest) {
                // Only audio and video capture are considered; any other resource the page asks
                // for is never granted here.
                val wanted = request.resources.filter {
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                }.toTypedArray()
                if (wanted.isEmpty()) { request.deny(); return }
                // Each resource maps to its runtime permission (video to CAMERA, audio to
                // RECORD_AUDIO), and the request is granted only if every mapped permission is
                // already held.
                val allGranted = wanted.all {
                    val perm = if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
                    checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
                }
                if (allGranted) {
                    request.grant(wanted)
                } else {
                    // Both permissions are requested even if only one is missing; the answer is
                    // given later in onRequestPermissionsResult.
                    pendingRequest = request
                    requestPermissions(
                        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                        REQ_MIC
                    )
                }
            }

            // 网页选文件——调起系统文件/相册选择器
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // The WebView expects every chooser callback to be answered, so an unanswered
                // earlier one is completed with null (cancelled) before the new one is kept.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                return try {
                    // Returning true tells the WebView this activity now owns the callback; if no
                    // activity can handle the intent, the callback is dropped and false is
                    // returned so the WebView handles it.
                    startActivityForResult(fileChooserParams.createIntent(), REQ_FILE)
                    true
                } catch (e: Throwable) {
                    filePathCallback = null
                    false
                }
            }
        }

        // 1) 麦克风权限
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // When RECORD_AUDIO is missing, the service is started later from
            // onRequestPermissionsResult after the user grants it.
            requestPermissions(
                arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                REQ_MIC
            )
        } else {
            startPrompterService()
        }

        // Android 13+ 通知权限（前台服务通知需要）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            // This result uses REQ_NOTIF, which onRequestPermissionsResult does not act on.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
        }

        // 2) 防断流：WiFi 高性能锁
        acquireWifiLock()

        // 3) 全屏沉浸
        enterImmersive()

        // 4) 打开：若由二维码扫入传了 URL 则用码，否则从主源进
        val scan = intent?.data?.toString()
        // A URL in the launch intent takes priority; openScanned sets scannedMode, so load errors
        // on it never switch to the start URLs.
        if (!scan.isNullOrEmpty()) {
            openScanned(scan)
        } else {
            w.loadUrl(START_URLS[urlIndex])
        }

        // 5) 应用内更新：后台拉清单，有新版弹窗；下载完成的广播在离开应用时也要收到
        try {
            // If registration throws, the error is swallowed and completed update downloads will
            // not lead to installApk.
            registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (_: Throwable) {}
        checkUpdate(manual = false)
    }

    // ---------------- OTA 应用内更新 ----------------

    private fun currentVersionName(): String {
        // Falls back to "?" when the package info or its versionName is unavailable.
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
        } catch (_: Throwable) { "?" }
    }

    /** 拉清单：按顺序尝试各源，第一个读到内容的即用；manual=true 时结果也会弹 toast。 */
    fun checkUpdate(manual: Boolean) {
        if (manual) toast("正在检查更新…")
        // Network access runs on a plain background thread; every user-visible result goes through
        // toast or runOnUiThread.
        Thread {
            var json: String? = null
            // Sources are tried in order, and the first one that returns a body wins.
            // HttpURLConnection throws on error statuses when its input stream is read, so a 404
            // on the main source moves on to the mirror.
            for (u in UPDATE_URLS) {
                try {
                    val conn = URL(u).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.instanceFollowRedirects = true
                    json = conn.inputStream.bufferedReader().use { it.readText() }
                    break
                } catch (_: Throwable) {
                    json = null
                }
            }
            // A blank body counts as a failure, the same as no response.
            if (json.isNullOrBlank()) {
                if (manual) toast("检查更新失败（网络不可用）")
                return@Thread
            }
            try {
                val o = JSONObject(json)
                val remoteCode = o.optInt("versionCode", 0)
                val remoteName = o.optString("versionName", "")
                val apkUrl = o.optString("url", "")
                val mirror = o.optString("mirrorUrl", "")
                val size = o.optLong("size", 0)
                // A manifest without a positive versionCode or a url is ignored silently, even for
                // a manual check.
                if (remoteCode <= 0 || apkUrl.isEmpty()) return@Thread
                // 当前版本不低于清单 → 没必要更新
                if (remoteCode <= packageManager.getPackageInfo(packageName, 0).versionCode) {
                    // Example: an installed code of 12 and a manifest code of 12 end here.
                    if (manual) toast("已是最新版本")
                    return@Thread
                }
                // 自动检查：用户已主动"稍后"同一版本不再打扰；手动检查始终展示
                val sp = getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE)
                // Example: a skipped code of 12 hides a manifest code of 12, but a code of 13
                // shows the dialog again.
                if (!manual && sp.getInt(KEY_LAST_PROMPT_CODE, 0) >= remoteCode) return@Thread
                // 缓存一份清单
                sp.edit().putString(KEY_UPDATE_JSON, json).apply()
                // The dialog has to be built on the UI thread; the manifest values are passed
                // along directly, not read back from the cache.
                runOnUiThread { showUpdateDialog(remoteCode, remoteName, size, apkUrl, mirror) }
            } catch (_: Throwable) {
                // Reached on malformed JSON or if reading the package info fails.
                if (manual) toast("检查更新失败（清单格式不对）")
            }
        }.start()
    }

    private fun showUpdateDialog(
        remoteCode: Int, remoteName: String, size: Long,
        url: String, mirror: String
    ) {
        try {
            // Size is in bytes; for example 5242880 bytes becomes "5.0 MB", and 0 or less shows as
            // unknown.
            val sizeStr = if (size > 0) String.format("%.1f MB", size / (1024.0 * 1024.0)) else "未知大小"
            val nameShow = if (remoteName.isEmpty()) remoteCode.toString() else remoteName
            // Only "稍后" records the skipped code. Dismissing the dialog with back records nothing,
            // so the next automatic check prompts again.
            AlertDialog.Builder(this)
                .setTitle("发现新版本 $nameShow")
                .setMessage("当前版本：${currentVersionName()}\n新版本体积：$sizeStr\n\n更新后会直接覆盖安装，账号与设置都保留。")
                .setPositiveButton("立即更新") { _, _ -> downloadAndInstall(url, mirror) }
                .setNegativeButton("稍后") { _, _ ->
                    getSharedPreferences(UPDATE_PREFS, MODE_PRIVATE).edit()
                        .putInt(KEY_LAST_PROMPT_CODE, remoteCode).apply()
                    toast("已跳过该版本，可在「设置」里手动检查")
                }
                .setCancelable(true)
                .show()
        } catch (t: Throwable) {
            toast("更新提示打不开：" + (t.message ?: "未知错误"))
        }
    }

    private fun downloadAndInstall(primaryUrl: String, fallbackUrl: String) {
        try {
            // Uses the app's external files directory if it exists, otherwise internal storage.
            // Any old APK is deleted so the receiver's existence and length check reflects only
            // this download.
            val dir = getExternalFilesDir(null) ?: filesDir
            val out = File(dir, "lormelio-update.apk").also {
                if (it.exists()) it.delete()
            }
            // 直接用主源下载
            val req = DownloadManager.Request(Uri.parse(primaryUrl)).apply {
                setTitle("聆稿 正在更新")
                setDescription("下载完成后点通知即可安装")
                setMimeType("application/vnd.android.package-archive")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationUri(Uri.fromFile(out))
                // 镜像地址通过 X-Fallback 请求头附带；主源下载失败时再从镜像下载
                if (fallbackUrl.isNotEmpty() && fallbackUrl != primaryUrl) {
                    addRequestHeader("X-Fallback", fallbackUrl)
                }
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val id = dm.enqueue(req)
            // Stored only after enqueue succeeds. A later call overwrites all three, so only the
            // newest update download is tracked.
            pendingUpdateApk = out
            pendingDownloadId = id
            // A retry call passes "" as its fallback, which also ends up here as "", so a failed
            // mirror download is not retried again.
            pendingFallbackUrl = if (fallbackUrl != primaryUrl) fallbackUrl else ""
            toast("开始下载，完成后会提示安装")
        } catch (t: Throwable) {
            // DownloadManager 不可用时，退化到系统浏览器下载
            try {
                // If no browser can open the URL either, the toast shows the original
                // DownloadManager error, not the second one.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(primaryUrl)))
                toast("已转到浏览器下载，下载完点安装包即可")
            } catch (t2: Throwable) {
                toast("下载失败：" + (t.message ?: "未知错误"))
            }
        }
    }

    private fun installApk(apk: File) {
        try {
            // The authority must match a FileProvider the app declares. The read grant lets the
            // installer open the content URI, and NEW_TASK lets it start as its own task.
            val uri = FileProvider.getUriForFile(
                this, "$packageName.fileprovider", apk
            )
            val install = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(install)
        } catch (t: Throwable) {
            toast("打不开安装界面：" + (t.message ?: "未知错误") +
                "\n可在文件管理器里手动安装")
        }
    }

    /** 用二维码扫到的地址打开提词器。 */
    private fun openScanned(url: String) {
        // Only http and https addresses are accepted; for anything else the toast shows at most 60
        // characters of it.
        val u = url.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            toast("二维码内容不是网址：" + u.take(60))
            return
        }
        // Set before loading and never cleared here, so from now on main-frame errors in this
        // activity never switch sources.
        scannedMode = true
        try {
            web?.loadUrl(u)
            toast("已连接：$u")
        } catch (t: Throwable) {
            toast("打开失败：" + (t.message ?: "未知错误"))
        }
    }

    /** 局域网/本机地址才允许自签证书（公网一律走正常校验）。 */
    private fun isPrivateHost(host: String?): Boolean {
        // Hostnames other than localhost, and IPv6 literals, do not match the pattern and return
        // false.
        if (host == null) return false
        if (host == "localhost" || host == "127.0.0.1") return true
        val m = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").find(host)
            ?: return false
        val a = m.groupValues[1].toIntOrNull() ?: return false
        val b = m.groupValues[2].toIntOrNull() ?: return false
        return a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31)
    }

    private fun toast(msg: String) {
        // Posting to the UI thread lets background threads and bridge calls use this helper.
        runOnUiThread {
            try {
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            } catch (_: Throwable) { }
        }
    }

    /**
     * 设置亮度。
     * value = -1 用系统亮度；value = 1.0f 用最亮。
     * 同样的值不重复写（force 时强制写入）。
     */
    private fun applyBrightness(value: Float, force: Boolean = false) {
        // Any failure while writing the window attributes is ignored, and the previous brightness
        // stays.
        try {
            if (!force && brightnessApplied && value == window.attributes.screenBrightness) return
            val lp = window.attributes
            lp.screenBrightness = value
            window.attributes = lp
            brightnessApplied = true
        } catch (_: Throwable) { }
    }

    /** JS 桥：切换开屏亮度、保存文本文件。 */
    inner class WebBridge {
        /**
         * Bridge methods are called on a WebView background thread, so window changes are posted
         * to the UI thread. Repeating the current mode does nothing; on sets 1.0 and off returns
         * to system brightness.
         */
        @JavascriptInterface
        fun setDisplayMode(on: Boolean) {
            runOnUiThread {
                if (isDisplayMode == on) return@runOnUiThread
                isDisplayMode = on
                applyBrightness(if (on) DISPLAY_BRIGHTNESS else DEFAULT_BRIGHTNESS, force = true)
            }
        }

        // 本地保存：用 saveTextFile 把文本存到本机
        // 直接存到系统「下载」目录（Android10+ 用 MediaStore，老版用 externalFilesDir）
        @JavascriptInterface
        fun saveTextFile(name: String, content: String) {
            // An empty name becomes the default. Each of \ / : * ? " < > | is replaced by "_", so
            // "a/b:c.txt" becomes "a_b_c.txt".
            val safe = (name.ifEmpty { "聆稿.txt" })
                .replace(Regex("[\\\\/:*?\"<>|]"), "_")

            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // Android 9 及以下：写到 External Files Dir 的 Downloads
                    val dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
                    val out = File(dir, safe)
                    // A file with the same name in this directory is overwritten.
                    out.writeText(content, Charsets.UTF_8)
                    toast("已保存：" + out.absolutePath)
                } else {
                    // Android 10+：MediaStore 直接写到公共 Downloads
                    val resolver = contentResolver
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, safe)
                        put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                        // The entry is marked pending while it is written and then set back to 0,
                        // which publishes it in Downloads.
                        put(MediaStore.Downloads.IS_PENDING, 1)
                    }
                    val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    if (uri != null) {
                        resolver.openOutputStream(uri)?.use { os ->
                            os.write(content.toByteArray(Charsets.UTF_8))
                        }
                        values.clear()
                        values.put(MediaStore.Downloads.IS_PENDING, 0)
                        resolver.update(uri, values, null, null)
                        toast("已保存到「下载」：" + safe)
                    } else {
                        toast("保存失败：无法创建文件")
                    }
                }
            } catch (t: Throwable) {
                // Any I/O or MediaStore error reaches the page only as a toast; the method returns
                // nothing to the script.
                toast("保存失败：" + (t.message ?: "未知错误"))
            }
        }
    }

    /**
     * 在页面里模拟点击指定 id 的按钮。
     */
    fun tapButton(buttonId: String) {
        // Called from the volume keys and from the service's tap handler. JSONObject.quote turns
        // the id into a quoted script string, so quotes in it cannot break the script. A missing
        // element does nothing, and the script's result is ignored.
        val w = web ?: return
        // 模拟触摸（pointerdown -> pointerup -> click）
        runOnUiThread {
            w.evaluateJavascript(
                "(function(){var b=document.getElementById(${JSONObject.quote(buttonId)});if(!b)return 0;" +
                    "try{var o={bubbles:true,cancelable:true,pointerId:1,pointerType:'touch',isPrimary:true};" +
                    "b.dispatchEvent(new PointerEvent('pointerdown',o));" +
                    "b.dispatchEvent(new PointerEvent('pointerup',o));}catch(e){}" +
                    "b.click();return 1;})()",
                null
            )
        }
    }

    /**
     * Does nothing if the service is already running or the microphone permission is still
     * missing; onRequestPermissionsResult calls it again after the permission is granted.
     */
    private fun startPrompterService() {
        if (serviceStarted) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        try {
            // 把服务里的按钮点击转给本 Activity
            PrompterService.setTapHandler { id -> tapButton(id) }
            val svc = Intent(this, PrompterService::class.java)
            // From Android O on, a service started while in the background has to be started as a
            // foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
            serviceStarted = true
        } catch (t: Throwable) {
            // 启动服务失败时不影响页面
            serviceStarted = false
        }
    }

    /**
     * Runs on the UI thread from the WebViewClient callback, which is why it shows the Toast
     * directly. With two URLs and a limit of 3: fail on 0 → load 1, fail → 0, fail → 1, and the
     * next failure only shows the toast.
     */
    private fun switchToNextUrl() {
        if (switchCount >= MAX_SWITCH) {
            Toast.makeText(this, "网络不可用，请检查连接后重试", Toast.LENGTH_LONG).show()
            return
        }
        switchCount++
        urlIndex = (urlIndex + 1) % START_URLS.size
        web?.loadUrl(START_URLS[urlIndex])
    }

    private fun enterImmersive() {
        // On Android R and later the insets controller hides the bars, and a swipe shows them only
        // briefly; older versions use the sticky immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Hidden bars can come back after dialogs or other windows take focus, so immersive mode
        // is applied again whenever focus returns.
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enterImmersive()
    }

    private fun acquireWifiLock() {
        try {
            val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            val lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "lormelio:prompter")
            // Not reference-counted, so the single release in onDestroy frees it however often it
            // was acquired; it is held for the activity's whole life.
            lock.setReferenceCounted(false)
            lock.acquire()
            wifiLock = lock
        } catch (_: Throwable) { }
    }

    /**
     * 音量键：上 = 前进一步，下 = 后退一步。
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Returning true consumes the key, so the media volume does not change. Volume up taps
        // btn-step-fwd and volume down taps btn-step-back.
        if (!VOLUME_KEYS_AS_SPEED) return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                tapButton("btn-step-fwd")
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                tapButton("btn-step-back")
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The matching key-up events are consumed too, so the system gets neither half of the
        // press.
        if (VOLUME_KEYS_AS_SPEED &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    // 监听系统下载完成广播 → 弹安装
    private val downloadReceiver = object : BroadcastReceiver() {
        // Pages' own downloads also go through DownloadManager; the id check makes sure only the
        // tracked update download leads to an install.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            try {
                val downloadId = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
                if (downloadId != pendingDownloadId) return
                val apk = pendingUpdateApk ?: return
                // A missing or empty file counts as a failed download. If a mirror is recorded,
                // one more download is started from it; otherwise the user is told to retry.
                if (!apk.exists() || apk.length() <= 0) {
                    if (pendingFallbackUrl.isNotEmpty()) {
                        downloadAndInstall(pendingFallbackUrl, "")
                        return
                    }
                    toast("更新包下载失败，请重试")
                    return
                }
                installApk(apk)
            } catch (e: Throwable) {
                toast("安装更新失败：" + (e.message ?: "未知错误"))
            }
        }
    }

    /**
     * granted reads only the first result, which for REQ_MIC is RECORD_AUDIO, because of the array
     * order used in both requests.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        val granted = results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED
        if (code == REQ_MIC) {
            pendingRequest?.let { req ->
                val wanted = req.resources.filter {
                    it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                        it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                }.toTypedArray()
                // Permissions are checked again as they are now, not read from the results array,
                // so a camera denial still denies a request that needs video.
                val allGranted = wanted.all {
                    val perm = if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
                    checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
                }
                // The request is answered exactly once, with a grant or a deny, and is then
                // cleared.
                if (allGranted && wanted.isNotEmpty()) req.grant(wanted) else req.deny()
                pendingRequest = null
            }
            // 麦克风刚授权：再起前台服务
            if (granted) startPrompterService()
        }
    }

    @Deprecated("WebView 内优先后退")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val w = web
        // The page's history is used first; the activity finishes only when there is nothing to go
        // back to.
        if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
    }

    // 文件选择器回调
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The callback is cleared before it is invoked. parseResult gives null when the user
        // cancels, which the page treats as no selection.
        if (requestCode == REQ_FILE) {
            val cb = filePathCallback
            filePathCallback = null
            cb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    // 再次扫码：用新地址打开提词器
    override fun onNewIntent(intent: Intent?) {
        // Handles a new scan delivered to an existing instance; an empty data URI leaves the
        // current page as it is.
        super.onNewIntent(intent)
        val scan = intent?.data?.toString()
        if (!scan.isNullOrEmpty()) openScanned(scan)
    }

    /**
     * The tap handler is cleared before the service stops, so the service can no longer call into
     * this activity. Each cleanup step has its own try, so one failure does not skip the others.
     */
    override fun onDestroy() {
        // 停前台服务 + 解绑服务回调，避免 Activity 销毁后回调悬空
        try {
            PrompterService.setTapHandler(null)
            stopService(Intent(this, PrompterService::class.java))
        } catch (_: Throwable) { }
        serviceStarted = false
        try {
            if (wifiLock?.isHeld == true) wifiLock?.release()
        } catch (_: Throwable) { }
        wifiLock = null
        try {
            unregisterReceiver(downloadReceiver)
        } catch (_: Throwable) {}
        super.onDestroy()
    }
}
