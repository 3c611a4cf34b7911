package io.evbenor.core.controllers

/**
 * The app's choice of audio and video at the start. An invalidate flag turns that medium on
 * whatever its enable flag says.
 */
data class MeetingConfig(
    val enableAudio: Boolean,
    val enableVideo: Boolean,
    val invalidateDefautlAudioSetting: Boolean = false,
    val invalidateDefaultVideoSetting: Boolean = false
)
