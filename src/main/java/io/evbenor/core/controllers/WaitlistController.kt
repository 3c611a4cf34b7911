package io.evbenor.core.controllers

import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

class WaitlistController internal constructor(private val controllerContainer: IControllerContainer) {
    // A join that the room lets in ends a wait, and the app is told.
    fun handleRoomJoined(joinRoom: WebSocketJoinRoomModel) {
        val self = controllerContainer.selfController.self
        // A null waitlisted counts as let in. Only WAITING becomes ACCEPTED, so a second join
        // sends no second event.
        if (joinRoom.waitlisted != true && self._waitListStatus == WaitListStatus.WAITING) {
            self._waitListStatus = WaitListStatus.ACCEPTED
            controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfWaitListStatusUpdate(WaitListStatus.ACCEPTED))
        }
    }
}
