/*
 * Platform contract for the views that show a participant's video or screen share, and for tearing
 * them down one participant at a time or all at once.
 */
package io.evbenor.core.platform

import io.evbenor.core.VideoView
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.models.DyteJoinedMeetingParticipant
import io.evbenor.core.models.DyteScreenShareMeetingParticipant

interface IDyteVideoUtils {
    fun getVideoView(participant: DyteJoinedMeetingParticipant): VideoView
    fun getScreenShareView(participant: DyteScreenShareMeetingParticipant): VideoView
    fun destroyView(participant: DyteMeetingParticipant)
    fun destroyAll()
}
