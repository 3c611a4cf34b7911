/*
 * Pairs the room's joined participants with its screen shares.
 */
package io.evbenor.core.models

data class DyteRoomParticipants(
    val joined: List<DyteJoinedMeetingParticipant>,
    val screenshares: List<DyteScreenShareMeetingParticipant>
)
