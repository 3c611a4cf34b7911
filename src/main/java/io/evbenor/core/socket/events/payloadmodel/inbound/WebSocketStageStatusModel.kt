/*
 * The JOIN_STAGE answer, giving the stage status as a plain string.
 */
package io.evbenor.core.socket.events.payloadmodel.inbound

import kotlinx.serialization.Serializable

@Serializable
data class WebSocketStageStatusModel(val stageStatus: String)
