/*
 * Keeps the app process in the foreground while sharing is on by posting an ongoing,
 * low-importance notification with an open-app tap action and a "Turn off" action. The same
 * service handles its own stop intent, and it also stops when the system reports a foreground time
 * limit. Either way it removes the notification, stops itself and reports the reason through the
 * static onStopped callback.
 */
package expo.modules.tomugishare

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * The Android foreground service.
 *
 * It runs no server of its own; it only keeps the process alive and shows the notification
 * the OS requires, with a "Turn off" action that stops it.
 *
 * `START_NOT_STICKY`: if the OS kills the process the service is not restarted.
 */
class ShareForegroundService : Service() {

  /**
   * Binding is not supported. The service is controlled only through start intents.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The Stop action comes from the notification itself, so the teardown reason is "user".
    if (intent?.action == ACTION_STOP) {
      stop("user")
      return START_NOT_STICKY
    }
    // Title and text come from the start intent, with defaults.
    val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Tomugi Share is on"
    val text = intent?.getStringExtra(EXTRA_TEXT) ?: "Ready to receive from your devices on this Wi-Fi."
    val notification = build(title, text)
    // From API 29 the data-sync type is passed explicitly. Earlier versions use the untyped call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    // A repeated start with new extras just reposts the notification under the same id, updating
    // its title and text.
    return START_NOT_STICKY
  }

  /** The system's foreground-service time limit was reached. Stop before the system kills us. */
  override fun onTimeout(startId: Int, fgsType: Int) = stop("timeout")

  /** Older signature of the same callback. */
  override fun onTimeout(startId: Int) = stop("timeout")

  /**
   * Removing the notification comes first so it disappears at once. onStopped fires only for these
   * self-initiated stops, never when stopped from outside.
   */
  private fun stop(reason: String) {
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
    onStopped?.invoke(reason)
  }

  private fun build(title: String, text: String): Notification {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only once. Later builds find it and keep any settings the user
    // changed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      // IMPORTANCE_LOW: it must be visible but it must not make a sound or intrude.
      val channel = NotificationChannel(CHANNEL, "Tomugi Share", NotificationManager.IMPORTANCE_LOW)
      channel.description = "Shown while Tomugi Share can receive with the app closed"
      channel.setShowBadge(false)
      nm.createNotificationChannel(channel)
    }

    // The launch intent can be null, in which case the notification has no tap action.
    val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    // Request code 1 keeps this PendingIntent distinct from the open intent's request code 0.
    val stop = PendingIntent.getService(
      this, 1,
      Intent(this, ShareForegroundService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    return builder
      .setSmallIcon(android.R.drawable.ic_menu_share)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(true)
      .setContentIntent(open)
      .addAction(Notification.Action.Builder(null, "Turn off", stop).build())
      .build()
  }

  companion object {
    private const val CHANNEL = "tomugi_share"
    private const val NOTIFICATION_ID = 4570
    const val EXTRA_TITLE = "title"
    const val EXTRA_TEXT = "text"
    /**
     * Must match the action set on the stop PendingIntent in build.
     */
    const val ACTION_STOP = "expo.modules.tomugishare.STOP"

    /**
     * Called with the reason (`"user"` or `"timeout"`) when the service stops itself.
     *
     * It is `@Volatile` because it may be written and read on different threads.
     */
    @Volatile var onStopped: ((String) -> Unit)? = null
  }
}
