/*
 * Builds every controller of one meeting and passes itself to the ones that need peers. Kotlin
 * initializes these properties from top to bottom, so a constructor that reads another controller
 * through this sees null for any property declared below it. apiClient takes metaController
 * directly, and sfuUtils takes mediaSocket. mediaSocket, callStats and roomNodeController are not
 * on IControllerContainer, so only code that holds this class can reach them.
 */
package io.evbenor.core.controllers

import android.app.Activity
import io.evbenor.callstats.CallStats
import io.evbenor.core.media.DyteHive
import io.evbenor.core.network.ApiClient
import io.evbenor.core.observability.LoggerController
import io.evbenor.core.platform.DytePlatformUtilsProvider
import io.evbenor.core.socket.SocketController
import io.evbenor.core.socket.SocketMessageResponseParser
import io.evbenor.core.socket.socketservice.SocketService

/**
 * Creates every controller of one meeting once and joins them. The order matters: a controller
 * may read an earlier one while it is built.
 */
internal class ControllerContainer(
    activity: Activity,
    meetingInfo: MeetingInfo,
    override val eventController: EventController
) : IControllerContainer {
    override val loggerController = LoggerController()
    override val platformUtilsProvider = DytePlatformUtilsProvider(activity, this)
    override val metaController = MetaController(meetingInfo, this)
    override val apiClient = ApiClient(metaController)
    override val socketController = SocketController(meetingInfo.authToken)
    override val socketMessageResponseParser = SocketMessageResponseParser()
    override val selfController = SelfController(this)
    override val participantController = ParticipantController(this)
    override val presetController = PresetController()
    override val permissionController = PermissionController(this)
    override val waitlistController = WaitlistController(this)
    override val webinarController = WebinarController(this)
    override val pollsController = PollsController(this)
    override val chatController = ChatController(this)
    /**
     * Must stay above sfuUtils, whose constructor takes it.
     */
    val mediaSocket = SocketService(meetingInfo.authToken)
    override val sfuUtils = DyteHive(this, mediaSocket)
    val callStats = CallStats()
    /**
     * Takes callStats directly, so it must be declared after it.
     */
    val roomNodeController = RoomNodeController(this, callStats)
}
