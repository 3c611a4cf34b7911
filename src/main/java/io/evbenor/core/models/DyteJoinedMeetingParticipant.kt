/*
 * Holds one room participant's profile and media state, and turns host actions on it into
 * room-socket requests. The audio and video flags and the video track sit in internal fields set
 * from inside the module. Public reads go through open fetch methods, so a subclass can change
 * where the state comes from. Host requests are launched on the participant's own single thread,
 * so they start in the order they were made and never block the caller.
 */
package io.evbenor.core.models

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.feat.DyteMeetingParticipant
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.socket.events.OutboundMeetingEventType
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A participant in the room, with its media state.
 */
open class DyteJoinedMeetingParticipant internal constructor(
    override val id: String,
    open val userId: String,
    open var name: String,
    open val picture: String?,
    open val isHost: Boolean,
    open val clientSpecificId: String?,
    open val flags: ParticipantFlags,
    open val presetName: String,
    internal val controllerContainer: IControllerContainer
) : DyteMeetingParticipant() {
    /**
     * Starts false and is read only through fetchAudioEnabled.
     */
    internal var _audioEnabled = false
    internal var _videoEnabled = false
    internal var _videoTrack: VideoStreamTrack? = null

    /**
     * A thread of the participant's own, made when first used.
     */
    internal val serialScope by lazy { CoroutineScope(SupervisorJob() + newSingleThreadContext("participant-$id")) }

    /**
     * A getter, not a stored value: each read calls the open fetch method, so an override also
     * changes what toMap reports.
     */
    val audioEnabled get() = fetchAudioEnabled()
    val videoEnabled get() = fetchVideoEnabled()

    open fun fetchAudioEnabled() = _audioEnabled

    open fun fetchVideoEnabled() = _videoEnabled

    // For another participant: asks the room, as host, to turn its audio off.
    open fun disableAudio() = sendHostRequest(OutboundMeetingEventType.DISABLE_PEER_AUDIO)

    open fun disableVideo() = sendHostRequest(OutboundMeetingEventType.DISABLE_PEER_VIDEO)

    /**
     * Fire and forget: launch returns at once, and the server's answer is not read.
     */
    private fun sendHostRequest(type: OutboundMeetingEventType) {
        serialScope.launch {
            controllerContainer.socketController.sendMessage(type, buildJsonObject { put("peerId", id) })
        }
    }

    /**
     * The video utils return a non-null view, but this is declared nullable so an override may
     * return null.
     */
    open fun getVideoView(): VideoView? = controllerContainer.platformUtilsProvider.videoUtils.getVideoView(this)

    /**
     * True when self's preset grants any one of the three host controls. For example, muteAudio
     * false, muteVideo false and kickParticipant true gives true.
     */
    internal fun canDoParticipantHostControlsBlock(self: DyteSelfParticipant) =
        self.permissions.hostControls.let { it.muteAudio || it.muteVideo || it.kickParticipant }

    /**
     * Optional fields are left out rather than stored as null, since the map's values are non-null
     * Any.
     */
    open fun toMap(): Map<String, Any> {
        val map = hashMapOf<String, Any>(
            "id" to id, "userId" to userId, "name" to name, "isHost" to isHost, "flags" to flags,
            "presetName" to presetName, "audioEnabled" to audioEnabled, "videoEnabled" to videoEnabled
        )
        picture?.let { map["picture"] = it }
        clientSpecificId?.let { map["clientSpecificId"] = it }
        return map
    }
}
