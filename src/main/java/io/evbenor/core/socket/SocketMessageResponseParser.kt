/*
 * Turns the text of a room-socket answer into a type and a payload. The type field is matched by
 * name to an OutboundMeetingEventType, and the payload is decoded with the serializer registered
 * for that type. A missing or JSON-null payload becomes null whatever the type, so callers must
 * check for null before casting.
 */
package io.evbenor.core.socket

import io.evbenor.core.network.BaseApiService
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatusModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Reads an answer of the room socket. Its payload is decoded into the model of its event type;
 * a type with no model keeps the payload as JSON.
 */
class SocketMessageResponseParser internal constructor() {
    /**
     * A new request type with a typed answer needs an entry here. Without one, callers receive a
     * JsonElement.
     */
    private val payloadModels: Map<OutboundMeetingEventType, KSerializer<*>> = mapOf(
        OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES to RouterCapabilitiesModel.serializer(),
        OutboundMeetingEventType.JOIN_ROOM to WebSocketJoinRoomModel.serializer(),
        OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT to WebRtcCreateTransportModel.serializer(),
        OutboundMeetingEventType.GET_ROOM_STATE to WebSocketRoomStateModel.serializer(),
        OutboundMeetingEventType.GET_POLLS to WebSocketPollsModel.serializer(),
        OutboundMeetingEventType.GET_CHAT_MESSAGES to WebSocketChatMessagesModel.serializer(),
        OutboundMeetingEventType.JOIN_STAGE to WebSocketStageStatusModel.serializer(),
    )

    fun parseResponse(response: String): InboundMessage {
        val message = BaseApiService.json.parseToJsonElement(response).jsonObject
        // An unknown type name makes valueOf throw IllegalArgumentException, and a missing type
        // field makes getValue throw NoSuchElementException.
        val type = OutboundMeetingEventType.valueOf(message.getValue("type").jsonPrimitive.content)
        // JSON null counts as absent. For example, type GET_POLLS with payload null gives a null
        // payload, not a decode failure.
        val payload = message["payload"]?.takeUnless { it is JsonNull }
        val model = payloadModels[type]
        // For example, type GET_POLLS with payload {"polls":[]} yields a WebSocketPollsModel
        // holding an empty list. DISABLE_PEER_AUDIO has no entry, so its payload stays a
        // JsonElement.
        return InboundMessage(type, if (payload != null && model != null) BaseApiService.json.decodeFromJsonElement(model, payload) else payload)
    }

    /**
     * payload is Any?, so callers cast it according to type.
     */
    data class InboundMessage(val type: OutboundMeetingEventType, val payload: Any?)
}
