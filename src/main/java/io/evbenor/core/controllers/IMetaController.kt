/*
 * Holds per-meeting data, taken from MeetingInfo and from the participant details.
 * DyteMobileClient.init calls init first, then the setters with the details read from the API,
 * then getRoomName, getPeerId and getBaseUrlWithoutVersion to build both socket URLs.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.info.ParticipantInfo

interface IMetaController {
    fun init()
    fun getDisplayName(): String
    fun getRoomName(): String
    fun getAuthToken(): String
    fun getBaseUrl(): String
    fun getBaseUrlWithoutVersion(): String
    fun getPeerId(): String
    fun getOrgId(): String
    fun getMeetingTitle(): String
    fun getMeetingStatedTimestamp(): String
    fun getRoomType(): String
    fun setMeetingTitle(title: String)
    fun setMeetingStartedTimestamp(timestamp: String)
    fun getMeetingId(): String
    fun isV2AuthToken(): Boolean
    fun setParticipantInfo(participantInfo: ParticipantInfo)
    fun isWebinar(): Boolean
    fun isGroupCall(): Boolean
    fun isAudioEnabled(): Boolean
    fun isVideoEnabled(): Boolean
    fun getMeetingConfig(): MeetingConfig
    fun setRoomUuid(roomUuid: String)
    fun getRoomUuid(): String
    fun getIsHive(): Boolean
    fun setIsHive(isHive: Boolean)
}
