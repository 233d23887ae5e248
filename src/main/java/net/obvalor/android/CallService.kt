/*
 * Runs an ongoing call as a foreground service. A start intent carrying a sessionId sets up the
 * call notification, a partial wake lock and a TelecomCall for that session. Intents that carry an
 * action route the notification buttons back into the session. Button presses become "callAction"
 * events sent through PlayerAudioPlugin.active, and requestAction waits for acknowledge to
 * complete the matching deferred. The companion's running flag and instance are shared state, set
 * during start and cleared in onDestroy, and session-id checks make intents and callbacks from an
 * earlier session drop out.
 */
package net.obvalor.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import com.getcapacitor.JSObject
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class CallService : Service() {
  companion object {
    /**
     * True only from a successful showNotification in onStartCommand until onDestroy; any action
     * intent arriving while it is false stops the service.
     */
    @Volatile
    @JvmField
    var running = false

    @JvmField
    var instance: CallService? = null

    /**
     * Builds an ongoing, silent notification whose Stop button sends action "stop" to the given
     * service class. It first creates the low-importance channel under the given id.
     */
    @JvmStatic
    fun notification(
      context: Context,
      channel: String,
      title: String,
      text: String,
      service: Class<*>,
    ): Notification {
      context.getSystemService(NotificationManager::class.java)
        .createNotificationChannel(
          NotificationChannel(channel, "Screen sharing", NotificationManager.IMPORTANCE_LOW),
        )
      val open =
        PendingIntent.getActivity(
          context,
          0,
          Intent(context, MainActivity::class.java),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      val stop =
        PendingIntent.getService(
          context,
          0,
          Intent(context, service).setAction("stop"),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
      return NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_stat_playeraudio)
        .setContentTitle(title)
        .setContentText(text)
        .setContentIntent(open)
        .setOngoing(true)
        .setSilent(true)
        .addAction(0, "Stop", stop)
        .build()
    }
  }

  @JvmField
  var sessionId = ""
  private var name = "PlayerAudio"
  private var camera = false
  @JvmField
  var video = false
  @JvmField
  var muted = false
  private var held = false
  private var wake: PowerManager.WakeLock? = null
  @JvmField
  var telecom: TelecomCall? = null
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Pending acknowledgements keyed by request id; requestAction adds and removes entries, and a
   * session change or destroy completes every entry with false.
   */
  private val acknowledgements = mutableMapOf<String, CompletableDeferred<Boolean>>()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  /**
   * The session id goes into the data URI as well as the extra, because PendingIntent matching
   * compares data but not extras, so each session gets distinct button intents.
   */
  fun intent(action: String): Intent =
    Intent(this, CallService::class.java).setAction(action)
      .setData(Uri.fromParts("playeraudio-call", sessionId, null))
      .putExtra("sessionId", sessionId)

  fun pending(action: String): PendingIntent =
    PendingIntent.getService(
      this,
      0,
      intent(action),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  /**
   * Content text picks by priority: held, then muted, then in progress; with held and muted both
   * true it reads "Call on hold".
   */
  private fun showNotification() {
    getSystemService(NotificationManager::class.java)
      .createNotificationChannel(
        NotificationChannel("calls", "Ongoing calls", NotificationManager.IMPORTANCE_LOW),
      )
    val open =
      PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    val person = Person.Builder().setName(name).setImportant(true).build()
    val notification = NotificationCompat.Builder(this, "calls")
      .setSmallIcon(R.drawable.ic_stat_playeraudio)
      .setContentTitle(name)
      .setContentText(
        if (held) "Call on hold"
        else if (muted) "Microphone muted" else "PlayerAudio call in progress",
      )
      .setContentIntent(open)
      .setOngoing(true)
      .setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, pending("leave")))
      .addAction(
        R.drawable.ic_call_mic,
        if (muted) "Unmute" else "Mute",
        pending("toggle-mute"),
      )
      .build()
    // On API 30 and up the type is phone call plus microphone, adding camera only when the camera
    // flag is set; API 29 gets phone call alone, and older releases pass 0.
    val type =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
          if (camera) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
      } else {
        0
      }
    ServiceCompat.startForeground(
      this,
      91,
      notification,
      type,
    )
  }

  override fun onStartCommand(
    intent: Intent?,
    flags: Int,
    startId: Int,
  ): Int {
    if (intent == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    val requestedSession = intent.getStringExtra("sessionId").orEmpty()
    if (intent.action != null) {
      // Button actions act only on the current, running session. A mismatched action while running
      // is dropped without stopping.
      if (requestedSession == sessionId && running) {
        if (intent.action == "finish") {
          stopSelf()
        } else if (intent.action == "leave" || intent.action == "toggle-mute") {
          // A failure or timeout in requestAction emits background-unavailable. Leave stops the
          // service in every outcome.
          scope.launch {
            try {
              requestAction(intent.action!!, false)
            } catch (_: Exception) {
              emit("background-unavailable")
            } finally {
              if (intent.action == "leave") stopSelf()
            }
          }
        }
      } else if (!running) {
        stopSelf()
      }
      return START_NOT_STICKY
    }
    if (requestedSession.isBlank()) {
      stopSelf()
      return START_NOT_STICKY
    }
    // Switching sessions closes the old TelecomCall and completes its waiters with false, so their
    // requestAction throws "Call no longer active".
    val fresh = requestedSession != sessionId
    if (fresh) {
      telecom?.close()
      for (item in acknowledgements.values) item.complete(false)
      acknowledgements.clear()
      sessionId = requestedSession
    }
    name = intent.getStringExtra("name")?.takeIf { it.isNotBlank() } ?: "PlayerAudio"
    camera = intent.getBooleanExtra("camera", false)
    video = intent.getBooleanExtra("video", false)
    muted = intent.getBooleanExtra("muted", false)
    held = intent.getBooleanExtra("held", false)
    // If the foreground start throws, the service reports it and stops before running is set.
    try {
      showNotification()
    } catch (_: Exception) {
      emit("background-unavailable")
      stopSelf()
      return START_NOT_STICKY
    }
    running = true
    // The wake lock is created once per service instance and held for at most 4 × 60 × 60 × 1000 =
    // 14,400,000 ms; later starts reuse it.
    if (wake == null) {
      wake =
        getSystemService(PowerManager::class.java)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayerAudio:call")
      wake!!.acquire(4 * 60 * 60 * 1000L)
    }
    if (fresh) {
      // The captured id makes the TelecomCall's request callback throw once sessionId moves on,
      // and mutes its unavailable report for a later session.
      val ownSession = sessionId
      telecom =
        TelecomCall(
          this,
          ownSession,
          name,
          video,
          { action, value ->
            if (sessionId != ownSession) throw IllegalStateException("Call ended")
            requestAction(action, value)
          },
          { if (sessionId == ownSession) emit("telecom-unavailable") },
        )
    }
    PlayerAudioPlugin.active?.activity?.let { activity ->
      (activity as? MainActivity)?.updateCallPictureInPicture()
    }
    return START_NOT_STICKY
  }

  /**
   * Tags each event with the current sessionId; when no plugin is active the event is dropped.
   */
  private fun emit(action: String, value: Boolean = false, requestId: String? = null) {
    PlayerAudioPlugin.active?.event("callAction", JSObject().apply {
      put("sessionId", sessionId)
      put("action", action)
      put("value", value)
      if (requestId != null) put("requestId", requestId)
    })
  }

  /**
   * Emits the action with a fresh UUID and waits up to 3000 ms for acknowledge. A false answer
   * throws IllegalStateException, a timeout throws from withTimeout, and the finally block removes
   * the entry either way.
   */
  private suspend fun requestAction(action: String, value: Boolean) {
    val requestId = UUID.randomUUID().toString()
    val result = CompletableDeferred<Boolean>()
    acknowledgements[requestId] = result
    try {
      emit(action, value, requestId)
      if (!withTimeout(3000) { result.await() })
        throw IllegalStateException("Call no longer active")
    } finally {
      acknowledgements.remove(requestId)
    }
  }

  /**
   * Acknowledgements for another session or an unknown request id are ignored.
   */
  fun acknowledge(session: String, requestId: String, applied: Boolean) {
    if (session == sessionId) acknowledgements[requestId]?.complete(applied)
  }

  /**
   * Clears running before teardown, so action intents arriving during or after it stop the service
   * instead of acting.
   */
  override fun onDestroy() {
    running = false
    if (instance === this) instance = null
    telecom?.close()
    telecom = null
    // Completing with false wakes any requestAction still waiting before the scope is cancelled.
    for (item in acknowledgements.values) item.complete(false)
    acknowledgements.clear()
    scope.cancel()
    // The lock is released only while still held, because the timed acquire may already have let
    // it go.
    wake?.takeIf { it.isHeld }?.release()
    wake = null
    PlayerAudioPlugin.active?.activity?.let { activity ->
      (activity as? MainActivity)?.updateCallPictureInPicture()
    }
    super.onDestroy()
  }
}
