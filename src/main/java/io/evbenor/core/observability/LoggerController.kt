/*
 * Writes trace messages to Android's debug log and errors to its error log, all under one tag.
 */
package io.evbenor.core.observability

import android.util.Log

internal class LoggerController : ILoggerController {
    override fun traceLog(message: String) {
        Log.d(TAG, message)
    }

    override fun traceError(message: String) {
        Log.e(TAG, message)
    }

    private companion object {
        const val TAG = "DyteMobileClient"
    }
}
