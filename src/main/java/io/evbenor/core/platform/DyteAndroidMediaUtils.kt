/*
 * Makes self's microphone and camera tracks, each wrapped in a new stream with a random id. It
 * also lists the device's audio outputs and cameras through Android's system services. Each new
 * track replaces the stream held for its kind, so the stream getters return the latest track's
 * stream, or null before the first. Nothing is traced until setLogger is called.
 */
package io.evbenor.core.platform

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import io.evbenor.core.models.DyteAudioDevice
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.core.observability.ILoggerController
import io.evbenor.webrtc.AudioStreamTrack
import io.evbenor.webrtc.MediaStream
import io.evbenor.webrtc.VideoStreamTrack
import java.util.UUID

/**
 * The local tracks, each in a stream of its own, and the device's audio outputs and cameras.
 */
internal class DyteAndroidMediaUtils(context: Context) : IDyteMediaUtils {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var logger: ILoggerController? = null
    private var platform = ""
    private var videoStream: MediaStream? = null
    private var audioStream: MediaStream? = null

    override fun setLogger(logger: ILoggerController) {
        this.logger = logger
    }

    override fun setPlatform(platform: String) {
        this.platform = platform
    }

    // The camera track starts on the front camera.
    override fun getVideoTrack(): VideoStreamTrack {
        val track = VideoStreamTrack(UUID.randomUUID().toString(), true)
        // Replaces the video stream held here, so getVideoStream now returns this one.
        videoStream = MediaStream(UUID.randomUUID().toString(), listOf(track))
        logger?.traceLog("MediaUtils | $platform camera track ${track.id}")
        return track
    }

    override fun createAudioTrack(): AudioStreamTrack {
        val track = AudioStreamTrack(UUID.randomUUID().toString())
        // Replaces the audio stream held here, so getAudioStream now returns this one.
        audioStream = MediaStream(UUID.randomUUID().toString(), listOf(track))
        logger?.traceLog("MediaUtils | $platform microphone track ${track.id}")
        return track
    }

    override fun getVideoStream() = videoStream

    override fun getAudioStream() = audioStream

    override fun routeAudioFromSpeakerphone() {
        // isSpeakerphoneOn is deprecated on newer Android versions, and the suppression keeps the
        // call without the warning.
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = true
    }

    /**
     * Lists outputs only, not inputs. The id is Android's AudioDeviceInfo id and the name is its
     * product name.
     */
    override fun getAudioDevices() = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map {
        DyteAudioDevice(it.id, it.type, it.productName.toString())
    }

    override fun getVideoDevices() = cameraManager.cameraIdList.map {
        // Only LENS_FACING_FRONT is tested, so a camera whose facing is back, external or null
        // counts as REAR.
        val facing = cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING)
        DyteVideoDevice(it, if (facing == CameraCharacteristics.LENS_FACING_FRONT) DyteVideoDevice.Type.FRONT else DyteVideoDevice.Type.REAR)
    }
}
