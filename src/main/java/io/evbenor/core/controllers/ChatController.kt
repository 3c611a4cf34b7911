/*
 * Fetches the meeting's chat history over the room socket when asked and keeps the last result,
 * starting from an empty list.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketChatMessagesModel

class ChatController internal constructor(private val controllerContainer: IControllerContainer) {
    var messages: List<WebSocketChatMessagesModel.ChatMessage> = emptyList()
        private set

    suspend fun loadChatMessages() {
        val response = controllerContainer.socketController.sendMessage(OutboundMeetingEventType.GET_CHAT_MESSAGES, null)
        // If the payload is not a chat-messages model, the cast throws and messages keeps its old
        // value.
        messages = (controllerContainer.socketMessageResponseParser.parseResponse(response).payload as WebSocketChatMessagesModel).messages
    }
}
