/*
 * One ICE server, whose username and credential may be absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServerData(val url: String, val username: String? = null, val credential: String? = null)
