/*
 * Holds only a peer id and has no @Serializable marker.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

data class WebSocketConsumerClosedModel(val peerId: String)
