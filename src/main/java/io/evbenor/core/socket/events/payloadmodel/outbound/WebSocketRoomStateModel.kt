/*
 * The GET_ROOM_STATE answer, listing every peer the room reports as a WebSocketPeerModel.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerModel
import kotlinx.serialization.Serializable

@Serializable
data class WebSocketRoomStateModel(val peers: List<WebSocketPeerModel>)
