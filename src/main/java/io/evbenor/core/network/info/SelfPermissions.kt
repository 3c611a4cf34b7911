/*
 * Groups the preset's permission flags into four nested JSON objects, each flag required, and
 * flattens them back into nested maps under the same keys.
 */
package io.evbenor.core.network.info

import kotlinx.serialization.Serializable

/**
 * What the preset lets the local participant do.
 */
@Serializable
data class SelfPermissions(
    val media: Media,
    val miscellaneous: Miscellaneous,
    val hostControls: HostControls,
    val webinar: Webinar
) {
    @Serializable
    data class Media(val canPublishAudio: Boolean, val canPublishVideo: Boolean)

    @Serializable
    data class Miscellaneous(val canEditDisplayName: Boolean)

    /**
     * If any of these three is true, canDoParticipantHostControlsBlock returns true for self.
     */
    @Serializable
    data class HostControls(val muteAudio: Boolean, val muteVideo: Boolean, val kickParticipant: Boolean)

    @Serializable
    data class Webinar(val canJoinStage: Boolean)

    /**
     * Mirrors the JSON shape, so media becomes a map holding canPublishAudio and canPublishVideo.
     * A new flag must be added here by hand as well.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "media" to mapOf("canPublishAudio" to media.canPublishAudio, "canPublishVideo" to media.canPublishVideo),
        "miscellaneous" to mapOf("canEditDisplayName" to miscellaneous.canEditDisplayName),
        "hostControls" to mapOf(
            "muteAudio" to hostControls.muteAudio,
            "muteVideo" to hostControls.muteVideo,
            "kickParticipant" to hostControls.kickParticipant
        ),
        "webinar" to mapOf("canJoinStage" to webinar.canJoinStage)
    )
}
