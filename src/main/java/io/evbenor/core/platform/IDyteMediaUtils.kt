/*
 * Platform contract for making self's local tracks and listing the device's audio outputs and
 * cameras. In the Android version, the stream getters return null until a track of their kind has
 * been made.
 */
package io.evbenor.core.platform

import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.observability.ILoggerController
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.VideoStreamTrack

interface IDyteMediaUtils {
    fun setLogger(logger: ILoggerController)
    fun setPlatform(platform: String)
    fun getVideoTrack(): VideoStreamTrack
    fun createAudioTrack(): AudioStreamTrack
    fun getVideoStream(): MediaStream?
    fun getAudioStream(): MediaStream?
    fun routeAudioFromSpeakerphone()
    fun getAudioDevices(): List<DyteAudioDevice>
    fun getVideoDevices(): List<DyteVideoDevice>
}
