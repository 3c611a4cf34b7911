/*
 * Keeps a reference to the track a participant view should show. setup picks the screen-share
 * track for a screen-share participant, the camera track for a joined one, and null for any other
 * kind, then logs the choice. The field copies the track at that moment, so later changes reach it
 * only through another setup call.
 */
package io.evbenor.core

import android.content.Context
import android.view.View
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant
import io.evbenor.webrtc.VideoStreamTrack

/**
 * Shows one participant's video, or a screen share. Drawing its frames is the media engine's part.
 */
class VideoView(context: Context) : View(context) {
    var track: VideoStreamTrack? = null
        private set

    internal fun setup(controllerContainer: IControllerContainer, participant: DyteMeetingParticipant) {
        track = when (participant) {
            is DyteScreenShareMeetingParticipant -> participant._screenShareTrack
            is DyteJoinedMeetingParticipant -> participant._videoTrack
            else -> null
        }
        controllerContainer.loggerController.traceLog("VideoView | ${participant.id} shows track ${track?.id}")
    }

    fun release() {
        // Only the reference is dropped; nothing here stops or closes the track.
        track = null
    }
}
