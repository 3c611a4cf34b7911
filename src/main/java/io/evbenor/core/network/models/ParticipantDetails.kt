package io.evbenor.core.network.models

import io.evbenor.core.network.info.ParticipantInfo
import kotlinx.serialization.Serializable

/**
 * The API's answer for the participant of the auth token, with the meeting it belongs to.
 */
@Serializable
data class ParticipantDetails(val participant: ParticipantInfo, val meetingTitle: String, val roomUuid: String)
