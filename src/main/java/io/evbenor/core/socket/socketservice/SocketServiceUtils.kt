package io.evbenor.core.socket.socketservice

object SocketServiceUtils {
    /**
     * The events of the media socket. The ones from CONSUMER_CREATED on are pushed by the server.
     */
    enum class MediaEvent(val id: Int) {
        CREATE_WEBRTC_TRANSPORT(1),
        PRODUCE(2),
        TOGGLE_PRODUCER(3),
        CLOSE_PRODUCER(4),
        CONSUME_PEER(5),
        TOGGLE_CONSUMER(6),
        CLOSE_CONSUMER(7),
        RENEGOTIATE_SESSION_DESCRIPTION(8),
        LEAVE_ROOM(9),
        /**
         * Server-pushed events start at 20; the gap after 9 keeps their ids apart from the request
         * ids.
         */
        CONSUMER_CREATED(20),
        CONSUMER_TOGGLED(21),
        CONSUMER_CLOSED(22),
        SERVER_OFFER(23),
        PEER_LEFT(24),
    }
}
