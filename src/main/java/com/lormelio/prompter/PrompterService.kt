/*
 * Runs a foreground service whose ongoing notification carries two action buttons, each sending an
 * intent back to this same service. onStartCommand reads the page button id from that intent and
 * passes it to the handler kept in the companion. That handler is process-wide state set through
 * setTapHandler, so taps do nothing while it is null. The notification is built once in onCreate
 * and handed to startForeground, and on API 26 and later its channel is created first.
 */
package com.lormelio.prompter

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.IBinder

/** 前台服务：常驻通知，通知上的按钮 = 页面的「后退一步 / 前进一步」。 */
class PrompterService : Service() {

    companion object {
        private const val CHANNEL_ID = "prompter"
        private const val NOTIF_ID = 1
        /**
         * buttonAction writes the button id under this key and onStartCommand reads it back, so
         * both must use the same key.
         */
        private const val EXTRA_BUTTON = "button_id"

        // 按钮点击转给 Activity（MainActivity.tapButton）
        @Volatile
        private var tapHandler: ((String) -> Unit)? = null

        /**
         * Passing null detaches the handler, and later notification taps are dropped.
         */
        fun setTapHandler(handler: ((String) -> Unit)?) {
            tapHandler = handler
        }
    }

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIF_ID, buildNotification())
    }

    /**
     * Runs for the first start and again for each notification tap. A null intent, or one without
     * the extra, reaches no handler.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 通知按钮点回来的 intent 带着页面按钮 id
        intent?.getStringExtra(EXTRA_BUTTON)?.let { id -> tapHandler?.invoke(id) }
        // If the process is killed, the system does not recreate the service with a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * createNotificationChannel with an existing id updates that channel rather than adding a
     * second one, so repeated onCreate calls are harmless.
     */
    private fun buildNotification(): Notification {
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        return b.setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .addAction(buttonAction(1, "后退", "btn-step-back"))
            .addAction(buttonAction(2, "前进", "btn-step-fwd"))
            .build()
    }

    /**
     * Each button needs its own requestCode, here 1 for back and 2 for forward. Intents that
     * differ only in their extras count as the same PendingIntent, so FLAG_UPDATE_CURRENT would
     * otherwise give both buttons the second button's id.
     */
    private fun buttonAction(requestCode: Int, title: String, buttonId: String): Notification.Action {
        val pi = PendingIntent.getService(
            this, requestCode,
            Intent(this, PrompterService::class.java).putExtra(EXTRA_BUTTON, buttonId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Action.Builder(
            Icon.createWithResource(this, R.mipmap.ic_launcher), title, pi
        ).build()
    }
}
