/*
 * Models the local user in a meeting. It reads permissions, the design token, devices and system
 * permission flags from controllers in the container passed to the constructor. Media toggles,
 * name changes and video device changes are launched on serialScope and return without waiting.
 * Device lists and the host-control and setup-screen checks instead block the caller through
 * runBlocking. Whether video or audio counts as enabled, and whether a video view exists, is
 * decided first by metaController and only then by the parent's logic.
 */
package io.evbenor.core.models

import io.evbenor.core.VideoView
import io.evbenor.core.controllers.IControllerContainer
import io.evbenor.core.controllers.PermissionType
import io.evbenor.core.feat.ParticipantFlags
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.SelfPermissions
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class DyteSelfParticipant internal constructor(
    override val id: String,
    override val userId: String,
    override var name: String,
    override val picture: String?,
    override val isHost: Boolean,
    override val clientSpecificId: String?,
    override val flags: ParticipantFlags,
    override val presetName: String,
    controllerContainer: IControllerContainer
) : DyteJoinedMeetingParticipant(id, userId, name, picture, isHost, clientSpecificId, flags, presetName,
    controllerContainer
) {

    /**
     * Read once at construction from presetController.
     */
    val permissions: SelfPermissions = controllerContainer.presetController.permissions

    internal var _waitListStatus: WaitListStatus = WaitListStatus.NONE
    /**
     * Captured at construction; these internal vars can be updated later, while the public getters
     * below only read them.
     */
    internal var _cameraPermissionGranted = controllerContainer.permissionController.isPermissionGrated(PermissionType.CAMERA)
    internal var _microphonePermissionGranted = controllerContainer.permissionController.isPermissionGrated(PermissionType.MICROPHONE)
    val waitListStatus get() = _waitListStatus
    val isCameraPermissionGranted get() = _cameraPermissionGranted
    val isMicrophonePermissionGranted get()  = _microphonePermissionGranted

    fun getRoomJoined() = controllerContainer.selfController.roomJoined

    fun getDesignToken(): DyteDesignToken {
       return controllerContainer.presetController.designToken
    }

    override fun fetchVideoEnabled(): Boolean {
        // Short-circuits: if metaController reports video disabled, the result is false without
        // asking the parent, even when the camera track is on.
        if(!controllerContainer.metaController.isVideoEnabled()) return false
        return super.fetchVideoEnabled()
    }

    override fun fetchAudioEnabled(): Boolean {
        if(!controllerContainer.metaController.isAudioEnabled()) return false
        return super.fetchAudioEnabled()
    }

    /**
     * Returns as soon as the coroutine is launched, so audio state read right after this call may
     * not show the change yet.
     */
    fun enableAudio() {
        serialScope.launch {
            controllerContainer.selfController.enableAudio()
        }
    }

    override fun disableAudio() {
        serialScope.launch {
            controllerContainer.selfController.disableAudio()
        }
    }

    fun enableVideo() {
        serialScope.launch {
            controllerContainer.selfController.enableVideo()
        }
    }

    override fun disableVideo() {
        serialScope.launch {
            controllerContainer.selfController.disableVideo()
        }
    }

    override fun getVideoView(): VideoView? {
        val videoEnableByDeveloper = controllerContainer.metaController.isVideoEnabled()
        // Both conditions are required; a preset that can publish video still gets null when
        // metaController has video disabled.
        if (controllerContainer.presetController.canPublishVideo() && videoEnableByDeveloper) {
            return super.getVideoView()
        }
        return null
    }

    fun setDisplayName(name: String) {
        serialScope.launch {
            // The assignment happens inside the coroutine, so reading name right after
            // setDisplayName may still give the old value.
            this@DyteSelfParticipant.name = name
        }
    }

    /**
     * Blocks the calling thread until the device list has been read.
     */
    fun getAudioDevices() = runBlocking {
        controllerContainer.selfController.audioDevices
    }

    fun getVideoDevices() = runBlocking {
        controllerContainer.selfController.videoDevices
    }

    fun setAudioDevice(dyteAndroidDevice: DyteAudioDevice) {
        // Unlike setVideoDevice, this calls setDevice directly on the caller's thread rather than
        // through serialScope.
        controllerContainer.selfController.setDevice(dyteAndroidDevice)
    }

    fun setVideoDevice(dyteVideoDevice: DyteVideoDevice) {
        serialScope.launch {
            controllerContainer.selfController.setDevice(dyteVideoDevice)
        }
    }

    // Picks the first camera whose type differs from the selected one (e.g. front vs. rear).
    fun switchCamera() {
        // getSelectedVideoDevice is re-read for each candidate; if no device differs in type,
        // nothing happens, and the switch itself completes asynchronously.
        getVideoDevices().firstOrNull { it.type != getSelectedVideoDevice()?.type }?.let {
            setVideoDevice(it)
        }
    }

    fun getSelectedVideoDevice() = controllerContainer.selfController.selectedVideoDevice

    fun getSelectedAudioDevice() = controllerContainer.selfController.selectedAudioDevice

    fun canDoParticipantHostControls() = runBlocking {
        // Runs the check in serialScope's context while runBlocking makes the caller wait for the
        // Boolean result.
        withContext(serialScope.coroutineContext) {
            canDoParticipantHostControlsBlock(this@DyteSelfParticipant)
        }
    }

    fun shouldShowSetupScreen(): Boolean {
        return runBlocking {
            // True when any one of the three holds, e.g. a user who may edit the display name but
            // not publish video still sees the setup screen.
            withContext(serialScope.coroutineContext) {
                (controllerContainer.webinarController.shouldJoinStage() ||
                        permissions.media.canPublishVideo ||
                        permissions.miscellaneous.canEditDisplayName)
            }
        }
    }

    override fun toMap(): Map<String, Any> {
        // Copies the parent's map so keys can be added; a parent key with the same name would be
        // overwritten.
        val mutableMap = HashMap<String, Any>(super.toMap())
        mutableMap["selfPermissions"] = permissions.toMap()
        // Holds the flag values as they are when toMap is called.
        mutableMap["systemPermissions"] = hashMapOf(
            "isCameraPermissionGranted" to isCameraPermissionGranted,
            "isMicrophonePermissionGranted" to isMicrophonePermissionGranted
        )
        return mutableMap
    }

}
