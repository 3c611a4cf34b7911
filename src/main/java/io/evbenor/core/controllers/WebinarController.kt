/*
 * Tracks self's place on a webinar stage. A room join sets it, joinStage asks the room and stores
 * the answer, and shouldJoinStage combines it with the meeting type and the preset's permission.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketStageStatusModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel

/**
 * Self's place on a webinar's stage, as the room reports it.
 */
class WebinarController internal constructor(private val controllerContainer: IControllerContainer) {
    var stageStatus: String? = null
        private set

    fun handleRoomJoined(joinRoom: WebSocketJoinRoomModel) {
        stageStatus = joinRoom.stageStatus
    }

    /**
     * True only for a webinar whose preset allows joining the stage while self is not ON_STAGE. A
     * null status, as before any join, counts as off stage.
     */
    fun shouldJoinStage() = controllerContainer.metaController.isWebinar() &&
        controllerContainer.presetController.permissions.webinar.canJoinStage && stageStatus != "ON_STAGE"

    suspend fun joinStage() {
        val response = controllerContainer.socketController.sendMessage(OutboundMeetingEventType.JOIN_STAGE, null)
        stageStatus = (controllerContainer.socketMessageResponseParser.parseResponse(response).payload as WebSocketStageStatusModel).stageStatus
    }
}
