package io.evbenor.core.controllers

import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteSelfParticipant
import io.evbenor.core.models.DyteVideoDevice

/**
 * The local participant's media and devices. Mute and unmute go through the SFU client.
 */
class SelfController internal constructor(private val controllerContainer: IControllerContainer) {
    /**
     * Set in DyteMobileClient.init. Everything that reads self needs init to have run.
     */
    lateinit var self: DyteSelfParticipant
    var roomJoined = false
    /**
     * Looked up on each use, so the lists below are read fresh every time.
     */
    private val mediaUtils get() = controllerContainer.platformUtilsProvider.mediaUtils
    val audioDevices get() = mediaUtils.getAudioDevices()
    val videoDevices get() = mediaUtils.getVideoDevices()
    var selectedAudioDevice: DyteAudioDevice? = null
        private set

    /**
     * Until another camera is chosen, the front one, which the local video track starts on.
     */
    var selectedVideoDevice: DyteVideoDevice? = null
        get() = field ?: videoDevices.firstOrNull { it.type == DyteVideoDevice.Type.FRONT }
        private set

    suspend fun enableAudio() = controllerContainer.sfuUtils.unmuteSelfAudio()

    suspend fun disableAudio() = controllerContainer.sfuUtils.muteSelfAudio()

    suspend fun enableVideo() = controllerContainer.sfuUtils.unmuteSelfVideo()

    suspend fun disableVideo() = controllerContainer.sfuUtils.muteSelfVideo()

    fun setDevice(device: DyteAudioDevice) {
        selectedAudioDevice = device
    }

    // A camera of the other facing switches the camera of the local video.
    fun setDevice(device: DyteVideoDevice) {
        // Compared with the camera chosen before. The same facing only records the choice. With
        // none chosen and no front camera, any device switches.
        if (device.type != selectedVideoDevice?.type) controllerContainer.sfuUtils.switchCamera()
        selectedVideoDevice = device
    }

    /**
     * Runs once the room is joined: sets up the SFU transports, shares mic and camera as self's
     * state says and consumes the peers already in the room.
     */
    suspend fun onEnteredInRoom() {
        // Set before the first suspension, so roomJoined is already true while the media is set
        // up.
        roomJoined = true
        val sfuUtils = controllerContainer.sfuUtils
        // The transports must exist before any track is shared over them.
        sfuUtils.setupTransports(null)
        val (audioTrack, videoTrack) = sfuUtils.getSelfTrack()
        // Only media that self has enabled is shared. The other track is taken but not shared.
        if (self.audioEnabled) sfuUtils.shareMic(audioTrack)
        if (self.videoEnabled) sfuUtils.shareCam(videoTrack)
        // Peers in the room before self entered are consumed here, from a copy of the list.
        controllerContainer.participantController.getMeetingRoomParticipants().joined.forEach {
            sfuUtils.consumePeer(it.id)
        }
    }
}
