/*
 * Request body for a transport, saying whether it consumes, produces and is forced onto TCP.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
data class CreateWebRTCTransportPayloadRequestModel(
    val consuming: Boolean,
    val forceTcp: Boolean,
    val producing: Boolean
)
