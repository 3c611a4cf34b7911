/*
 * Runs the media side of a meeting: one device, one send transport for local producers and one
 * receive transport for remote consumers, plus the participant updates those consumers drive.
 * init() must run first, because transport creation dereferences the device, and setupTransports()
 * must run before any share or consume call, since those need a live transport. Producers are kept
 * by type name and consumers by id, with consumersToParticipants and producerIdToConsumerIdMap
 * beside them. That state is touched from the main thread (pause and resume handlers), from the
 * single-thread "DyteHive" scope (producer and consumer event collectors, queued requests) and
 * from the default dispatcher (transport event collectors). Consumer 'close' events lead to
 * handleCloseConsumer, which updates the participant and drops the bookkeeping.
 */
package io.evbenor.core.media

import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerClosedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketConsumerResumedModel
import io.evbenor.core.socket.events.payloadmodel.inbound.WebSocketPeerMuteModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.socketservice.SocketService
import io.evbenor.core.socket.socketservice.SocketServiceUtils
import io.evbenor.media.hive.HiveConsumer
import io.evbenor.media.hive.HiveConsumerCreationTaskException
import io.evbenor.media.hive.HiveConsumerOptions
import io.evbenor.media.hive.HiveDevice
import io.evbenor.media.hive.HiveDeviceOptions
import io.evbenor.media.hive.HiveEmitData
import io.evbenor.media.hive.HiveProducer
import io.evbenor.media.hive.HiveProducerOptions
import io.evbenor.media.hive.HiveTransport
import io.evbenor.media.hive.HiveTransportOptions
import io.evbenor.media.hive.handlers.HiveCodecOptions
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.CommonRtpEncodingParameters
import io.evbenor.webrtc.IceServer
import io.evbenor.webrtc.MediaStreamTrack
import io.evbenor.webrtc.MediaStreamTrackKind
import io.evbenor.webrtc.SessionDescription
import io.evbenor.webrtc.SessionDescriptionType
import io.evbenor.webrtc.VideoStreamTrack
import io.evbenor.webrtc.muted
import io.evbenor.webrtc.readyState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import media.RenegotiateRequest
import media.Target
import media.edge.ConsumerCloseRequest
import media.edge.ConsumerToggleRequest
import media.edge.PeerLeaveRequest
import media.edge.PeerLeaveResponse
import media.edge.ProducerToggleRequest
import java.util.concurrent.ConcurrentHashMap

/**
 * logger, _controllerContainer and _socket have no initialiser here and are set by the init block
 * at the end of the class body.
 */
class DyteHive(controllerContainer: IControllerContainer, socket: SocketService) : IDyteHive {
    /**
     * Null until init() runs; both transport builders use it with !!, so they throw if init() was
     * skipped.
     */
    private var _device: HiveDevice? = null
    /**
     * Set only after a new transport has been created and connected; stopAllTransports closes it
     * and sets it back to null.
     */
    internal var _sendTransport: HiveTransport? = null
    /**
     * While this holds a connected transport, createWebRtcTransportRecv returns at once instead of
     * building another.
     */
    internal var _recvTransport: HiveTransport? = null
    /**
     * Keyed by consumer id. Entries are added by _initConsumer and removed only by
     * handleCloseConsumer. The map is read on the main thread and written from coroutines.
     */
    private val _consumers: MutableMap<String, HiveConsumer> = ConcurrentHashMap()
    /**
     * Keyed by ProducerType.toString(), so each type holds at most one producer; a new entry of
     * the same type replaces the old one in the map.
     */
    private val _producers: MutableMap<String, HiveProducer> = mutableMapOf()
    /**
     * Filled by _initConsumer with producer id to consumer id. closeConsumers removes entries, and
     * the map is cleared whenever a receive transport is built.
     */
    override val producerIdToConsumerIdMap: MutableMap<String, String> = mutableMapOf()
    /**
     * Set only when the consumer's peer is found in the joined list at consume time. participantOf
     * falls back to that list for consumers without an entry.
     */
    private val consumersToParticipants: MutableMap<String, DyteMeetingParticipant> =
        ConcurrentHashMap()
    internal var _socket: SocketService
    private var _controllerContainer: IControllerContainer
    /**
     * Created in init() only when microphone permission and the preset both allow it;
     * unmuteSelfAudio shares it when no mic producer exists.
     */
    private var localAudioTrack: AudioStreamTrack? = null
    /**
     * Created in init() only when camera permission and the preset both allow it; unmuteSelfVideo
     * shares it and sets it on self.
     */
    private var localVideoTrack: VideoStreamTrack? = null

    /**
     * All coroutines launched here run one at a time on one thread, in launch order. That order is
     * what keeps a server toggle request ahead of the local pause or resume queued after it.
     */
    private val coroutineScope = CoroutineScope(newSingleThreadContext(
        "DyteHive"
    ))

    /**
     * Only transport event collectors run here, started from handleTransport.
     */
    private val defScope = CoroutineScope(Dispatchers.Default)

    /**
     * Made with default arguments, so it has no replay: values emitted before a collector
     * subscribes never reach that collector.
     */
    val observer = MutableSharedFlow<HiveEmitData>()

    override fun getObserverFlow() = observer

    /**
     * Returns the live producer map as a read-only view, so later additions and removals show
     * through it.
     */
    fun getProducers(): Map<String, HiveProducer> = _producers

    override fun getConsumers(): Map<String, HiveConsumer> = _consumers

    /**
     * Either half is null when init() skipped that track for lack of permission or preset rights.
     */
    override fun getSelfTrack(): Pair<AudioStreamTrack?, VideoStreamTrack?> {
        return Pair<AudioStreamTrack?, VideoStreamTrack?>(localAudioTrack, localVideoTrack)
    }

    internal val logger: ILoggerController

    /**
     * The media utils get their logger and OS name before the device is built. The device is bound
     * to the single-thread scope. Then each local track is created only if permission and preset
     * both allow it.
     */
    override fun init() {
        val hiveLogger = HiveLogger(_controllerContainer.loggerController)
        _controllerContainer.platformUtilsProvider.mediaUtils.setLogger(
            _controllerContainer.loggerController
        )
        _controllerContainer.platformUtilsProvider.mediaUtils.setPlatform(
            _controllerContainer.platformUtilsProvider.platformUtils.getOsName()
        )
        _device = HiveDevice(HiveDeviceOptions(), coroutineScope, hiveLogger)

        if (_controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA) && _controllerContainer.presetController.canPublishVideo()) {
            logger.traceLog("DyteMobileClient | DyteHive init creating video track")
            localVideoTrack = _controllerContainer.platformUtilsProvider.mediaUtils.getVideoTrack()
            // For video, both the track and the enabled flag are set on self. For audio below,
            // only the enabled flag is set.
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.selfController.self._videoEnabled = true
        } else {
            logger.traceLog("DyteMobileClient | DyteHive init no camera")
        }
        if (_controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE) && _controllerContainer.presetController.canPublishAudio()) {
            logger.traceLog("DyteMobileClient | DyteHive init creating audio track")
            localAudioTrack = _controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
            _controllerContainer.selfController.self._audioEnabled = true
        } else {
            logger.traceLog("DyteMobileClient | DyteHive init no microphone")
        }
    }

    /**
     * The match ignores case, so "Offer" and "OFFER" both give Offer. Any other text gives null.
     */
    internal fun stringToSessionDescriptionType(string: String): SessionDescriptionType?
    {
        return when (string.lowercase()) {
            "offer" -> SessionDescriptionType.Offer
            "answer" -> SessionDescriptionType.Answer
            "pranswer" -> SessionDescriptionType.Pranswer
            "rollback" -> SessionDescriptionType.Rollback
            else -> {
                null
            }
        }
    }

    override suspend fun setupTransports(iceServers: List<IceServerData>?) {
        logger.traceLog("HiveDebug: Inside setup transports")
        // A caller-supplied list is used as is. Otherwise the list comes from the API client, and
        // requireNotNull throws IllegalArgumentException if the response carries no list.
        val listOfIceServers = iceServers?: requireNotNull(_controllerContainer.apiClient.getICEServers().iceServers)
        // The send transport is built before the receive one; each builder returns early if its
        // transport is already connected.
        createWebRtcTransportProd(null, listOfIceServers)
        createWebRtcTransportRecv(null, listOfIceServers)
    }

    override suspend fun stopAllTransports() {
        logger.traceLog("HiveUtils: Closing all the transports")
        // Closing comes before nulling, so a later setupTransports sees no transport and builds
        // fresh ones.
        _sendTransport?.close()
        _recvTransport?.close()
        _sendTransport = null
        _recvTransport = null
    }

    /**
     * The offer from the server is set as the remote description and the resulting local answer is
     * sent back as a RENEGOTIATE_SESSION_DESCRIPTION message targeted at SUBSCRIBER. The transport
     * id must be set or !! throws. The send is not awaited for a reply, and the answer is returned
     * to the caller.
     */
    internal suspend fun negotiate(transport: HiveTransport, offer: SessionDescription): SessionDescription {
        logger.traceLog("HiveUtils: Initiating negotiation with offer = ${offer.sdp}")
        logger.traceLog("Setting remote offer on transport ${transport.serverId}")
        val answer = transport.setRemoteOffer(offer)
        val reneg = RenegotiateRequest(
            transportId = transport.id!!,
            sessionDescription = media.SessionDescription(
                `type` = answer.type.toString().lowercase(),
                target = Target.SUBSCRIBER,
                sdp = answer.sdp,
            )
        )
        logger.traceLog("HiveUtils: Sending renegotiate request")
        _socket.send(
            SocketServiceUtils.MediaEvent.RENEGOTIATE_SESSION_DESCRIPTION.id,
            data = RenegotiateRequest.ADAPTER.encode(reneg)
        )
        logger.traceLog("HiveUtils: Renegotiation done for ${transport.serverId}")
        return answer
    }

    private suspend fun handleTransport(transport: HiveTransport, consuming: Boolean) {
        logger.traceLog("HiveDebug: Handling transport")
        // The collector is launched on defScope and not awaited, so this returns at once and the
        // collector runs until the transport's observer flow ends.
        transport.observer.onEach {handleTransportEvent(it, transport, consuming)}.launchIn(defScope)
    }

    override suspend fun createWebRtcTransportRecv(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>) {
        logger.traceLog("HiveDebug: creating transport for receiving")
        // A transport that exists but is not connected is replaced; it is not closed here.
        if (this._recvTransport != null && this._recvTransport!!.connected) {
            return
        }
        val iceServersList: MutableList<IceServer> = mutableListOf()
        // Servers with a null or blank username are dropped. For the rest, credential is read with
        // !!, so a server with a username and no credential throws. Each server becomes one
        // IceServer with a single url.
        iceServers.filter {!it.username.isNullOrBlank()}.forEach {
            iceServersList.add(
                IceServer(
                    urls = listOf(it.url),
                    username = it.username!!,
                    credential = it.credential!!,
                )
            )
        }
        logger.traceLog("HiveDebug: ice servers data ready for creating transport")
        val transport = _device!!.createRecvTransport(
            HiveTransportOptions(
                iceServers = iceServersList
            )
        )
        logger.traceLog("HiveDebug: created transport for recv $transport")
        // The order is init, then starting the event collector, then connect, so the collector is
        // launched before connecting begins.
        transport.init()
        handleTransport(transport, true)
        transport.connect()
        logger.traceLog("HiveDebug: receive transport created: $transport")
        // The field is assigned only after connect returns, so during connect it still holds the
        // previous transport.
        _recvTransport = transport
        // Consumer ids from an earlier receive transport no longer apply, so the
        // producer-to-consumer map is emptied.
        producerIdToConsumerIdMap.clear()
        logger.traceLog("HiveDebug: Recv Transport ID = ${_recvTransport?.id}")
    }

    override suspend fun createWebRtcTransportProd(model: WebRtcCreateTransportModel?, iceServers: List<IceServerData>) {
        logger.traceLog("HiveDebug: creating transport for producing")
        // As for the receive side: a connected send transport is kept, any other one is replaced.
        if (this._sendTransport != null && this._sendTransport!!.connected) {
            return
        }
        val iceServersList: MutableList<IceServer> = mutableListOf()
        iceServers.filter {!it.username.isNullOrBlank()}.forEach {
            iceServersList.add(
                IceServer(
                    urls = listOf(it.url),
                    username = it.username!!,
                    credential = it.credential!!,
                )
            )
        }
        logger.traceLog("HiveDebug: ice servers data ready for creating transport")
        val transport = _device!!.createSendTransport(
            HiveTransportOptions(
                iceServers = iceServersList
            )
        )
        logger.traceLog("HiveDebug: created transport for send $transport")
        transport.init()
        handleTransport(transport, false)
        transport.connect()
        logger.traceLog("HiveDebug: send transport created: $transport")
        // Unlike the receive side, no map is reset here; producers keep their entries in
        // _producers.
        _sendTransport = transport
    }

    /**
     * Runs on the main thread. The server request and the local pause are launched on the
     * single-thread scope in that order. A video consumer with no participant gets no participant
     * callback.
     */
    override fun handlePauseConsumer(id: String) {
        _controllerContainer.platformUtilsProvider.platformUtils.runOnMainThread {
            // Marks the pause as handled. If it stays false, the "no consumer found" error is
            // logged. That happens for an unknown id, for a video consumer without a participant,
            // or for a screen share whose peer is missing from the screenshares list.
            var closed = false
            val consumer = this._consumers[id]
            if (consumer != null) {
                val peer = participantOf(consumer)
                // Audio versus video is decided by the track's runtime type, not by the consumer's
                // kind.
                val isAudioTrack = consumer.track is AudioStreamTrack
                try {
                    coroutineScope.launch {
                        pauseConsumerRequest(
                            this@DyteHive,
                            ConsumerToggleRequest(id, true)
                        )
                    }
                } catch (e: Error) {
                    logger.traceLog("HiveUtils: Error on pausing consumer $e")
                }
                coroutineScope.launch{pauseConsumer(consumer)}

                if (isAudioTrack) {
                    closed = true
                } else if (peer != null) {
                    // Only an appData "screenShare" value of exactly true takes the screen share
                    // path; a missing key or any other value is treated as camera video.
                    if (consumer.appData?.get("screenShare") == true) {
                        val screenShareParticipant = _controllerContainer.participantController.getMeetingRoomParticipants()
                            .screenshares
                            .find { it.id == peer.id }
                        if (screenShareParticipant != null) {
                            _controllerContainer.participantController.onPeerScreenSharedEnded(screenShareParticipant)
                            closed = true
                        }
                    } else {
                        _controllerContainer.participantController.onParticipantVideoMuted(peer)
                        closed = true
                    }
                }
            }
            if (!closed) {
                _controllerContainer
                    .loggerController
                    .traceError("no consumer found for $id")
            }
        }
    }

    override fun handleResumeConsumer(id: String) {
        _controllerContainer.platformUtilsProvider.platformUtils.runOnMainThread {
            // Set for any consumer found, whatever its kind or participant. An audio consumer is
            // resumed without any participant callback.
            var resumed = false
            val consumer = this._consumers[id]
            if (consumer != null) {
                val peer = participantOf(consumer)
                val isVideoTrack = consumer.track is VideoStreamTrack
                try {
                    // As in handlePauseConsumer, the server request is queued before the local
                    // resume on the single-thread scope, so they run in that order.
                    coroutineScope.launch {
                        resumeConsumerRequest(
                            this@DyteHive,
                            ConsumerToggleRequest(id, false)
                        )
                    }
                } catch (e: Error) {
                    logger.traceLog("HiveUtils: Error on pausing consumer $e")
                }
                coroutineScope.launch{resumeConsumer(consumer)}

                if (isVideoTrack && peer != null) {
                    if (consumer.appData?.get("screenShare") == true) {
                        val screenShareParticipant = _controllerContainer.participantController.getMeetingRoomParticipants()
                            .screenshares
                            .find { it.id == peer.id }
                        if (screenShareParticipant != null) {
                            // The track is cast to VideoStreamTrack, which is safe here because
                            // isVideoTrack already checked its type.
                            _controllerContainer.participantController.onPeerScreenShareStarted(screenShareParticipant, consumer.track as VideoStreamTrack)
                        }
                    } else {
                        _controllerContainer.participantController.onParticipantVideoUnmuted(peer, consumer.track as VideoStreamTrack)
                    }
                }
                resumed = true
            }
            if (!resumed) {
                _controllerContainer
                    .loggerController
                    .traceError("no consumer found for $id")
            }
        }
    }

    /**
     * Suspends while the producer's observer flow is collected with the collector that
     * handleProducerEvent builds, so callers launch it instead of awaiting it.
     */
    internal suspend fun handleProducer(producerType: ProducerType, producer: HiveProducer, onDisconnect: () -> Unit) {
        producer.observer.collect(handleProducerEvent(producer = producer, producerType = producerType, onDisconnect = onDisconnect))
    }

    suspend fun createProducer(
        producerType: ProducerType,
        producerOptions: HiveProducerOptions,
        onDisconnect: () -> Unit,
    ) {
        logger.traceLog("HiveDebug: creating producer")
        // With no send transport, or a closed one, nothing is produced and only the closed state
        // is logged.
        if (_sendTransport != null && !_sendTransport!!.closed) {
            logger.traceLog("HiveDebug: create producer: transport is send and open")
            val producer = this._sendTransport!!.produce(producerOptions)
            logger.traceLog("HiveDebug: producer formed")
            // The event collector runs on the single-thread scope, while the producer is stored at
            // once under its type name.
            coroutineScope.launch {
                handleProducer(producerType, producer, onDisconnect)
            }
            logger.traceLog("HiveDebug: handled producer")
            this._producers[producerType.toString()] = producer
            logger.traceLog("HiveDebug: create producer, all done!")
        } else {
            logger.traceLog("HiveDebug: send transport closed = ${_sendTransport?.closed}")
        }
    }

    /**
     * Pauses locally only; unlike pauseCam and pauseMic, no TOGGLE_PRODUCER message is sent.
     */
    override suspend fun pauseProducer(type: String) {
        val producer = _producers[type]
        if (producer == null) {
            logger.traceLog("HiveUtils: Producer type = $type not found")
            return
        }
        producer.pause()
        logger.traceLog("HiveUtils: $type producer id = ${producer.id} paused")
    }

    /**
     * Resumes locally only; no toggle message goes to the server.
     */
    override suspend fun resumeProducer(type: String) {
        val producer = _producers[type]
        if (producer == null) {
            logger.traceLog("HiveUtils: Producer type = $type not found")
            return
        }
        producer.resume()
        logger.traceLog("HiveUtils: $type producer id = ${producer.id} resumed")
    }

    /**
     * A null stopTracks is treated as false. The entry is dropped at once, so a later share makes a
     * new producer. The actual removal is launched on the single-thread scope, so it completes
     * after this returns.
     */
    override fun removeProducer(type: String, stopTracks: Boolean?) {
        val producer = _producers.remove(type)
        if (producer == null) {
            logger.traceLog("HiveUtils: Producer type = $type not found")
            return
        }
        if (stopTracks == true) {
            producer.track.stop()
        }
        coroutineScope.launch { removeProducerAsync(producer) }
    }

    override suspend fun stopAllProducers() {
        logger.traceLog("HiveUtils: Stopping all available producers")
        // Each producer is closed with a null reason, but the entries stay in _producers. shareCam
        // and shareMic check closed and replace such entries.
        _producers.entries.forEach{
            logger.traceLog("HiveUtils: Closing producer type = ${it.key}")
            it.value.close(null)
        }
    }

    /**
     * Each given track gets a fresh producer. For example, with a video track: removeProducer
     * drops the CAM entry at once, so shareCam finds no CAM key and creates a new producer, while
     * the old one is removed asynchronously.
     */
    override suspend fun resetVideoProducers(videoTrack: MediaStreamTrack?, screenShareTrack: MediaStreamTrack?) {
        if (videoTrack != null) {
            removeProducer(type = ProducerType.CAM.toString(), stopTracks = false)
            shareCam(videoTrack)
        }
        if (screenShareTrack != null) {
            removeProducer(type = ProducerType.SCREENSHARE_VIDEO.toString(), stopTracks = false)
            // A null audio track makes shareScreen create only the video producer.
            shareScreen(screenShareTrack, null)
        }
    }

    /**
     * Pauses the camera producer locally, then sends TOGGLE_PRODUCER with paused set to true.
     * Unlike pauseMic, it does not first check whether the producer is already paused.
     */
    override suspend fun pauseCam() {
        val camProducer = getProducers()[ProducerType.CAM.toString()]
        if (camProducer == null) {
            logger.traceLog("HiveUtils: PauseMic: could not find cam producer")
            return
        }
        camProducer.pause()
        _socket.send(
            SocketServiceUtils.MediaEvent.TOGGLE_PRODUCER.id,
            ProducerToggleRequest.ADAPTER.encode(ProducerToggleRequest(camProducer.id, true))
        )
    }

    /**
     * Resumes locally, then sends TOGGLE_PRODUCER with paused set to false. shareCam calls this
     * after replacing the track on an open producer.
     */
    override suspend fun resumeCam() {
        val camProducer = getProducers()[ProducerType.CAM.toString()]
        if (camProducer == null) {
            logger.traceLog("HiveUtils: PauseMic: could not find cam producer")
            return
        }
        camProducer.resume()
        _socket.send(
            SocketServiceUtils.MediaEvent.TOGGLE_PRODUCER.id,
            ProducerToggleRequest.ADAPTER.encode(ProducerToggleRequest(camProducer.id, false))
        )
    }

    override suspend fun pauseMic() {
        val micProducer = getProducers()[ProducerType.MIC.toString()]
        if (micProducer == null) {
            logger.traceLog("HiveUtils: PauseMic: could not find mic producer")
            return
        }
        // Returning here means an already paused mic sends no second toggle message.
        if (micProducer.paused) {
            logger.traceLog("HiveUtils: PauseMic: mic producer already paused")
            return
        }
        micProducer.pause()
        _socket.send(
            SocketServiceUtils.MediaEvent.TOGGLE_PRODUCER.id,
            ProducerToggleRequest.ADAPTER.encode(ProducerToggleRequest(micProducer.id, true))
        )
    }

    override suspend fun resumeMic() {
        val micProducer = getProducers()[ProducerType.MIC.toString()]
        if (micProducer == null) {
            logger.traceLog("HiveUtils: PauseMic: could not find mic producer")
            return
        }
        // Only a paused mic is resumed and reported, so repeated calls send one toggle message.
        if (!micProducer.paused) {
            logger.traceLog("HiveUtils: PauseMic: mic producer already resumed")
            return
        }
        micProducer.resume()
        _socket.send(
            SocketServiceUtils.MediaEvent.TOGGLE_PRODUCER.id,
            ProducerToggleRequest.ADAPTER.encode(ProducerToggleRequest(micProducer.id, false))
        )
    }

    override fun disableCam() {
        // A null stopTracks leaves the track running; only the producer is removed.
        removeProducer(ProducerType.CAM.toString(), null)
    }

    override fun disableMic() {
        removeProducer(ProducerType.MIC.toString(), null)
    }

    override fun disableScreenShare() {
        logger.traceLog("HiveUtils: Screen sharing stopped")
        removeProducer(ProducerType.SCREENSHARE_VIDEO.toString(), null)
        // Both screen share types are removed. A missing audio producer is only logged, so
        // video-only shares are handled.
        removeProducer(ProducerType.SCREENSHARE_AUDIO.toString(), null)
    }

    /**
     * Swaps the track on the existing producer locally; no socket message is sent.
     */
    override suspend fun replaceTrack(type: String, track: MediaStreamTrack) {
        val producer = _producers[type]
        if (producer == null) {
            logger.traceLog("HiveUtils: Producer type = $type not found")
            return
        }
        producer.replaceTrack(track)
        logger.traceLog("HiveUtils: Track replaced with id = ${track.id} on producer $type")
    }

    override suspend fun produceMedia() {
        TODO("Not yet implemented")
    }

    /**
     * Only the consumer's "close" event is acted on; other event names are ignored. The collector
     * runs on the single-thread scope.
     */
    private fun handleConsumer(consumer: HiveConsumer) {
        consumer.observer.onEach {
            when (it.eventName) {
                "close" -> handleCloseConsumer(consumer.id)
            }
        }.launchIn(coroutineScope)
    }

    /**
     * A second close event for the same id is a no-op, because the first one removed the consumer.
     * A consumer with no participant is removed without participant callbacks.
     */
    fun handleCloseConsumer(consumerId: String) {
        val consumer = _consumers[consumerId]
        if (consumer == null) return
        val participant = participantOf(consumer)
        if (participant == null) {
            logger.traceLog("HiveUtils: no participant for consumer $consumerId")
        } else if (consumer.appData?.get("screenShare") == true) {
            val screenShareParticipant = _controllerContainer.participantController.getMeetingRoomParticipants().screenshares
                .find { it.id == participant.id }
            if (screenShareParticipant != null) {
                // The participant's screen share track is cleared before the ended callback runs.
                screenShareParticipant._screenShareTrack = null
                _controllerContainer.participantController.onPeerScreenSharedEnded(screenShareParticipant)
            }
        } else {
            // Camera consumers report video muted. Any other kind reports audio muted through a
            // WebSocketPeerMuteModel built from the participant id.
            if (consumer.kind == MediaStreamTrackKind.Video) {
                _controllerContainer.participantController.onParticipantVideoMuted(participant)
            } else {
                _controllerContainer.participantController.onPeerAudioMuted(
                    WebSocketPeerMuteModel(participant.id)
                )
            }
        }
        // Both maps are cleared only after the callbacks, so participantOf can still use the
        // mapping while they run.
        _consumers.remove(consumer.id)
        consumersToParticipants.remove(consumerId)
    }

    /**
     * The participant mapped when the consumer was made, else its peer in the joined list: a
     * consumer made on retry, or before its peer joined, has no mapping.
     */
    private fun participantOf(consumer: HiveConsumer): DyteMeetingParticipant? =
        consumersToParticipants[consumer.id] ?: _controllerContainer.participantController.getMeetingRoomParticipants()
            .joined
            .find { it.id == consumer.peerId }

    /**
     * A null consumer is ignored. Otherwise the close collector is started, the consumer is stored
     * by id and its producer id is mapped to it; a later consumer for the same producer overwrites
     * that mapping.
     */
    private fun _initConsumer(consumer: HiveConsumer?) {
        if (consumer == null) return
        handleConsumer(consumer)
        _consumers[consumer.id] = consumer
        producerIdToConsumerIdMap[consumer.producerId] = consumer.id
    }

    /**
     * Throws Error when the receive transport is missing or closed. Tasks are awaited one after
     * another, and each failure of type HiveConsumerCreationTaskException is kept for one retry
     * pass. Any other exception stops the loop and propagates.
     */
    override suspend fun consumePeer(producingPeerId: String) {
        if (_recvTransport == null || _recvTransport!!.closed) {
            throw Error("Receiving transport not connected")
        }
        val consumerTasks = _recvTransport!!.consumePeer(producingPeerId, emptyMap())
        val consumerExceptions: MutableList<HiveConsumerCreationTaskException> = mutableListOf()
        consumerTasks.forEach {
            try {
                val consumer=it.await()
                // Update participant
                val peer = _controllerContainer.participantController.getMeetingRoomParticipants()
                    .joined
                    .find {participant->
                        participant.id == consumer.peerId
                    }
                if (peer != null) {
                    logger.traceLog("HiveDebug: Updating participant")
                    // Kind is read from the consumer's track. Screen share video only triggers the
                    // screen share callback; camera video and audio set the peer's flags from
                    // consumer.paused.
                    if (consumer.track.kind == MediaStreamTrackKind.Video) {
                        if (consumer.appData?.get("screenShare") == true) {
                            val screenShareParticipant = _controllerContainer.participantController.getMeetingRoomParticipants()
                                .screenshares
                                .find { participant-> participant.id == peer.id }
                            if (screenShareParticipant != null) {
                                _controllerContainer.participantController.onPeerScreenShareStarted(screenShareParticipant, consumer.track as VideoStreamTrack)
                            }
                        } else {
                            logger.traceLog("HiveDebug: setting video info")
                            // For example, a consumer created paused gives _videoEnabled false and
                            // the video muted callback.
                            peer._videoEnabled = !consumer.paused
                            peer._videoTrack = consumer.track as VideoStreamTrack
                            if (peer._videoEnabled) {
                                _controllerContainer.participantController.onPeerVideoUnmuted(WebSocketConsumerResumedModel(peer.id))
                            } else {
                                _controllerContainer.participantController.onPeerVideoMuted(WebSocketConsumerClosedModel(peer.id))
                            }
                            logger.traceLog("HiveDebug: video info set")
                        }
                    } else {
                        logger.traceLog("HiveDebug: setting audio info")
                        val track = consumer.track;
                        logger.traceLog("AudioConsumer: ${track.enabled} ${track.muted} ${track.readyState}");
                        logger.traceLog("AudioConsumer: ${consumer.paused}");
                        peer._audioEnabled = !consumer.paused
                        logger.traceLog("AudioConsumer: ${peer._audioEnabled}");
                        if (peer._audioEnabled) {
                            _controllerContainer.participantController.onPeerAudioUnmuted(WebSocketPeerMuteModel(peer.id))
                        } else {
                            _controllerContainer.participantController.onPeerAudioMuted(WebSocketPeerMuteModel(peer.id))
                        }
                    }
                    // OnPeerUpdate fires for every consumer whose peer was found, including screen
                    // share consumers.
                    _controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnPeerUpdate(
                            peer
                        )
                    )
                    consumersToParticipants[consumer.id] = peer
                }
                // Registration happens whether or not a peer was found, so consumers from peers
                // not yet joined are still tracked.
                _initConsumer(consumer);
            } catch (e: HiveConsumerCreationTaskException) {
                consumerExceptions.add(e)
            }
        }
        // Consumers created on retry are registered without updating any participant and without
        // an entry in consumersToParticipants. Pause, resume and close handlers look their peer up.
        _recvTransport!!.retryFailedConsumerCreationTasks(consumerExceptions).forEach {
            try {
                _initConsumer(it.await())
            } catch (e: HiveConsumerCreationTaskException) {
                logger.traceLog("HiveUtils: Consumer creation failed second time")
            }
        }
    }

    /**
     * Returns silently when there is no open receive transport. Unlike consumePeer, the paused
     * state and the screen share flag are read from the options passed in, not from the created
     * consumer.
     */
    override suspend fun handleNewConsumer(hiveConsumerOptions: HiveConsumerOptions) {
        logger.traceLog("HiveDebug: inside handle new consumer")
        if (_recvTransport == null || _recvTransport!!.closed) {
            return
        }
        logger.traceLog("HiveDebug: recv transport is not null")
        try {
            logger.traceLog("HiveDebug: consuming")
            val consumerTask = _recvTransport!!.consume(hiveConsumerOptions)
            logger.traceLog("HiveDebug: active=${consumerTask.isActive} cancelled=${consumerTask.isCancelled} completed=${consumerTask.isCompleted}")
            val consumer = consumerTask.await()
            logger.traceLog("HiveDebug: here")

            // Update participant
            val peer = _controllerContainer.participantController.getMeetingRoomParticipants()
            .joined
            .find { participant ->
            participant.id == consumer.peerId
            }
            if (peer != null) {
                logger.traceLog("HiveDebug: Updating participant")
                if (consumer.track.kind == MediaStreamTrackKind.Video) {
                    if (hiveConsumerOptions.appData?.get("screenShare") == true) {
                        val screenShareParticipant = _controllerContainer.participantController.getMeetingRoomParticipants()
                            .screenshares
                            .find { participant-> participant.id == peer.id }
                        if (screenShareParticipant != null) {
                            _controllerContainer.participantController.onPeerScreenShareStarted(screenShareParticipant, consumer.track as VideoStreamTrack)
                        }
                    } else {
                        logger.traceLog("HiveDebug: setting video info")
                        // Null paused counts as not paused. For example, paused null or false
                        // gives true, and paused true gives false.
                        peer._videoEnabled = hiveConsumerOptions.paused?.not() ?: true
                        peer._videoTrack = consumer.track as VideoStreamTrack
                        if (peer._videoEnabled) {
                            _controllerContainer.participantController.onPeerVideoUnmuted(WebSocketConsumerResumedModel(peer.id))
                        } else {
                            _controllerContainer.participantController.onPeerVideoMuted(WebSocketConsumerClosedModel(peer.id))
                        }
                        logger.traceLog("HiveDebug: video info set")
                    }

                } else {
                    logger.traceLog("HiveDebug: setting audio info")
                    val track = consumer.track;
                    logger.traceLog("AudioConsumer: ${track.enabled} ${track.muted} ${track.readyState}");
                    logger.traceLog("AudioConsumer: ${hiveConsumerOptions.paused}");
                    // Same rule as video: paused null or false enables audio, and paused true
                    // disables it.
                    peer._audioEnabled = hiveConsumerOptions.paused?.not() ?: true
                    logger.traceLog("AudioConsumer: ${peer._audioEnabled}");
                    if (peer._audioEnabled) {
                        _controllerContainer.participantController.onPeerAudioUnmuted(WebSocketPeerMuteModel(peer.id))
                    } else {
                        _controllerContainer.participantController.onPeerAudioMuted(WebSocketPeerMuteModel(peer.id))
                    }
                }
                _controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnPeerUpdate(
                        peer
                    )
                )
                consumersToParticipants[consumer.id] = peer
            }
            _initConsumer(consumer)
        } catch (e: HiveConsumerCreationTaskException) {
            // The failed task is retried once. A consumer made by the retry is registered without
            // any participant update or consumersToParticipants entry.
            val consumerTask = _recvTransport!!.retryFailedConsumerCreationTasks(
                listOf(e)
            )
            val task = consumerTask.first()
            try {
                _initConsumer(task.await())
            } catch (e: HiveConsumerCreationTaskException) {
                logger.traceLog("HiveUtils: Failed to complete consumer creation task again")
            }
        }
    }

    override suspend fun closeConsumer(consumerId: String, force: Boolean?) {
        // A single id goes through the batch path with the same force rule.
        closeConsumers(listOf(consumerId), force)
    }

    override suspend fun closeConsumers(consumerIds: List<String>, force: Boolean?) {
        // Unknown ids are logged and dropped, so the server request and the local close cover only
        // consumers held here.
        val availableConsumerIds =
            consumerIds.filter {
                val consumer = _consumers[it]
                if (consumer == null) {
                    logger.traceLog("HiveUtils: Consumer Id = $it not found")
                }
                consumer != null
            }
        var closeProvidedConsumers = true
        try {
            val req = ConsumerCloseRequest(availableConsumerIds)
            // The close request is launched on the receive transport's limitedScope and not
            // awaited. The catch below only sees an Error thrown while launching, and then force
            // decides whether to close locally; a null force counts as false.
            _recvTransport!!.limitedScope.launch {
                _socket.send(
                    SocketServiceUtils.MediaEvent.CLOSE_CONSUMER.id,
                    ConsumerCloseRequest.ADAPTER.encode(req)
                )
            }
        } catch (e: Error) {
            logger.traceLog("HiveUtils: Error on Closing Consumer: $e")
            closeProvidedConsumers = force?: false
        }
        if (closeProvidedConsumers) {
            // Consumers are only closed here. They leave _consumers when their "close" event
            // reaches handleCloseConsumer, while the producer mapping is removed right away.
            availableConsumerIds.forEach {
                val consumer = this.getConsumers()[it]
                val pId =  consumer?.producerId
                if (pId != null) producerIdToConsumerIdMap.remove(pId)
                consumer?.close("Manually closed")
            }
        }
    }

    /**
     * A null peerId selects every consumer; otherwise only that peer's consumers are selected. The
     * close is always forced.
     */
    override suspend fun cleanupConsumers(peerId: String?) {
        var consumerIdsToClose: MutableList<String> = mutableListOf()
        getConsumers().values.forEach{ consumer ->
            if (peerId != null) {
                if (consumer.peerId == peerId) {
                    consumerIdsToClose.add(consumer.id)
                }
            } else {
                consumerIdsToClose.add(consumer.id)
            }
        }
        closeConsumers(consumerIdsToClose, true)
    }

    /**
     * A null track does nothing. An open CAM producer gets the new track and is resumed, which
     * also sends the unpause toggle. A closed one is dropped and replaced by a new producer.
     */
    override suspend fun shareCam(videoTrack: MediaStreamTrack?) {
        if (videoTrack == null) return
        if (this.getProducers().containsKey(ProducerType.CAM.toString())) {
            val camProducer = this.getProducers().get(ProducerType.CAM.toString())!!
            if (!camProducer.closed) {
                camProducer.replaceTrack(videoTrack)
                resumeCam()
                return
            }
            removeProducer(ProducerType.CAM.toString(), null)
        }
        val simulcastEnabled: Boolean = false
        val videoEncodings: MutableList<CommonRtpEncodingParameters>

       if (simulcastEnabled) {
           videoEncodings = mutableListOf()
       } else {
           videoEncodings = mutableListOf()
           // One active encoding at full resolution, since a scale factor of 1.0 means no
           // downscaling.
           videoEncodings.add(CommonRtpEncodingParameters().apply {
               active = true
               scaleResolutionDownBy = 1.0
           })
       }

        val videoCodecOptions =  HiveCodecOptions("VP8", null)

        // The producer calls this callback from non-suspending code, so runBlocking blocks the
        // calling thread until shareCamDisconnect finishes.
        var cameraOnDisconnect: () -> Unit = {
            runBlocking {
                shareCamDisconnect()
            }
        }
        // getVideoStream() must return a stream or !! throws. appData marks this producer as not a
        // screen share.
        val videoProducerOptions = HiveProducerOptions(videoTrack, this._controllerContainer.platformUtilsProvider.mediaUtils.getVideoStream()!!,
            videoEncodings, videoCodecOptions, false, null, null, mapOf("screenShare" to false))
        this.createProducer(ProducerType.CAM, videoProducerOptions, cameraOnDisconnect)

        _controllerContainer.selfController.self._videoEnabled = true
        // The safe cast leaves self's track null when the given track is not a VideoStreamTrack.
        _controllerContainer.selfController.self._videoTrack = videoTrack as? VideoStreamTrack
        _controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
    }

    /**
     * A null video track does nothing. No existing producer is checked, so each call creates new
     * producers, and the map entries for the screen share types are replaced.
     */
    override suspend fun shareScreen(videoTrack: MediaStreamTrack?, audioTrack: MediaStreamTrack?) {
        if (videoTrack == null) return

        // Video
        val screenShareVideoCodecOptions =  HiveCodecOptions("VP8", null)
        var videoOnDisconnect = {
            runBlocking {
                shareScreenVideoDisconnect()
            }
        }
        val videoProducerOptions = HiveProducerOptions(videoTrack, this._controllerContainer.platformUtilsProvider.mediaUtils.getVideoStream()!!, null, screenShareVideoCodecOptions,
            false, null, null, mapOf("screenShare" to true))
        this.createProducer(ProducerType.SCREENSHARE_VIDEO, videoProducerOptions, videoOnDisconnect)

        // Without an audio track, only the video producer is created.
        if (audioTrack == null) return
        // Audio
        var audioOnDisconnect = {
            shareScreenAudioDisconnect()
        }
        val audioCodecOptions = HiveCodecOptions(codecName = "opus", null)
        val audioConfig = CommonRtpEncodingParameters().apply {
            // Gives screen share audio a higher bitrate priority on its single encoding.
            bitratePriority = 4.0
        }
        val audioProdOptions = HiveProducerOptions(audioTrack, this._controllerContainer.platformUtilsProvider.mediaUtils.getAudioStream()!!,
            listOf(audioConfig), audioCodecOptions, false, null, null, mapOf("screenShare" to true)
        )
        this.createProducer(ProducerType.SCREENSHARE_AUDIO, audioProdOptions, audioOnDisconnect)
    }

    /**
     * Follows the same flow as shareCam: an open MIC producer gets the new track and is resumed,
     * and a closed one is removed without stopping tracks and then recreated.
     */
    override suspend fun shareMic(audioTrack: MediaStreamTrack?) {
        logger.traceLog("HiveDebug: Inside share mic")
        if (audioTrack == null) return
        if (this.getProducers().containsKey(ProducerType.MIC.toString())) {
            logger.traceLog("HiveDebug: Mic producer already exists")
            val micProducer = this.getProducers().get(ProducerType.MIC.toString())!!
            if (!micProducer.closed) {
                micProducer.replaceTrack(audioTrack)
                resumeMic()
                return
            }
            removeProducer(ProducerType.MIC.toString(), false)
        }
        logger.traceLog("HiveDebug: Mic producer doesn't exist, creating producer")
        val audioCodecOptions = HiveCodecOptions(codecName = "opus", null)
        // getAudioStream() must return a stream or !! throws. No encodings or appData are given
        // for the mic producer.
        val audioProdOptions = HiveProducerOptions(audioTrack, this._controllerContainer.platformUtilsProvider.mediaUtils.getAudioStream()!!, null, audioCodecOptions, false, null, null, null)
        val audioOnDisconnect = {
            runBlocking {
                shareMicDisconnect()
            }
        }
        this.createProducer(ProducerType.MIC, audioProdOptions, audioOnDisconnect);
        logger.traceLog("HiveDebug: successfully created mic producer")
    }

    /**
     * Returns false only when an Error is thrown. A missing mic producer just logs in pauseMic, so
     * self audio is still marked disabled and true is returned.
     */
    override suspend fun muteSelfAudio() : Boolean {
        try {
            pauseMic()
        } catch (e: Error) { return false }
        try {
            _controllerContainer.selfController.self._audioEnabled = false
            _controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
        } catch (e: Error) {
            return false
        }
        return true
    }

    override suspend fun unmuteSelfAudio() : Boolean {
        logger.traceLog("FixBroken: In unmute self mic")
        try {
            if (!_producers.containsKey(ProducerType.MIC.toString())) {
                // With no mic producer, sharing is queued on the single-thread scope and not
                // awaited, and self audio is marked enabled right away. If localAudioTrack is
                // null, shareMic returns without creating a producer.
                coroutineScope.launch {
                    shareMic(localAudioTrack)
                }
            } else {
                resumeMic()
            }
        } catch (e: Error) { return false }
        try {
            _controllerContainer.selfController.self._audioEnabled = true
            _controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfAudioUpdate)
        } catch (e: Error) {
            return false
        }
        return true
    }

    /**
     * As with muteSelfAudio: a missing cam producer still leads to self video being marked
     * disabled and a true result.
     */
    override suspend fun muteSelfVideo() : Boolean {
        try {
            pauseCam()
        } catch (e: Error) { return false }
        try {
            _controllerContainer.selfController.self._videoEnabled = false
            _controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
        } catch (e: Error) {
            return false
        }
        return true
    }

    override suspend fun unmuteSelfVideo() : Boolean {
        logger.traceLog("FixBroken: In unmute self vid")
        try {
            if (!_producers.containsKey(ProducerType.CAM.toString())) {
                // The camera share is queued and not awaited, and self video is enabled with
                // localVideoTrack right away; a null localVideoTrack makes shareCam return without
                // a producer.
                coroutineScope.launch {
                    shareCam(localVideoTrack)
                }
            } else {
                resumeCam()
            }
        } catch (e: Error) {
            return false
        }
        try {
            _controllerContainer.selfController.self._videoEnabled = true
            _controllerContainer.selfController.self._videoTrack = localVideoTrack
            _controllerContainer.eventController.triggerEvent(DyteEventType.OnSelfVideoUpdate)
        } catch (e: Error) {
            return false
        }
        return true
    }

    override suspend fun leaveCall() {
        // Transports are closed before the leave request is sent, so media stops even if the
        // request fails.
        stopAllTransports();
        val req = PeerLeaveRequest(false)
        val resp: ByteArray?

        try {
            // Waits for the server's reply. A null reply fails on !!, and only Error is caught
            // below. A decoded response with closed false is only logged.
            resp = _socket.requestResponse(
                SocketServiceUtils.MediaEvent.LEAVE_ROOM.id,
                PeerLeaveRequest.ADAPTER.encode(req)
            )
            if (!PeerLeaveResponse.ADAPTER.decode(resp!!).closed) {
                logger.traceLog("HiveUtils: Weird state on peer closed, should not happen");
            }
        } catch (e: Error) {
            logger.traceLog("HiveUtils: Error on sending leave room request: $e")
        }
    }

    /**
     * Does nothing when no CAM producer exists. Otherwise runBlocking holds the calling thread
     * until switchCameraProducer finishes.
     */
    override fun switchCamera() {
        val camProducer = getProducers()[ProducerType.CAM.toString()]
        if (camProducer == null) {
            logger.traceLog("HiveUtils: PauseMic: could not find cam producer")
            return
        }
        runBlocking {
            switchCameraProducer(camProducer)
        }
    }

    /**
     * Runs after all property initialisers above, storing the constructor arguments for use by
     * init() and every other method.
     */
    init {
        logger = controllerContainer.loggerController
        _controllerContainer = controllerContainer
        _socket = socket
    }

}
