/*
 * A callback that receives a SocketConnectionEvent.
 */
package io.evbenor.core.controllers

import io.evbenor.core.socket.SocketConnectionEvent

interface SocketConnectionEventListener {
    fun onConnectionEvent(event: SocketConnectionEvent)
}
