package io.evbenor.core.socket.events

/**
 * The requests of the room socket. The server answers each with the same type, and the answer's
 * payload model follows from it.
 */
enum class OutboundMeetingEventType {
    /**
     * The constant's name goes out as the type field, so renaming a constant changes what is sent.
     */
    GET_ROUTER_RTP_CAPABILITIES,
    JOIN_ROOM,
    CREATE_WEB_RTC_TRANSPORT,
    GET_ROOM_STATE,
    GET_POLLS,
    GET_CHAT_MESSAGES,
    JOIN_STAGE,
    DISABLE_PEER_AUDIO,
    DISABLE_PEER_VIDEO,
}
