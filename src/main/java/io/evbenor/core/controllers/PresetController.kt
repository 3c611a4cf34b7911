package io.evbenor.core.controllers

import io.evbenor.core.network.info.ParticipantInfo

/**
 * The preset of the participant details: what self may do and how the meeting looks.
 */
class PresetController internal constructor() {
    /**
     * Set in init from the participant details. Every getter below throws before that.
     */
    internal lateinit var presetInfo: ParticipantInfo.PresetInfo

    val permissions get() = presetInfo.permissions

    val designToken get() = presetInfo.designToken

    fun canPublishAudio() = permissions.media.canPublishAudio

    fun canPublishVideo() = permissions.media.canPublishVideo
}
