package io.evbenor.core.events

/**
 * Tells whoever waits for it that the room state of a join has been processed.
 */
internal class JoinRoomEventPublisher(private val onRoomStateProcessed: () -> Unit) {
    /**
     * Runs the callback on the caller's thread each time it is called.
     */
    fun publish() = onRoomStateProcessed()
}
