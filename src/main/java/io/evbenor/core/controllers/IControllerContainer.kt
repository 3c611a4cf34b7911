/*
 * Lists the controllers and services that the SDK's parts use to reach one another, and
 * ControllerContainer implements it. Code that is given this interface looks its peers up here
 * rather than keeping its own references. It sees the meta, logger, platform and media layers only
 * through their interfaces.
 */
package io.evbenor.core.controllers

import io.evbenor.core.media.IDyteHive
import io.evbenor.core.network.ApiClient
import io.evbenor.core.observability.ILoggerController
import io.evbenor.core.platform.IDytePlatformUtilsProvider
import io.evbenor.core.socket.SocketController
import io.evbenor.core.socket.SocketMessageResponseParser

interface IControllerContainer {
    val platformUtilsProvider: IDytePlatformUtilsProvider
    val socketController: SocketController
    val socketMessageResponseParser: SocketMessageResponseParser
    val loggerController: ILoggerController
    val eventController: EventController
    val metaController: IMetaController
    val selfController: SelfController
    val participantController: ParticipantController
    val presetController: PresetController
    val permissionController: PermissionController
    val waitlistController: WaitlistController
    val webinarController: WebinarController
    val pollsController: PollsController
    val chatController: ChatController
    val apiClient: ApiClient
    val sfuUtils: IDyteHive
}
