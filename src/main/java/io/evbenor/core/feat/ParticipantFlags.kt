/*
 * Flags of a participant that are read from serialized data; a field that is missing decodes as
 * false.
 */
package io.evbenor.core.feat

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantFlags(val recorder: Boolean = false, val hiddenParticipant: Boolean = false)
