package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerModel
import kotlinx.serialization.Serializable

/**
 * The server's answer to JOIN_ROOM: self as the room knows it, or a wait-listed flag.
 */
@Serializable
data class WebSocketJoinRoomModel(
    val peer: WebSocketPeerModel? = null,
    val waitlisted: Boolean? = null,
    val startedAt: String? = null,
    val stageStatus: String? = null
)
