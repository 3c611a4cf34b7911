/*
 * Declares the SFU client as one interface, covering the send and receive transports, the
 * producers that carry self's tracks, the consumers that carry other peers' media, and self's
 * share, mute and device controls. Most members suspend, so callers need a coroutine, and emitted
 * data is read from a Flow rather than through callbacks.
 */
package io.evbenor.core.media

import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.flow.Flow

/**
 * The SFU client: self's media to the room and the room's media to self.
 */
interface IDyteHive {
    /**
     * A mutable String-to-String map, so callers can change it in place.
     */
    val producerIdToConsumerIdMap: MutableMap<String, String>
    fun getObserverFlow(): Flow<HiveEmitData>
    fun getConsumers(): Map<String, HiveConsumer>
    /**
     * Either element of the pair may be null.
     */
    fun getSelfTrack(): Pair<AudioStreamTrack?, VideoStreamTrack?>
    fun init()
    /**
     * Takes a nullable list, unlike the two transport-creation methods, which require a non-null
     * one.
     */
    suspend fun setupTransports(iceServers: List<IceServerData>?)
    suspend fun stopAllTransports()
    suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>)
    suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>)
    fun handlePauseConsumer(id: String)
    fun handleResumeConsumer(id: String)
    suspend fun pauseProducer(type: String)
    suspend fun resumeProducer(type: String)
    /**
     * stopTracks is a nullable Boolean, so null is a third possible argument beside true and
     * false.
     */
    fun removeProducer(type: String, stopTracks: Boolean?)
    suspend fun stopAllProducers()
    suspend fun resetVideoProducers(videoTrack: MediaStreamTrack?, screenShareTrack: MediaStreamTrack?)
    suspend fun pauseCam()
    suspend fun resumeCam()
    suspend fun pauseMic()
    suspend fun resumeMic()
    fun disableCam()
    fun disableMic()
    fun disableScreenShare()
    /**
     * The kind is passed as a String here, not as ProducerType.
     */
    suspend fun replaceTrack(type: String, track: MediaStreamTrack)
    suspend fun produceMedia()
    suspend fun consumePeer(producingPeerId: String)
    suspend fun handleNewConsumer(hiveConsumerOptions: HiveConsumerOptions)
    suspend fun closeConsumer(consumerId: String, force: Boolean?)
    suspend fun closeConsumers(consumerIds: List<String>, force: Boolean?)
    suspend fun cleanupConsumers(peerId: String?)
    suspend fun shareCam(videoTrack: MediaStreamTrack?)
    suspend fun shareScreen(videoTrack: MediaStreamTrack?, audioTrack: MediaStreamTrack?)
    suspend fun shareMic(audioTrack: MediaStreamTrack?)
    /**
     * Each of the four mute calls returns a Boolean result to the caller.
     */
    suspend fun muteSelfAudio(): Boolean
    suspend fun unmuteSelfAudio(): Boolean
    suspend fun muteSelfVideo(): Boolean
    suspend fun unmuteSelfVideo(): Boolean
    suspend fun leaveCall()
    fun switchCamera()
}
