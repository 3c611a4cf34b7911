package io.evbenor.core.controllers

data class MeetingInfo(val authToken: String, val config: MeetingConfig, val baseUrl: String) {
    internal var roomName: String? = null;
    internal var meetingId: String? = null;
    /**
     * Stays false until MetaController.init finds a meeting id in the auth token.
     */
    internal var isV2Meeting: Boolean = false;
    internal var viewType: String = "GROUP_CALL";
    internal var meetingTitle: String? = null;
    internal var meetingStartedAt: String? = null;

    // v2 meetings are addressed by their meeting id, older ones by room name
    fun getRoomName(): String {
        // Throws IllegalArgumentException if the id for this meeting kind was never set.
        return if (isV2Meeting) requireNotNull(meetingId) else requireNotNull(roomName)
    }
}
