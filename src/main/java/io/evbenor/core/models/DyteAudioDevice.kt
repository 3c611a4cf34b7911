package io.evbenor.core.models

/**
 * An audio output of the device; type is Android's AudioDeviceInfo type.
 */
data class DyteAudioDevice(val id: Int, val type: Int, val name: String)
