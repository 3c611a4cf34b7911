/*
 * The client device's name and version, sent with JOIN_ROOM.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
data class Device(val name: String, val version: String)
