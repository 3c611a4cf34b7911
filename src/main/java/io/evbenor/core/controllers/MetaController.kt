/*
 * Holds the identity and settings of one meeting and the local participant, backed by a
 * MeetingInfo given at construction and by values pushed in later through the setters. init()
 * decodes the auth token into a meeting id, and that result decides whether room lookups use the
 * meeting id or the room name. setParticipantInfo must run before getDisplayName, getOrgId,
 * getRoomType, isWebinar or isGroupCall, and setRoomUuid must run before getRoomUuid, or the
 * lateinit fields throw UninitializedPropertyAccessException. setIsHive must likewise run before
 * getIsHive.
 */
package io.evbenor.core.controllers

import io.evbenor.core.network.info.ParticipantInfo

internal class MetaController(meetingInfo: MeetingInfo, controllerContainer: IControllerContainer) :
    BaseController(controllerContainer), IMetaController {
    private val meetingInfo: MeetingInfo;
    private var useHive: Boolean? = null;
    private lateinit var roomUuid: String;
    private lateinit var participantInfo: ParticipantInfo;

    /**
     * Generated once per controller instance, so every getPeerId call returns the same id for the
     * life of this controller.
     */
    private val meetingUserPeerId =
        controllerContainer.platformUtilsProvider.platformUtils.getUuid();


    init {
        this.meetingInfo = meetingInfo;
    }

    override fun init() {
        meetingInfo.meetingId = controllerContainer.platformUtilsProvider.platformUtils
            .decodeAuthToken(meetingInfo.authToken);
        // A non-null decode result makes getRoomName require meetingId; a null result makes it
        // require roomName, which nothing in this class sets, so requireNotNull throws there
        // unless it was set elsewhere.
        meetingInfo.isV2Meeting = meetingInfo.meetingId != null;

    }

    override fun getDisplayName(): String {
        return participantInfo.name;
    }

    override fun getRoomName(): String {
        return meetingInfo.getRoomName();
    }

    override fun getAuthToken(): String {
        return meetingInfo.authToken;
    }

    override fun getBaseUrl(): String {
        return meetingInfo.baseUrl;
    }

    // drops the last three characters of the base url (its version suffix)
    override fun getBaseUrlWithoutVersion(): String {
        // A 10-character base url keeps its first 7 characters; a url shorter than 3 characters
        // makes substring throw StringIndexOutOfBoundsException.
        return meetingInfo.baseUrl.substring(0, meetingInfo.baseUrl.length - 3)
    }

    override fun getPeerId(): String {
        return meetingUserPeerId;
    }

    override fun getOrgId(): String {
        return participantInfo.organizationId;
    }

    override fun getMeetingTitle(): String {
        return meetingInfo.meetingTitle ?: "";
    }

    override fun getMeetingStatedTimestamp(): String {
        return meetingInfo.meetingStartedAt ?: "";
    }

    override fun getRoomType(): String {
        return participantInfo.presetInfo.viewType
    }

    override fun setMeetingTitle(title: String) {
        meetingInfo.meetingTitle = title;
    }

    override fun setMeetingStartedTimestamp(timestamp: String) {
        meetingInfo.meetingStartedAt = timestamp;
    }

    override fun getMeetingId(): String {
        // Returns the same value as getRoomName: the meeting id for v2 tokens, the room name
        // otherwise.
        return meetingInfo.getRoomName();
    }

    override fun isV2AuthToken(): Boolean {
        return meetingInfo.isV2Meeting;
    }

    override fun setParticipantInfo(participantInfo: ParticipantInfo) {
        this.participantInfo = participantInfo;
    }

    override fun isWebinar(): Boolean {
        // Exact string match, so any other viewType makes both isWebinar and isGroupCall return
        // false.
        return participantInfo.presetInfo.viewType == "WEBINAR"
    }

    override fun isGroupCall(): Boolean {
        return participantInfo.presetInfo.viewType == "GROUP_CALL"
    }

    override fun isAudioEnabled(): Boolean {
        // Either flag alone enables audio; for example, invalidateDefautlAudioSetting true with
        // enableAudio false still returns true.
        return meetingInfo.config.invalidateDefautlAudioSetting || meetingInfo.config.enableAudio
    }

    override fun isVideoEnabled(): Boolean {
        return meetingInfo.config.invalidateDefaultVideoSetting || meetingInfo.config.enableVideo
    }

    override fun getMeetingConfig(): MeetingConfig {
        return meetingInfo.config;
    }

    override fun setRoomUuid(roomUuid: String) {
        this.roomUuid = roomUuid;
    }

    override fun getRoomUuid(): String {
        return roomUuid;
    }

    override fun getIsHive(): Boolean {
        // Throws NullPointerException if setIsHive has not been called yet.
        return useHive!!;
    }

    override fun setIsHive(isHive: Boolean) {
        this.useHive = isHive;
    }

}
