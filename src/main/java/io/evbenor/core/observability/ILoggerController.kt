/*
 * Two log levels, trace and error, each taking a plain string.
 */
package io.evbenor.core.observability

interface ILoggerController {
    fun traceLog(message: String)
    fun traceError(message: String)
}
