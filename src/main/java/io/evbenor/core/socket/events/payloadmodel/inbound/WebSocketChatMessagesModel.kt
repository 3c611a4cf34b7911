/*
 * The chat history answer, where each message has an id, the sender's display name and its text.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
data class WebSocketChatMessagesModel(val messages: List<ChatMessage>) {
    @Serializable
    data class ChatMessage(val id: String, val displayName: String, val message: String)
}
