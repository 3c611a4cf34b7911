/*
 * Fetches JSON from the meeting API on the IO dispatcher and decodes each body into the caller's
 * type with the shared Json. The base url and token are read from the meta controller on every
 * call, so a change there applies to the next request.
 */
package io.evbenor.core.network

import io.evbenor.core.controllers.IMetaController
import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.network.models.ParticipantDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The meeting API, over HTTP from the meeting's base url, with the auth token.
 */
class ApiClient internal constructor(private val metaController: IMetaController) {
    private val client = OkHttpClient()

    private suspend inline fun <reified T> get(path: String): T = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("${metaController.getBaseUrl()}/$path")
            .header("Authorization", "Bearer ${metaController.getAuthToken()}").build()
        // use closes the response whether decoding succeeds or throws. A non-2xx status throws
        // IllegalStateException carrying the path and the status code.
        client.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "GET $path answered ${response.code}" }
            BaseApiService.json.decodeFromString<T>(response.body!!.string())
        }
    }

    suspend fun getICEServers(): IceServersWrapper = get("iceservers")

    suspend fun getParticipantDetails(): ParticipantDetails = get("participant/details")
}
