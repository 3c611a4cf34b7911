/*
 * The polls answer, where each poll has an id, a question and its option texts.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
data class WebSocketPollsModel(val polls: List<Poll>) {
    @Serializable
    data class Poll(val id: String, val question: String, val options: List<String>)
}
