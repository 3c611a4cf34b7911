/*
 * The preset's theme and border radius, both as strings.
 */
package io.evbenor.core.network.info

import kotlinx.serialization.Serializable

@Serializable
data class DyteDesignToken(val theme: String, val borderRadius: String)
