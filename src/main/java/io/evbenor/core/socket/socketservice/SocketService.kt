/*
 * Carries media.SocketMessage frames over an OkHttp socket. requestResponse tags each frame with a
 * random id and waits up to 10 s for a frame carrying the same id. send writes a frame without
 * waiting, and frames without an id go to onPush. connect suspends until the socket opens and
 * rethrows the failure if it does not, so it must finish before any request.
 */
package io.evbenor.core.socket.socketservice

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withTimeout
import media.SocketMessage
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The media socket: binary media.SocketMessage frames. A request's answer comes under its id; a
 * frame with no id is a server push, handed on in the order it came; one that fails does not stop
 * the next.
 */
class SocketService internal constructor(private val authToken: String) {
    private val client = OkHttpClient()
    private val pending = ConcurrentHashMap<String, CompletableDeferred<ByteArray>>()
    /**
     * With one thread, pushes start in arrival order, but a push that suspends lets the next one
     * begin before it finishes.
     */
    private val pushScope = CoroutineScope(SupervisorJob() + newSingleThreadContext("SocketService"))
    private var webSocket: WebSocket? = null
    /**
     * Read when each push is delivered, so a handler set after connect still gets later pushes.
     * While it is null, pushes are dropped.
     */
    internal var onPush: (suspend (event: Int, data: ByteArray) -> Unit)? = null

    internal suspend fun connect(url: String) {
        val opened = CompletableDeferred<Unit>()
        val request = Request.Builder().url(url).header("Authorization", "Bearer $authToken").build()
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened.complete(Unit)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val message = SocketMessage.ADAPTER.decode(bytes)
                if (message.id.isEmpty()) {
                    pushScope.launch { onPush?.invoke(message.event, message.payload.toByteArray()) }
                } else {
                    // An answer whose id is not pending, for example after a timeout, is dropped.
                    pending.remove(message.id)?.complete(message.payload.toByteArray())
                }
            }

            // Fails both a connect still waiting and every request in flight. Once the socket has
            // opened, the call on opened has no effect.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                opened.completeExceptionally(t)
                pending.values.forEach { it.completeExceptionally(IOException("media socket failed", t)) }
            }
        })
        // Rethrows the OkHttp failure, so connect fails with it.
        opened.await()
    }

    internal fun disconnect() {
        webSocket?.close(1000, null)
    }

    private fun write(event: Int, id: String, data: ByteArray) {
        // Before connect webSocket is null, and after close send returns false; in both cases this
        // throws IllegalStateException.
        check(webSocket?.send(SocketMessage(event, id, data.toByteString()).encodeByteString()) == true) {
            "media socket is not connected"
        }
    }

    /**
     * Gets a fresh id like requestResponse, but nothing is registered under it, so onMessage drops
     * any answer.
     */
    fun send(event: Int, data: ByteArray) = write(event, UUID.randomUUID().toString(), data)

    suspend fun requestResponse(event: Int, data: ByteArray): ByteArray? {
        val id = UUID.randomUUID().toString()
        val answer = CompletableDeferred<ByteArray>()
        // Registered before writing so an early answer is not missed. If the write throws, finally
        // still removes it.
        pending[id] = answer
        try {
            write(event, id, data)
            // Waits at most 10 s and then throws TimeoutCancellationException. A socket failure
            // ends it sooner with IOException.
            return withTimeout(ANSWER_TIMEOUT_MS) { answer.await() }
        } finally {
            pending.remove(id)
        }
    }

    private companion object {
        const val ANSWER_TIMEOUT_MS = 10_000L
    }
}
