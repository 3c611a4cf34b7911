/*
 * The CREATE_WEB_RTC_TRANSPORT answer, holding only the new transport's id.
 */
package io.evbenor.core.socket.events.payloadmodel.outbound

import kotlinx.serialization.Serializable

@Serializable
data class WebRtcCreateTransportModel(val id: String)
