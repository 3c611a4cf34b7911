/*
 * Models each step of the room socket's life as a value. A drop yields Disconnected with its
 * reason, then Reconnecting, then numbered attempts counted from 1. The sequence ends in
 * Reconnected or ReconnectionFailed.
 */
package io.evbenor.core.socket

/**
 * The state of the room socket, as its listeners are told of it.
 */
sealed class SocketConnectionEvent {
    data object Connecting : SocketConnectionEvent()
    data object Connected : SocketConnectionEvent()
    data object ConnectionFailed : SocketConnectionEvent()
    data class Disconnected(val reason: String) : SocketConnectionEvent()
    data object Reconnecting : SocketConnectionEvent()
    data class ReconnectionAttempt(val attemptNumber: Int) : SocketConnectionEvent()
    data class ReconnectionAttemptFailed(val attemptNumber: Int) : SocketConnectionEvent()
    data object Reconnected : SocketConnectionEvent()
    data object ReconnectionFailed : SocketConnectionEvent()
}
