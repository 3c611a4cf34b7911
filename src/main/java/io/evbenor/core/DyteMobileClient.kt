package io.evbenor.core

import android.app.Activity
import io.evbenor.core.controllers.ControllerContainer
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.EventController
import io.evbenor.core.controllers.MeetingInfo
import io.evbenor.core.media.handleServerPush
import io.evbenor.core.models.DyteSelfParticipant

/**
 * The start of the SDK, built with the app's Activity: init sets a meeting up, then the room is
 * joined and left. Every DyteEventType reaches the listeners added here.
 */
class DyteMobileClient(private val activity: Activity) {
    private val eventController = EventController()
    /**
     * Set by init; localUser, joinRoom and leaveRoom throw UninitializedPropertyAccessException
     * before that.
     */
    internal lateinit var controllerContainer: ControllerContainer

    val localUser: DyteSelfParticipant get() = controllerContainer.selfController.self

    fun addEventListener(listener: (DyteEventType) -> Unit) = eventController.addListener(listener)

    /**
     * Reads the participant of the auth token from the API, connects the room and media sockets
     * and readies the SFU client. Throws IllegalArgumentException when the meeting has no id.
     */
    suspend fun init(meetingInfo: MeetingInfo) {
        val container = ControllerContainer(activity, meetingInfo, eventController)
        // Stored before any step that may fail, so a failed init still leaves this container set.
        controllerContainer = container
        val meta = container.metaController
        // ApiClient is built on metaController, which is initialised before the first API call.
        meta.init()
        val details = container.apiClient.getParticipantDetails()
        val participant = details.participant
        meta.setParticipantInfo(participant)
        meta.setMeetingTitle(details.meetingTitle)
        meta.setRoomUuid(details.roomUuid)
        container.presetController.presetInfo = participant.presetInfo
        // The peer id comes from meta and the user id from the participant details; they are
        // different values.
        container.selfController.self = DyteSelfParticipant(
            meta.getPeerId(), participant.id, participant.name, participant.picture, participant.isHost,
            participant.clientSpecificId, participant.flags, participant.presetInfo.name, container
        )
        // Example: roomName "r1" and peerId "p1" give "?roomName=r1&peerId=p1". Both sockets use
        // this same query.
        val query = "?roomName=${meta.getRoomName()}&peerId=${meta.getPeerId()}"
        container.roomNodeController.init()
        // The handler is set before connect, so it is in place for the first messages.
        container.socketController.onPeerJoined = container.participantController::onPeerJoined
        container.socketController.connect("${meta.getBaseUrlWithoutVersion()}/socket$query")
        // As above, the push handler is set before the media socket connects.
        container.mediaSocket.onPush = { event, data ->
            container.sfuUtils.handleServerPush(event, data, container.participantController)
        }
        container.mediaSocket.connect("${meta.getBaseUrlWithoutVersion()}/media$query")
        container.sfuUtils.init()
    }

    suspend fun joinRoom() = controllerContainer.roomNodeController.joinRoom()

    /**
     * Leaves the call and the room, then closes both sockets.
     */
    suspend fun leaveRoom() {
        // Order: the room is left, roomJoined is cleared and the call is left. Only then are both
        // sockets closed.
        controllerContainer.roomNodeController.leaveRoom()
        controllerContainer.selfController.roomJoined = false
        controllerContainer.sfuUtils.leaveCall()
        controllerContainer.socketController.disconnect()
        controllerContainer.mediaSocket.disconnect()
    }
}
