/*
 * One shared Json setup that ignores unknown keys and writes default values.
 */
package io.evbenor.core.network

import kotlinx.serialization.json.Json

internal object BaseApiService {
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
