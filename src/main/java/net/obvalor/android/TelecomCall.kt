package net.obvalor.android

import android.content.Context
import android.net.Uri
import android.telecom.DisconnectCause
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The session's call as a self-managed VoIP call in Android's telecom. Telecom's requests reach the
 * web layer through [action] before telecom is answered; a throwing [action] fails the request.
 */
class TelecomCall(
  context: Context,
  private val sessionId: String,
  name: String,
  video: Boolean,
  private val action: suspend (String, Boolean) -> Unit,
  unavailable: () -> Unit,
) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  private var control: CallControlScope? = null
  private var current: CallEndpointCompat? = null
  private var endpoints: List<CallEndpointCompat> = emptyList()

  init {
    val calls = CallsManager(context)
    scope.launch {
      try {
        calls.registerAppWithTelecom(
          CallsManager.CAPABILITY_BASELINE or
            if (video) CallsManager.CAPABILITY_SUPPORTS_VIDEO_CALLING else 0,
        )
        calls.addCall(
          CallAttributesCompat(
            name,
            Uri.fromParts("playeraudio-call", sessionId, null),
            CallAttributesCompat.DIRECTION_OUTGOING,
            if (video) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
            CallAttributesCompat.SUPPORTS_SET_INACTIVE,
          ),
          onAnswer = {},
          onDisconnect = { action("leave", false) },
          onSetActive = { action("hold", false) },
          onSetInactive = { action("hold", true) },
        ) {
          control = this
          launch { currentCallEndpoint.collect { current = it } }
          launch { availableEndpoints.collect { endpoints = it } }
          launch {
            setActive()
            awaitCancellation()
          }
        }
      } catch (failure: Exception) {
        if (failure is kotlinx.coroutines.CancellationException) throw failure
        unavailable()
      }
    }
  }

  fun routes(): JSObject {
    val list = JSArray()
    for (endpoint in endpoints) {
      list.put(JSObject().apply {
        put("id", endpoint.identifier.toString())
        put("name", endpoint.name.toString())
        put("type", endpoint.type)
      })
    }
    return JSObject().apply {
      put("sessionId", sessionId)
      put("current", current?.identifier?.toString() ?: "")
      put("endpoints", list)
    }
  }

  fun route(id: String, call: PluginCall) {
    val endpoint = endpoints.firstOrNull { it.identifier.toString() == id }
    val control = control
    if (endpoint == null || control == null) {
      call.reject("Unknown audio route")
      return
    }
    scope.launch {
      settle(call, control.requestEndpointChange(endpoint), "Android could not switch the audio route")
    }
  }

  fun resume(call: PluginCall) {
    val control = control ?: return call.reject("This call has ended")
    scope.launch { settle(call, control.setActive(), "Android could not resume this call") }
  }

  private fun settle(call: PluginCall, result: CallControlResult, message: String) {
    if (result is CallControlResult.Success) call.resolve() else call.reject(message)
  }

  /** Disconnects the call; nothing started here reports after this. */
  fun close() {
    val control = control
    this.control = null
    if (control == null) {
      scope.cancel()
      return
    }
    scope.launch {
      try {
        control.disconnect(DisconnectCause(DisconnectCause.LOCAL))
      } finally {
        scope.cancel()
      }
    }
  }
}
