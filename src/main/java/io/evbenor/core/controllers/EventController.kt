package io.evbenor.core.controllers

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands each event to the app's listeners, on the thread that triggers it.
 */
class EventController internal constructor() {
    /**
     * Copy-on-write: a listener added while an event is delivered does not get that event, and
     * iterating never throws ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<(DyteEventType) -> Unit>()

    internal fun addListener(listener: (DyteEventType) -> Unit) {
        listeners.add(listener)
    }

    fun triggerEvent(event: DyteEventType) {
        // A listener that throws stops the later ones from getting this event, and the exception
        // reaches the caller.
        listeners.forEach { it(event) }
    }
}
