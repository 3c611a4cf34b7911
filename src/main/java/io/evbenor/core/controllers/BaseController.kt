package io.evbenor.core.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext

/**
 * Each controller runs its work on a thread of its own, one piece at a time.
 */
internal abstract class BaseController(val controllerContainer: IControllerContainer) {
    val serialScope = CoroutineScope(newSingleThreadContext(javaClass.simpleName))

    abstract fun init()
}
