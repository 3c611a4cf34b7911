/*
 * The closed set of notifications that EventController hands to the app's listeners. Because the
 * class is sealed, a when over it can be exhaustive without an else. Cases that carry a
 * participant, status or exception are data classes, and the rest are data objects with no
 * payload.
 */
package io.evbenor.core.controllers

import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.core.models.WaitListStatus

/**
 * What the SDK tells the app.
 */
sealed class DyteEventType {
    data class OnMeetingRoomJoined(val participant: DyteJoinedMeetingParticipant) : DyteEventType()
    data class OnMeetingRoomJoinFailed(val exception: Exception) : DyteEventType()
    data object OnMeetingRoomJoinedWithoutCameraPermission : DyteEventType()
    data object OnMeetingRoomJoinedWithoutMicPermission : DyteEventType()
    /**
     * WaitlistController sends this with ACCEPTED when a room join ends self's wait.
     */
    data class OnSelfWaitListStatusUpdate(val waitListStatus: WaitListStatus) : DyteEventType()
    data object OnSelfAudioUpdate : DyteEventType()
    data object OnSelfVideoUpdate : DyteEventType()
    data object OnMetaUpdate : DyteEventType()
    /**
     * ParticipantController sends this after it changes a known peer's audio or video state or its
     * track.
     */
    data class OnPeerUpdate(val participant: DyteJoinedMeetingParticipant) : DyteEventType()
    /**
     * Sent after the participant's screen-share track has been set, so listeners can read it.
     */
    data class OnPeerScreenShareStarted(val participant: DyteScreenShareMeetingParticipant) : DyteEventType()
    data class OnPeerScreenShareEnded(val participant: DyteScreenShareMeetingParticipant) : DyteEventType()
    data object OnConnectingToMeetingRoom : DyteEventType()
    data object OnConnectedToMeetingRoom : DyteEventType()
    data object OnMeetingRoomConnectionFailed : DyteEventType()
    data object OnDisconnectedFromMeetingRoom : DyteEventType()
    data object OnReconnectingToMeetingRoom : DyteEventType()
    data object OnReconnectedToMeetingRoom : DyteEventType()
    data object OnMeetingRoomReconnectionFailed : DyteEventType()
}
