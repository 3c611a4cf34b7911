/*
 * Fetches the meeting's polls over the room socket when asked and keeps the latest list, starting
 * from empty.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPollsModel

class PollsController internal constructor(private val controllerContainer: IControllerContainer) {
    var polls: List<WebSocketPollsModel.Poll> = emptyList()
        private set

    suspend fun loadPolls() {
        val response = controllerContainer.socketController.sendMessage(OutboundMeetingEventType.GET_POLLS, null)
        // If the payload is of another type, the cast throws and polls keeps its old value.
        polls = (controllerContainer.socketMessageResponseParser.parseResponse(response).payload as WebSocketPollsModel).polls
    }
}
