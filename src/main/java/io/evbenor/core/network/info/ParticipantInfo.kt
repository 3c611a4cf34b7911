/*
 * The API's description of a participant and its preset, decoded from JSON. Fields that have
 * defaults may be absent from the input.
 */
package io.evbenor.core.network.info

import io.evbenor.core.feat.ParticipantFlags
import kotlinx.serialization.Serializable

@Serializable
data class ParticipantInfo(
    val id: String,
    val name: String,
    val picture: String? = null,
    val isHost: Boolean = false,
    val clientSpecificId: String? = null,
    val organizationId: String,
    val flags: ParticipantFlags = ParticipantFlags(),
    val presetInfo: PresetInfo
) {
    /**
     * Names the preset and carries its view type, permissions and design token; all four must be
     * present.
     */
    @Serializable
    data class PresetInfo(
        val name: String,
        val viewType: String,
        val permissions: SelfPermissions,
        val designToken: DyteDesignToken
    )
}
