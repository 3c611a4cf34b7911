package io.evbenor.core.socket.events.payloadmodel.inbound

import io.evbenor.core.feat.ParticipantFlags
import kotlinx.serialization.Serializable

/**
 * A peer of the room. presenting is true while the peer shares its screen.
 */
@Serializable
data class WebSocketPeerModel(
    val id: String,
    val userId: String,
    val displayName: String,
    val picture: String? = null,
    val isHost: Boolean = false,
    val clientSpecificId: String? = null,
    val flags: ParticipantFlags = ParticipantFlags(),
    val presetName: String = "",
    val presenting: Boolean = false
)
