package io.evbenor.core.feat

/**
 * The common base of the participants of a meeting: a joined peer or a peer's screen share.
 */
abstract class DyteMeetingParticipant {
    /**
     * ParticipantController matches peers, screen shares and updates by this id.
     */
    abstract val id: String
}
