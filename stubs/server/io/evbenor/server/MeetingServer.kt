// A plain stand-in for the meeting server (HTTP API, room socket, media socket) on loopback, for the example and tests.
package io.evbenor.server

import com.squareup.wire.Message
import io.evbenor.core.network.BaseApiService.json
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.models.*
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.OutboundMeetingEventType.*
import io.evbenor.core.socket.events.payloadmodel.inbound.*
import io.evbenor.core.socket.events.payloadmodel.outbound.*
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent.*
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.*
import media.RenegotiateRequest
import media.SessionDescription
import media.SocketMessage
import media.Target
import media.edge.*
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID

data class RoomMessage(val peerId: String, val type: String, val payload: JsonElement?)

data class MediaMessage(val peerId: String, val event: Int, val message: Message<*, *>)

class MeetingServer(
    private val chatMessages: List<WebSocketChatMessagesModel.ChatMessage> = emptyList(),
    private val polls: List<WebSocketPollsModel.Poll> = emptyList(),
    private val iceServers: List<IceServerData> = listOf(IceServerData("turn:localhost:3478", "user", "secret")),
) : Closeable {
    data class Transport(val id: String, val peerId: String, val consuming: Boolean)

    data class Producer(
        val id: String, val peerId: String, val kind: String, val paused: Boolean, val screenShare: Boolean,
        val closed: Boolean = false
    )

    /** ownerPeerId consumes the producer of peerId. */
    data class Consumer(
        val id: String, val producerId: String, val ownerPeerId: String, val peerId: String,
        val kind: String, val paused: Boolean, val screenShare: Boolean
    )

    @Volatile var waitlist = false
    @Volatile var sendStartedAt = true

    private val roomUuid = uuid()
    private val tokens = mutableMapOf<String, ParticipantInfo>()
    private val roomLog = mutableListOf<RoomMessage>()
    private val mediaLog = mutableListOf<MediaMessage>()
    private val peerMap = linkedMapOf<String, WebSocketPeerModel>()
    private val transportMap = linkedMapOf<String, Transport>()
    private val producerMap = linkedMapOf<String, Producer>()
    private val consumerMap = linkedMapOf<String, Consumer>()
    private val roomSockets = mutableMapOf<WebSocket, String>()
    private val mediaSockets = mutableMapOf<String, WebSocket>()
    private var startedAt: String? = null
    private var dropped = false

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        start(InetAddress.getByName("127.0.0.1"), 0)
    }

    val baseUrl: String = "http://127.0.0.1:${server.port}/v2"

    val roomMessages: List<RoomMessage> get() = synchronized(this) { roomLog.toList() }
    val mediaMessages: List<MediaMessage> get() = synchronized(this) { mediaLog.toList() }
    val peers: List<WebSocketPeerModel> get() = synchronized(this) { peerMap.values.toList() }
    val transports: List<Transport> get() = synchronized(this) { transportMap.values.toList() }
    val producers: List<Producer> get() = synchronized(this) { producerMap.values.toList() }
    val consumers: List<Consumer> get() = synchronized(this) { consumerMap.values.toList() }

    fun token(participant: ParticipantInfo, meetingId: String?): String {
        val payload = buildJsonObject {
            put("participantId", participant.id)
            if (meetingId != null) put("meetingId", meetingId)
        }
        val token = listOf("""{"alg":"none","typ":"JWT"}""", payload.toString(), "stand-in")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
        synchronized(this) { tokens[token] = participant }
        return token
    }

    fun dropConnections() {
        val open = synchronized(this) {
            dropped = true
            roomSockets.keys.toList().also { roomSockets.clear() }
        }
        // A server-side socket has no call to cancel(): fail it, then close its connection so the client sees the drop.
        val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }
        for (webSocket in open) {
            val connection = streams.get(webSocket) as RealWebSocket.Streams?
            (webSocket as RealWebSocket).failWebSocket(IOException("dropped by the stand-in"), null)
            runCatching { connection?.sink?.close() }
        }
    }

    fun restore() = synchronized(this) { dropped = false }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val participant = synchronized(this) { tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")] }
            ?: return MockResponse().setResponseCode(401)
        val url = request.requestUrl ?: return MockResponse().setResponseCode(404)
        val peerId = url.queryParameter("peerId").orEmpty()
        return when (url.encodedPath) {
            "/v2/iceservers" -> jsonResponse(IceServersWrapper(iceServers))
            "/v2/participant/details" -> jsonResponse(ParticipantDetails(participant, "Stand-in meeting", roomUuid))
            "/socket" -> if (synchronized(this) { dropped }) MockResponse().setResponseCode(503)
            else MockResponse().withWebSocketUpgrade(RoomListener(peerId, participant))
            "/media" -> MockResponse().withWebSocketUpgrade(MediaListener(peerId))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private inline fun <reified T> jsonResponse(body: T) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(json.encodeToString(body))

    private inner class RoomListener(val peerId: String, val participant: ParticipantInfo) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@MeetingServer) { roomSockets[webSocket] = peerId }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val request = json.parseToJsonElement(text).jsonObject
            val id = request["id"]?.jsonPrimitive?.content
            val type = request["type"]!!.jsonPrimitive.content
            val payload = request["payload"]?.takeUnless { it is JsonNull }
            val answer = synchronized(this@MeetingServer) {
                roomLog += RoomMessage(peerId, type, payload)
                onRoomRequest(peerId, participant, type, payload)
            }
            webSocket.send(buildJsonObject {
                put("id", id)
                put("type", type)
                put("payload", answer ?: JsonNull)
            }.toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) {
            synchronized(this@MeetingServer) { roomSockets.remove(webSocket) }
        }
    }

    private fun onRoomRequest(peerId: String, participant: ParticipantInfo, type: String, payload: JsonElement?) =
        when (OutboundMeetingEventType.entries.firstOrNull { it.name == type }) {
            GET_ROUTER_RTP_CAPABILITIES -> json.encodeToJsonElement(RouterCapabilitiesModel(listOf("audio/opus", "video/VP8")))
            JOIN_ROOM -> json.encodeToJsonElement(join(peerId, participant, payload))
            CREATE_WEB_RTC_TRANSPORT -> json.encodeToJsonElement(WebRtcCreateTransportModel(uuid()))
            GET_ROOM_STATE -> json.encodeToJsonElement(WebSocketRoomStateModel(peerMap.values.map { peer ->
                peer.copy(presenting = producerMap.values.any {
                    it.peerId == peer.id && it.screenShare && it.kind == "video" && !it.closed
                })
            }))
            GET_POLLS -> json.encodeToJsonElement(WebSocketPollsModel(polls))
            GET_CHAT_MESSAGES -> json.encodeToJsonElement(WebSocketChatMessagesModel(chatMessages))
            JOIN_STAGE -> json.encodeToJsonElement(WebSocketStageStatusModel("ON_STAGE"))
            DISABLE_PEER_AUDIO, DISABLE_PEER_VIDEO -> JsonObject(emptyMap())
            null -> null
        }

    private fun join(peerId: String, participant: ParticipantInfo, payload: JsonElement?): WebSocketJoinRoomModel {
        if (waitlist) return WebSocketJoinRoomModel(waitlisted = true)
        val request = payload?.let { json.decodeFromJsonElement<JoinRoomPayloadRequestModel>(it) }
        val peer = WebSocketPeerModel(
            id = peerId,
            userId = participant.id,
            displayName = request?.displayName ?: participant.name,
            picture = participant.picture,
            isHost = participant.isHost,
            clientSpecificId = participant.clientSpecificId,
            flags = participant.flags,
            presetName = participant.presetInfo.name
        )
        peerMap[peerId] = peer
        val joined = buildJsonObject {
            put("type", "PEER_JOINED")
            put("payload", json.encodeToJsonElement(peer))
        }.toString()
        roomSockets.filterValues { it != peerId }.keys.forEach { it.send(joined) }
        if (startedAt == null) startedAt = Instant.now().toString()
        return WebSocketJoinRoomModel(peer, false, startedAt.takeIf { sendStartedAt }, "OFF_STAGE")
    }

    private inner class MediaListener(val peerId: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@MeetingServer) { mediaSockets[peerId] = webSocket }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val request = SocketMessage.ADAPTER.decode(bytes)
            val event = MediaEvent.entries.firstOrNull { it.id == request.event } ?: return
            val answer = synchronized(this@MeetingServer) { onMediaRequest(peerId, event, request.payload) }
            val reply = SocketMessage(request.event, request.id, answer?.encodeByteString() ?: ByteString.EMPTY)
            webSocket.send(reply.encodeByteString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) {
            synchronized(this@MeetingServer) { mediaSockets.remove(peerId, webSocket) }
        }
    }

    /** Records the request, updates the room and pushes to the other peers; returns the answer's payload. */
    private fun onMediaRequest(peerId: String, event: MediaEvent, payload: ByteString): Message<*, *>? {
        fun record(request: Message<*, *>) {
            mediaLog += MediaMessage(peerId, event.id, request)
        }
        return when (event) {
            CREATE_WEBRTC_TRANSPORT -> TransportCreateRequest.ADAPTER.decode(payload).let {
                record(it)
                val transport = Transport(uuid(), peerId, it.consuming)
                transportMap[transport.id] = transport
                TransportCreateResponse(transport.id)
            }
            PRODUCE -> ProducerCreateRequest.ADAPTER.decode(payload).let { request ->
                record(request)
                val producer = Producer(uuid(), peerId, request.kind, request.paused, request.screenShare)
                producerMap[producer.id] = producer
                for (other in peerMap.keys - peerId) {
                    val transport = transportMap.values.lastOrNull { it.peerId == other && it.consuming } ?: continue
                    push(other, CONSUMER_CREATED, consume(other, producer))
                    val offer = SessionDescription("offer", Target.SUBSCRIBER, offerSdp(other))
                    push(other, SERVER_OFFER, RenegotiateRequest(transport.id, offer))
                }
                ProducerCreateResponse(producer.id)
            }
            TOGGLE_PRODUCER -> ProducerToggleRequest.ADAPTER.decode(payload).let { request ->
                record(request)
                producerMap.computeIfPresent(request.producerId) { _, it -> it.copy(paused = request.pause) }
                consumerMap.values.filter { it.producerId == request.producerId }.forEach {
                    consumerMap[it.id] = it.copy(paused = request.pause)
                    push(it.ownerPeerId, CONSUMER_TOGGLED, ConsumerToggleRequest(it.id, request.pause))
                }
                null
            }
            CLOSE_PRODUCER -> ProducerCloseRequest.ADAPTER.decode(payload).let { request ->
                record(request)
                producerMap.computeIfPresent(request.producerId) { _, it -> it.copy(closed = true) }
                consumerMap.values.filter { it.producerId == request.producerId }.forEach {
                    consumerMap.remove(it.id)
                    push(it.ownerPeerId, CONSUMER_CLOSED, ConsumerCloseRequest(listOf(it.id)))
                }
                null
            }
            CONSUME_PEER -> ConsumePeerRequest.ADAPTER.decode(payload).let { request ->
                record(request)
                val open = producerMap.values.filter { it.peerId == request.peerId && !it.closed }
                ConsumePeerResponse(open.map { consume(peerId, it) })
            }
            TOGGLE_CONSUMER -> ConsumerToggleRequest.ADAPTER.decode(payload).let { request ->
                record(request)
                consumerMap.computeIfPresent(request.consumerId) { _, it -> it.copy(paused = request.pause) }
                null
            }
            CLOSE_CONSUMER -> ConsumerCloseRequest.ADAPTER.decode(payload).let { request ->
                record(request)
                consumerMap.keys -= request.consumerIds.toSet()
                null
            }
            RENEGOTIATE_SESSION_DESCRIPTION -> {
                record(RenegotiateRequest.ADAPTER.decode(payload))
                null
            }
            LEAVE_ROOM -> {
                record(PeerLeaveRequest.ADAPTER.decode(payload))
                peerMap.remove(peerId)
                producerMap.replaceAll { _, it -> if (it.peerId == peerId) it.copy(closed = true) else it }
                transportMap.values.removeAll { it.peerId == peerId }
                consumerMap.values.removeAll { it.ownerPeerId == peerId || it.peerId == peerId }
                for (other in mediaSockets.keys - peerId) push(other, PEER_LEFT, PeerLeft(peerId))
                PeerLeaveResponse(closed = true)
            }
            else -> null
        }
    }

    /** The consumer of owner for producer, made when it has none yet. */
    private fun consume(owner: String, producer: Producer): ConsumerInfo {
        val consumer = consumerMap.values.firstOrNull { it.ownerPeerId == owner && it.producerId == producer.id }
            ?: producer.run { Consumer(uuid(), id, owner, peerId, kind, paused, screenShare) }.also { consumerMap[it.id] = it }
        return consumer.run { ConsumerInfo(id, producerId, peerId, kind, paused, screenShare) }
    }

    private fun offerSdp(owner: String) = "v=0\r\n" + consumerMap.values.filter { it.ownerPeerId == owner }
        .joinToString("") { "m=${it.kind} 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:${it.id}\r\na=sendonly\r\n" }

    private fun push(peerId: String, event: MediaEvent, message: Message<*, *>) {
        mediaSockets[peerId]?.send(SocketMessage(event.id, "", message.encodeByteString()).encodeByteString())
    }

    private fun uuid() = UUID.randomUUID().toString()
}
