/*
 * Connects the hive media client to the media socket. handleTransportEvent turns a transport's
 * connect, produce and consumePeer events into protobuf requests and completes each event's answer
 * with the decoded reply. handleServerPush goes the other way, decoding server pushes into
 * consumer, renegotiation and peer-left calls on the DyteHive. The other helpers send consumer
 * toggles and producer closes, and remove a producer when its track ends or it disconnects.
 */
package io.evbenor.core.media

import io.evbenor.core.controllers.ParticipantController
import io.evbenor.core.socket.socketservice.SocketServiceUtils.MediaEvent
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.FlowCollector
import media.RenegotiateRequest
import media.Target
import media.edge.ConsumePeerRequest
import media.edge.ConsumePeerResponse
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerInfo
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeft
import media.edge.ProducerCloseRequest
import media.edge.ProducerCreateRequest
import media.edge.ProducerCreateResponse
import media.edge.TransportCreateRequest
import media.edge.TransportCreateResponse

/**
 * Answers a transport's signalling through the media socket. A failed request fails the
 * transport's call instead of the collection of its events.
 */
internal suspend fun DyteHive.handleTransportEvent(event: HiveEmitData, transport: HiveTransport, consuming: Boolean) {
    logger.traceLog("HiveUtils: transport event ${event.eventName}")
    // runCatching turns any throw into a failed answer, so the waiting transport call fails
    // instead of the collector. Such throws include a bad cast, a null reply from !! or a decode
    // error. An unknown event name completes the answer with null.
    event.answer.completeWith(runCatching {
        when (event.eventName) {
            "connect" -> {
                val offer = event.data as SessionDescription
                // The SDP type goes out as its lowercased name. The target follows the direction:
                // a consuming transport is a subscriber, any other is a publisher.
                val request = TransportCreateRequest(
                    consuming,
                    media.SessionDescription(
                        offer.type.toString().lowercase(), if (consuming) Target.SUBSCRIBER else Target.PUBLISHER, offer.sdp
                    )
                )
                val response = _socket.requestResponse(MediaEvent.CREATE_WEBRTC_TRANSPORT.id, TransportCreateRequest.ADAPTER.encode(request))
                // The connect call completes with the transportId from the reply.
                TransportCreateResponse.ADAPTER.decode(response!!).transportId
            }
            "produce" -> {
                val options = event.data as HiveProducerOptions
                // Fails when the transport has no id yet. Paused is sent as the inverse of
                // track.enabled. Screen share is true only when appData maps screenShare to true;
                // a missing key or null appData gives false.
                val request = ProducerCreateRequest(
                    transport.id!!, options.track.kind.toString().lowercase(), !options.track.enabled,
                    options.appData?.get("screenShare") == true
                )
                val response = _socket.requestResponse(MediaEvent.PRODUCE.id, ProducerCreateRequest.ADAPTER.encode(request))
                ProducerCreateResponse.ADAPTER.decode(response!!).producerId
            }
            "consumePeer" -> {
                // The event data is the peer id, and each consumer in the reply becomes a
                // HiveConsumerOptions for the transport.
                val request = ConsumePeerRequest(event.data as String)
                val response = _socket.requestResponse(MediaEvent.CONSUME_PEER.id, ConsumePeerRequest.ADAPTER.encode(request))
                ConsumePeerResponse.ADAPTER.decode(response!!).consumers.map { it.toOptions() }
            }
            else -> null
        }
    })
}

/**
 * Puts screenShare into appData under the same key that produce reads, so both directions tag
 * screen shares the same way.
 */
private fun ConsumerInfo.toOptions() =
    HiveConsumerOptions(consumerId, producerId, peerId, kind, paused, mapOf("screenShare" to screenShare))

/**
 * A producer whose track ends is disconnected.
 */
internal fun DyteHive.handleProducerEvent(producer: HiveProducer, producerType: ProducerType, onDisconnect: () -> Unit) =
    FlowCollector<HiveEmitData> {
        // Any other producer event is ignored.
        if (it.eventName == "trackended") {
            logger.traceLog("HiveUtils: track of $producerType producer ${producer.id} ended")
            onDisconnect()
        }
    }

/**
 * Pause and resume both send TOGGLE_CONSUMER; the pause flag in the request tells them apart.
 */
internal fun pauseConsumerRequest(hive: DyteHive, request: ConsumerToggleRequest) =
    hive._socket.send(MediaEvent.TOGGLE_CONSUMER.id, ConsumerToggleRequest.ADAPTER.encode(request))

internal fun resumeConsumerRequest(hive: DyteHive, request: ConsumerToggleRequest) =
    hive._socket.send(MediaEvent.TOGGLE_CONSUMER.id, ConsumerToggleRequest.ADAPTER.encode(request))

internal fun pauseConsumer(consumer: HiveConsumer) = consumer.pause()

internal fun resumeConsumer(consumer: HiveConsumer) = consumer.resume()

/**
 * Closes the producer and tells the server. removeProducer has already dropped its entry.
 */
internal fun DyteHive.removeProducerAsync(producer: HiveProducer) {
    // Returns early when the producer is already closed, so a second call sends no second close
    // request.
    if (producer.closed) return
    // The producer is closed locally first, then the server is told.
    producer.close(null)
    _socket.send(MediaEvent.CLOSE_PRODUCER.id, ProducerCloseRequest.ADAPTER.encode(ProducerCloseRequest(producer.id)))
}

internal suspend fun DyteHive.shareCamDisconnect() {
    muteSelfVideo()
    // removeProducer is keyed by the type's toString form.
    removeProducer(ProducerType.CAM.toString(), null)
}

internal suspend fun DyteHive.shareMicDisconnect() {
    muteSelfAudio()
    removeProducer(ProducerType.MIC.toString(), null)
}

internal fun DyteHive.shareScreenVideoDisconnect() = disableScreenShare()

internal fun DyteHive.shareScreenAudioDisconnect() = removeProducer(ProducerType.SCREENSHARE_AUDIO.toString(), null)

/**
 * Throws ClassCastException if the producer's track is not a video track.
 */
internal fun switchCameraProducer(producer: HiveProducer) = (producer.track as VideoStreamTrack).switchCamera()

/**
 * Hands the media socket's pushes to the hive: new, paused, resumed and closed consumers, a
 * server offer, and a peer that left.
 */
internal suspend fun DyteHive.handleServerPush(event: Int, data: ByteArray, participantController: ParticipantController) {
    // A push with an event id not listed here is dropped.
    when (event) {
        MediaEvent.CONSUMER_CREATED.id -> {
            val consumer = ConsumerInfo.ADAPTER.decode(data)
            // Only the video consumer of a share creates the screen-share entry, and it does so
            // before handleNewConsumer runs. addScreenShare ignores repeats.
            if (consumer.screenShare && consumer.kind == "video") participantController.addScreenShare(consumer.peerId)
            handleNewConsumer(consumer.toOptions())
        }
        MediaEvent.CONSUMER_TOGGLED.id -> {
            val toggle = ConsumerToggleRequest.ADAPTER.decode(data)
            // One event carries both cases: a true pause flag pauses the consumer, and false
            // resumes it.
            if (toggle.pause) handlePauseConsumer(toggle.consumerId) else handleResumeConsumer(toggle.consumerId)
        }
        MediaEvent.CONSUMER_CLOSED.id ->
            ConsumerCloseRequest.ADAPTER.decode(data).consumerIds.forEach { getConsumers()[it]?.close("closed by the server") }
        MediaEvent.SERVER_OFFER.id -> {
            // !! throws when the offer has no session description, and the error leaves this
            // suspend call.
            val offer = RenegotiateRequest.ADAPTER.decode(data).sessionDescription!!
            // Without a receive transport the offer is dropped.
            _recvTransport?.let { negotiate(it, SessionDescription(SessionDescriptionType.Offer, offer.sdp)) }
        }
        // Only the hive's consumers are cleaned up here; the peer's entry in ParticipantController
        // is left as it is.
        MediaEvent.PEER_LEFT.id -> cleanupConsumers(PeerLeft.ADAPTER.decode(data).peerId)
    }
}
