/*
 * The iceservers answer, whose list is null when the key is absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class IceServersWrapper(val iceServers: List<IceServerData>? = null)
