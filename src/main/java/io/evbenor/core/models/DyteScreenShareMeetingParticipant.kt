/*
 * Represents one screen share in the room as a participant of its own. Its track is set from
 * within the module, and its view comes from the platform video utils, which receive this object.
 */
package io.evbenor.core.models

import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.webrtc.VideoStreamTrack

/**
 * A peer's screen share: it has the peer's id.
 */
class DyteScreenShareMeetingParticipant internal constructor(
    override val id: String,
    val name: String?,
    private val controllerContainer: IControllerContainer
) : DyteMeetingParticipant() {
    internal var _screenShareTrack: VideoStreamTrack? = null

    fun getScreenShareView() = controllerContainer.platformUtilsProvider.videoUtils.getScreenShareView(this)
}
