/*
 * Self's place in the room's waiting list: none, waiting or accepted.
 */
package io.evbenor.core.models

enum class WaitListStatus { NONE, WAITING, ACCEPTED }
