/*
 * Runs the room's JSON socket over OkHttp. sendMessage tags each request with a random id and
 * parks a deferred under it until onMessage sees an answer with that id, while PEER_JOINED pushes
 * go to onPeerJoined. connect must run first, because it sets the url that reconnects reuse. When
 * the current socket closes or fails, every waiting request fails with IOException. A background
 * loop then tries three times, 300 ms apart, to open a new socket, reporting each step to the
 * listeners, and disconnect stops it.
 */
package io.evbenor.core.socket

import io.evbenor.core.controllers.SocketConnectionEventListener
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The room socket: JSON requests, each answered under its id. A connection that drops is tried
 * again a few times, and every step is told to the connection listeners.
 */
class SocketController internal constructor(private val authToken: String) {
    private val client = OkHttpClient()
    /**
     * Copy-on-write, so emit can iterate while listeners are added from other threads.
     */
    private val listeners = CopyOnWriteArrayList<SocketConnectionEventListener>()
    /**
     * Shared between sendMessage callers and OkHttp's listener thread, hence concurrent.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<String>>()
    private val scope = CoroutineScope(Dispatchers.IO)
    private lateinit var url: String
    private var webSocket: WebSocket? = null
    private var closedByUser = false

    /**
     * Told of each peer that joins the room after self, as the server pushes it.
     */
    internal var onPeerJoined: ((WebSocketPeerModel) -> Unit)? = null

    fun addConnectionListener(listener: SocketConnectionEventListener) {
        listeners.add(listener)
    }

    /**
     * Listeners run on the emitting thread, which is either connect's caller or the reconnect
     * scope.
     */
    private fun emit(event: SocketConnectionEvent) = listeners.forEach { it.onConnectionEvent(event) }

    internal suspend fun connect(url: String) {
        this.url = url
        emit(SocketConnectionEvent.Connecting)
        emit(if (open()) SocketConnectionEvent.Connected else SocketConnectionEvent.ConnectionFailed)
    }

    internal fun disconnect() {
        closedByUser = true
        // 1000 is the normal-closure code. closedByUser is set first so that the onClosed this
        // causes is not taken as a drop.
        webSocket?.close(1000, null)
    }

    private suspend fun open(): Boolean {
        // Settled once: true by onOpen, or false by an onFailure that comes before opening.
        val opened = CompletableDeferred<Boolean>()
        val request = Request.Builder().url(url).header("Authorization", "Bearer $authToken").build()
        // The new socket replaces the old one in webSocket, which is how dropped tells stale
        // sockets apart.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.complete(true)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = BaseApiService.json.parseToJsonElement(text).jsonObject
                if (message["type"]?.jsonPrimitive?.content == PEER_JOINED) {
                    // getValue requires a payload on PEER_JOINED.
                    onPeerJoined?.invoke(BaseApiService.json.decodeFromJsonElement(WebSocketPeerModel.serializer(), message.getValue("payload")))
                } else {
                    // An answer whose id is missing or no longer pending, for example after a
                    // timeout, is dropped.
                    pending.remove(message["id"]?.jsonPrimitive?.content)?.complete(text)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket, reason)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // complete returns false only if opened was already settled by onOpen, so only a
                // failure after opening counts as a drop. A failure before opening just makes open
                // return false.
                if (!opened.complete(false)) dropped(webSocket, t.toString())
            }
        })
        return opened.await()
    }

    private fun dropped(socket: WebSocket, reason: String) {
        // Events from a replaced socket or after disconnect are ignored, so an old socket cannot
        // start another loop.
        if (socket !== webSocket || closedByUser) return
        // Waiting requests fail at once instead of sitting out the 10 s timeout, and their finally
        // blocks then remove them.
        pending.values.forEach { it.completeExceptionally(IOException("room socket dropped: $reason")) }
        scope.launch { reconnect(reason) }
    }

    private suspend fun reconnect(reason: String) {
        emit(SocketConnectionEvent.Disconnected(reason))
        emit(SocketConnectionEvent.Reconnecting)
        // For example, three failed tries emit ReconnectionAttempt(1) and
        // ReconnectionAttemptFailed(1) through attempt 3, then ReconnectionFailed, after about 900
        // ms of pauses plus the time each open takes.
        for (attempt in 1..RECONNECT_ATTEMPTS) {
            delay(RECONNECT_PAUSE_MS)
            // Checked after each pause, so a disconnect during a wait ends the loop.
            if (closedByUser) return
            emit(SocketConnectionEvent.ReconnectionAttempt(attempt))
            // A failure before this new socket opens settles its opened with false, so the loop
            // counts it as a failed attempt rather than starting another loop.
            if (open()) {
                emit(SocketConnectionEvent.Reconnected)
                return
            }
            emit(SocketConnectionEvent.ReconnectionAttemptFailed(attempt))
        }
        emit(SocketConnectionEvent.ReconnectionFailed)
    }

    /**
     * Sends one request and returns the server's answer to it, as text.
     */
    suspend fun sendMessage(type: OutboundMeetingEventType, payload: JsonElement?): String {
        val id = UUID.randomUUID().toString()
        val answer = CompletableDeferred<String>()
        // Registered before sending, so an answer that arrives quickly still finds its deferred.
        pending[id] = answer
        try {
            val message = buildJsonObject {
                put("id", id)
                put("type", type.name)
                put("payload", payload ?: JsonNull)
            }
            // Throws IllegalStateException before connect, or once send returns false because the
            // socket is closing or closed.
            check(webSocket?.send(message.toString()) == true) { "room socket is not connected" }
            // Waits at most 10 s and then throws TimeoutCancellationException. A drop fails it
            // sooner with IOException.
            return withTimeout(ANSWER_TIMEOUT_MS) { answer.await() }
        } finally {
            // Runs on success, timeout, drop or send failure alike, so pending holds only requests
            // still waiting.
            pending.remove(id)
        }
    }

    private companion object {
        const val RECONNECT_ATTEMPTS = 3
        const val RECONNECT_PAUSE_MS = 300L
        const val ANSWER_TIMEOUT_MS = 10_000L
        /**
         * The push type that onMessage sends to onPeerJoined instead of to a pending request.
         */
        const val PEER_JOINED = "PEER_JOINED"
    }
}
