/*
 * JOIN_ROOM request body whose fields all start null and are set one by one. Encoded with
 * encodeDefaults on, unset fields are written as null.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import kotlinx.serialization.Serializable

@Serializable
class JoinRoomPayloadRequestModel {
    var device: Device? = null
    var displayName: String? = null
    var audioMuted: Boolean? = null
    var rtpCapabilities: RouterCapabilitiesModel? = null
}
