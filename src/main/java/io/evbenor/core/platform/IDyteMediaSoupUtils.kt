package io.evbenor.core.platform

import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.VideoStreamTrack

/**
 * The calls the room join makes of a mediasoup SFU client. This SDK's SFU client is the hive
 * (DyteHive), which is not one, so the join skips them.
 */
interface IDyteMediaSoupUtils {
    val selfTrack: Pair<AudioStreamTrack?, VideoStreamTrack?>
    fun loadRouterRtpCapabilities(routerCapabilities: RouterCapabilitiesModel)
    /**
     * Here the model is required, unlike IDyteHive's versions, which take a nullable one.
     */
    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel, iceServers: List<IceServerData>)
    suspend fun handlePreReconnection()
}
