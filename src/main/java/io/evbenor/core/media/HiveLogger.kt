package io.evbenor.core.media

import io.evbenor.core.observability.ILoggerController
import io.evbenor.media.hive.IHiveLogger

/**
 * Writes the hive client's log lines to the SDK's logger.
 */
internal class HiveLogger(private val loggerController: ILoggerController) : IHiveLogger {
    /**
     * Every line goes to traceLog. The hive client's lines carry no level.
     */
    override fun log(message: String) = loggerController.traceLog(message)
}
