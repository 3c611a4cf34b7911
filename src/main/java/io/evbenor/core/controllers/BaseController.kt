package io.evbenor.core.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.newSingleThreadContext

/**
 * Each controller runs its work on a thread of its own, one piece at a time; a piece that fails
 * does not stop the next.
 */
internal abstract class BaseController(val controllerContainer: IControllerContainer) {
    /**
     * SupervisorJob keeps a failed child from cancelling the scope. The thread takes the
     * subclass's simple name.
     */
    val serialScope = CoroutineScope(SupervisorJob() + newSingleThreadContext(javaClass.simpleName))

    abstract fun init()
}
