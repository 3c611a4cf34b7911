/*
 * Drives joining a meeting room over the socket and tracks the connection state of that socket.
 * init registers a connection listener and fetches ICE servers in the background. joinRoom then
 * runs a fixed handshake: router capabilities, join request, consumer and producer transports, and
 * room state. It ends by handing the results to the other controllers in the container and raising
 * joined events. The roomJoined flag is set only when the whole handshake succeeds, and the
 * reconnect handlers read it to decide whether to tear media down and run joinRoom again.
 */
package io.evbenor.core.controllers

import defaults.BuildKonfig

import io.evbenor.callstats.CallStats
import io.evbenor.callstats.events.DeviceInfo
import io.evbenor.callstats.events.PeerMetaData
import io.evbenor.core.events.JoinRoomEventPublisher
import io.evbenor.core.models.WaitListStatus
import io.evbenor.core.network.BaseApiService
import io.evbenor.core.network.models.IceServerData
import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.platform.IDyteMediaSoupUtils
import io.evbenor.core.socket.SocketConnectionEvent
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.core.socket.events.payloadmodel.inbound.Device
import io.evbenor.core.socket.events.payloadmodel.outbound.CreateWebRTCTransportPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.JoinRoomPayloadRequestModel
import io.evbenor.core.socket.events.payloadmodel.outbound.RouterCapabilitiesModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebRtcCreateTransportModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketJoinRoomModel
import io.evbenor.core.socket.events.payloadmodel.outbound.WebSocketRoomStateModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Each dependency comes from controllerContainer, which BaseController exposes.
 * joinRoomEventPublisher is optional; when it is null, the publish step inside joinRoom is
 * skipped.
 */
internal class RoomNodeController(
    controllerContainer: IControllerContainer,
    private val callStatsClient: CallStats,
    private val joinRoomEventPublisher: JoinRoomEventPublisher? = null
) : BaseController(controllerContainer), IRoomNodeController {
    /**
     * Assigned only by the coroutine launched in init. If that fetch throws, the field stays
     * unassigned. Reading it while creating transports in joinRoom then throws, and joinRoom's
     * catch block turns that into OnMeetingRoomJoinFailed.
     */
    private lateinit var iceServers: List<IceServerData>
    private lateinit var jsonParser: Json

    /**
     * Holds the last router RTP capabilities parsed in joinRoom. The same value is sent back as
     * rtpCapabilities in the join request.
     */
    lateinit var routerCapabilities: RouterCapabilitiesModel
    private lateinit var roomState: WebSocketRoomStateModel
    private lateinit var webRtcCreateTransportModelConsumer: WebRtcCreateTransportModel
    private lateinit var webRtcCreateTransportModelProducer: WebRtcCreateTransportModel
    private lateinit var joinRoom: WebSocketJoinRoomModel

    /**
     * Becomes true only on the last steps of a full successful join, and false in leaveRoom. The
     * Reconnecting and Reconnected handlers read it to decide whether media must be torn down and
     * the join repeated.
     */
    private var roomJoined = false


    /**
     * Must be called before joinRoom, because it assigns jsonParser, which joinRoom uses to encode
     * every payload. The listener it registers is a property initialised at construction, so it is
     * already set here.
     */
    override fun init() {
        jsonParser = BaseApiService.json
        controllerContainer.socketController.addConnectionListener(socketConnectionEventListener)
        serialScope.launch {
            try {
                // A failure is only logged and not rethrown, so init itself never fails because of
                // the ICE lookup.
                iceServers = getICEServers()
            } catch (e: Exception) {
                controllerContainer.loggerController.traceError(
                    "error in getting ice servers ${e.message}"
                )
            }
        }
    }

    /**
     * Runs the whole join on serialScope's context. When shouldShowSetupScreen() is true, it
     * performs the full socket handshake. Otherwise it only loads chat and emits the joined
     * events, and roomJoined is left unchanged.
     */
    override suspend fun joinRoom() = withContext(serialScope.coroutineContext) {
        controllerContainer.loggerController.traceLog("SelfController.joinRoom")

        if (controllerContainer.selfController.self.shouldShowSetupScreen()) {
            try {
                //send router rtp capabilities request
                val routerRtpCapabilitiesResponse = controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.GET_ROUTER_RTP_CAPABILITIES,
                    null,
                )
                // The cast throws if the parsed payload has another type. The catch block at the
                // end then reports the failure as OnMeetingRoomJoinFailed.
                routerCapabilities = (controllerContainer.socketMessageResponseParser.parseResponse(
                    routerRtpCapabilitiesResponse
                ).payload as RouterCapabilitiesModel)
                controllerContainer.loggerController.traceLog("received and processed router capabilities")


                // The safe cast makes this a no-op when sfuUtils is not an IDyteMediaSoupUtils.
                // The same applies to each later call made through that cast.
                withContext(Dispatchers.Main) {
                    (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.loadRouterRtpCapabilities(routerCapabilities)
                }

                //send join room request
                val joinRoomPayload = JoinRoomPayloadRequestModel()
                // Reports the platform's OS name and version as the device.
                // sendCallJoinBeginCallStatEvent reports the same values again.
                joinRoomPayload.device = Device(
                    name = controllerContainer.platformUtilsProvider.platformUtils.getOsName(),
                    version = controllerContainer.platformUtilsProvider.platformUtils.getOsVersion()
                )
                joinRoomPayload.displayName = controllerContainer.selfController.self.name
                // Inverts the self audio flag. For example, audioEnabled true gives audioMuted
                // false.
                joinRoomPayload.audioMuted = controllerContainer.selfController.self.audioEnabled.not()
                joinRoomPayload.rtpCapabilities = routerCapabilities


                val encodedJoinRoomPayload = jsonParser.encodeToJsonElement(joinRoomPayload)
                val joinRoomResponse = controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.JOIN_ROOM,
                    encodedJoinRoomPayload,
                )

                // This response decides both the waitlist branch below and the data later passed
                // to the participant, waitlist and webinar controllers.
                joinRoom =
                    (controllerContainer.socketMessageResponseParser.parseResponse(joinRoomResponse).payload as WebSocketJoinRoomModel)
                controllerContainer.loggerController.traceLog("join room done!")

                // waitlisted is compared with true, so a null value counts as not waitlisted. On a
                // return here no transports are created and roomJoined stays false, so a later
                // reconnect does not rerun the join.
                if (joinRoom.waitlisted == true) {
                    controllerContainer.loggerController.traceLog("aww snap, I'm in waiting room!")
                    controllerContainer.selfController.self._waitListStatus = WaitListStatus.WAITING
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnSelfWaitListStatusUpdate(WaitListStatus.WAITING)
                    )
                    return@withContext
                }

                controllerContainer.loggerController.traceLog("loaded router rtp capabilities into media soup device")

                //create consumer transport
                val createWebRTCTransportPayloadRequestModelConsumer =
                    CreateWebRTCTransportPayloadRequestModel(
                        consuming = true,
                        forceTcp = false,
                        producing = false
                    )
                // The same CREATE_WEB_RTC_TRANSPORT event is sent twice. Only the consuming and
                // producing flags tell the receive request from the send request, and the two
                // responses are kept in separate fields.
                val createConsumerTransportResponse =
                    controllerContainer.socketController.sendMessage(
                        OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                        jsonParser.encodeToJsonElement(
                            createWebRTCTransportPayloadRequestModelConsumer
                        ),
                    )

                webRtcCreateTransportModelConsumer =
                    (controllerContainer.socketMessageResponseParser.parseResponse(
                        createConsumerTransportResponse
                    ).payload as WebRtcCreateTransportModel)

                (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportRecv(
                    webRtcCreateTransportModelConsumer, iceServers
                )

                controllerContainer.loggerController.traceLog("created receive transport")

                //create produce transport
                val createWebRTCTransportPayloadRequestModelProducer =
                    CreateWebRTCTransportPayloadRequestModel(
                        consuming = false, forceTcp = false, producing = true
                    )
                // The producer transport is requested only after the consumer transport has been
                // set up. Both receive the same ICE server list.
                val createProducerTransportResponse =
                    controllerContainer.socketController.sendMessage(
                        OutboundMeetingEventType.CREATE_WEB_RTC_TRANSPORT,
                        jsonParser.encodeToJsonElement(
                            createWebRTCTransportPayloadRequestModelProducer
                        ),
                    )

                webRtcCreateTransportModelProducer =
                    (controllerContainer.socketMessageResponseParser.parseResponse(
                        createProducerTransportResponse
                    ).payload as WebRtcCreateTransportModel)

                (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.createWebRtcTransportProd(
                    webRtcCreateTransportModelProducer, iceServers
                )

                controllerContainer.loggerController.traceLog("created produce transport")


                //send get room state request
                val roomStateResponse = controllerContainer.socketController.sendMessage(
                    OutboundMeetingEventType.GET_ROOM_STATE,
                    null
                )

                // Room state is requested only after both transports exist. The participant
                // controller then fills the participants from it.
                roomState =
                    (controllerContainer.socketMessageResponseParser.parseResponse(roomStateResponse).payload as WebSocketRoomStateModel)
                controllerContainer.loggerController.traceLog("room state received")
                //handle room state, populate participants
                controllerContainer.participantController.handleRoomState(roomState)

                // Published after handleRoomState, so subscribers see participants that are
                // already filled.
                joinRoomEventPublisher?.publish()
                controllerContainer.loggerController.traceLog("room state processed")

                //setup self

                controllerContainer.participantController.handleRoomJoined(joinRoom)
                // The same join response goes to the participant, waitlist and webinar
                // controllers, in that order.
                controllerContainer.waitlistController.handleRoomJoined(joinRoom)
                controllerContainer.webinarController.handleRoomJoined(joinRoom)

                // requireNotNull throws when startedAt is missing. The join then fails through the
                // catch block, and roomJoined stays false.
                controllerContainer.metaController.setMeetingStartedTimestamp(requireNotNull(joinRoom.startedAt))

                controllerContainer.loggerController.traceLog("can produce audio ? ${controllerContainer.presetController.canPublishAudio()} } video ? ${controllerContainer.presetController.canPublishVideo()}")


                // selfTrack is a pair, and only its second element is used here. When sfuUtils is
                // not an IDyteMediaSoupUtils, the fallback pair of nulls sets the self video track
                // to null.
                val selfTracks = (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.selfTrack ?: (null to null)

                controllerContainer.selfController.self.apply {
                    _videoTrack = selfTracks.second
                }

                // onEnteredInRoom runs before OnMeetingRoomJoined is raised.
                controllerContainer.selfController.onEnteredInRoom()
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomJoined(controllerContainer.selfController.self)
                )

                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMetaUpdate
                )

                controllerContainer.loggerController.traceLog("joined!")

                // Joining the stage applies only when the room type is exactly "WEBINAR" and the
                // webinar controller reports that the stage should be joined.
                if (controllerContainer.metaController.getRoomType() == "WEBINAR" && controllerContainer.webinarController.shouldJoinStage()) {
                    controllerContainer.webinarController.joinStage()
                }
                //join without CAMERA or Audio permission
                if (controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA).not()) {
                    controllerContainer.loggerController.traceLog("joined without camera permission")
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomJoinedWithoutCameraPermission
                    )
                }
                if (controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE).not()) {
                    controllerContainer.loggerController.traceLog("joined without microphone permission")
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnMeetingRoomJoinedWithoutMicPermission
                    )
                }

                // Polls and chat are loaded, audio is routed and the participant page is reset to
                // 0 only after the joined events have been raised.
                controllerContainer.pollsController.loadPolls()
                controllerContainer.chatController.loadChatMessages()
                controllerContainer.platformUtilsProvider.mediaUtils
                    .routeAudioFromSpeakerphone()
                controllerContainer.participantController.setPage(0)

                // Set only after every earlier step has succeeded, so any exception above leaves
                // the flag unchanged.
                roomJoined = true

                sendCallJoinBeginCallStatEvent()

            } catch (ex: Exception) {
                ex.printStackTrace()
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomJoinFailed(ex)
                )
            }
        } else {
            // No socket messages are sent in this branch, and the joined events fire without
            // transports or room state.
            controllerContainer.chatController.loadChatMessages()
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMeetingRoomJoined(controllerContainer.selfController.self)
            )
            controllerContainer.eventController.triggerEvent(
                DyteEventType.OnMetaUpdate
            )
        }
    }

    /**
     * Forwards every socket connection event to onSocketConnectionEvent. It is registered with the
     * socket controller in init.
     */
    private val socketConnectionEventListener = object : SocketConnectionEventListener {
        override fun onConnectionEvent(event: SocketConnectionEvent) {
            onSocketConnectionEvent(event)
        }
    }

    /**
     * Only clears the flag, which stops the Reconnecting and Reconnected handlers from tearing
     * down media or rejoining.
     */
    override fun leaveRoom() {
        roomJoined = false
    }

    /**
     * requireNotNull throws when the API returns no list. init catches this and logs it.
     */
    private suspend fun getICEServers(): List<IceServerData> {
        val iceServerWrapper: IceServersWrapper = controllerContainer.apiClient.getICEServers()
        return requireNotNull(iceServerWrapper.iceServers)
    }

    /**
     * Maps each socket state to a log line and, for most states, a room event. The two reconnect
     * states also act on media, but only when roomJoined is true.
     */
    private fun onSocketConnectionEvent(event: SocketConnectionEvent) {
        when (event) {
            SocketConnectionEvent.Connected -> {
                controllerContainer.loggerController.traceLog(
                    "RoomNodeController | Connected to the meeting room"
                )
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnConnectedToMeetingRoom
                )
            }
            SocketConnectionEvent.Connecting -> {
                controllerContainer.loggerController.traceLog(
                    "RoomNodeController | Connecting to the meeting room"
                )
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnConnectingToMeetingRoom
                )
            }
            SocketConnectionEvent.ConnectionFailed -> {
                controllerContainer.loggerController.traceLog(
                    "RoomNodeController | Failed to connect to the meeting room"
                )
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomConnectionFailed
                )
            }
            is SocketConnectionEvent.Disconnected -> {
                controllerContainer.loggerController.traceLog(
                    "RoomNodeController | Disconnected from the meeting room"
                )
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnDisconnectedFromMeetingRoom
                )
            }
            SocketConnectionEvent.Reconnected -> {
                // Runs in serialScope rather than on the listener's thread, because joinRoom is a
                // suspend function.
                serialScope.launch {
                    controllerContainer.loggerController.traceLog(
                        "RoomNodeController | Reconnected to the meeting room"
                    )
                    val localUserWasInRoom: Boolean = roomJoined
                    // The rejoin first calls handlePreReconnection and then repeats the whole
                    // join. OnReconnectedToMeetingRoom fires afterwards even if the rejoin failed,
                    // since joinRoom catches its own exceptions.
                    if (localUserWasInRoom) {
                        (controllerContainer.sfuUtils as? IDyteMediaSoupUtils)?.handlePreReconnection()
                        joinRoom()
                        controllerContainer.loggerController.traceLog(
                            "RoomNodeController | Rejoined meeting room on network reconnection"
                        )
                    }
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnReconnectedToMeetingRoom
                    )
                }
            }
            SocketConnectionEvent.Reconnecting -> {
                serialScope.launch {
                    controllerContainer.loggerController.traceLog(
                        "RoomNodeController | Detected network issue. Reconnecting to the meeting room"
                    )
                    // roomJoined is not cleared here, so the Reconnected handler that follows
                    // still sees true and rejoins.
                    val localUserWasInRoom = roomJoined
                    if (localUserWasInRoom) {
                        // Destroys all video first and then leaves the call through sfuUtils.
                        // Unlike the Reconnected branch, this call does not go through the
                        // IDyteMediaSoupUtils cast.
                        controllerContainer.platformUtilsProvider.videoUtils.destroyAll()
                        controllerContainer.sfuUtils.leaveCall()
                    }
                    controllerContainer.eventController.triggerEvent(
                        DyteEventType.OnReconnectingToMeetingRoom
                    )
                }
            }
            is SocketConnectionEvent.ReconnectionAttempt -> {
                // Individual reconnect attempts, and their failures, are only logged and raise no
                // event.
                controllerContainer.loggerController.traceLog(
                    "RoomNodeController | Attempt ${event.attemptNumber} to reconnect to meeting room"
                )
            }
            is SocketConnectionEvent.ReconnectionAttemptFailed -> {
                controllerContainer.loggerController.traceLog(
                    "RoomNodeController | Attempt ${event.attemptNumber} failed to reconnect to meeting room"
                )
            }
            // Only the final reconnection failure raises an event,
            // OnMeetingRoomReconnectionFailed.
            SocketConnectionEvent.ReconnectionFailed -> {
                controllerContainer.loggerController.traceLog(
                    "RoomNodeController | Failed to reconnect to the meeting room"
                )
                controllerContainer.eventController.triggerEvent(
                    DyteEventType.OnMeetingRoomReconnectionFailed
                )
            }
        }
    }

    /**
     * Builds peer metadata from the self and meta controllers and sends the join-begin event to
     * call stats. It is called only at the end of a successful full join.
     */
    private fun sendCallJoinBeginCallStatEvent() {
        val deviceInfo = DeviceInfo(
            isBrowser = false,
            osName = controllerContainer.platformUtilsProvider.platformUtils.getOsName(),
            osVersion = controllerContainer.platformUtilsProvider.platformUtils.getOsVersion(),
            selectionStart = 0,
            sdkType = null
        )
        // Only "GROUP_CALL" is renamed, to "groupCall". Any other room type, such as "WEBINAR", is
        // passed through unchanged.
        val viewType =
            if (controllerContainer.metaController.getRoomType() == "GROUP_CALL") "groupCall" else controllerContainer.metaController.getRoomType()
        // customerId is filled with the room name and conferenceId with the room UUID. The
        // identifier and token maps are sent empty.
        val peerMetadata = PeerMetaData(
            customIdentifier = mapOf(),
            deviceInfo = deviceInfo,
            displayName = controllerContainer.metaController.getDisplayName(),
            endDeviceId = null,
            peerId = controllerContainer.selfController.self.id,
            userId = controllerContainer.selfController.self.userId,
            clientSpecificId = controllerContainer.selfController.self.clientSpecificId,
            customerId = controllerContainer.metaController.getRoomName(),
            conferenceId = controllerContainer.metaController.getRoomUuid(),
            notificationTokens = mapOf(),
            sdkName = null,
            viewType = viewType,
            sdkType = "mobile-core",
            sdkVersion = BuildKonfig.sdkVersion
        )
        callStatsClient.sendCallJoinBeginEvent(peerMetaData = peerMetadata)
    }

}
