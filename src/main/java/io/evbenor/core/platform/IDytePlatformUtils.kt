package io.evbenor.core.platform

interface IDytePlatformUtils {
    /**
     * A new random id on each call.
     */
    fun getUuid(): String

    /**
     * The meeting id in the payload of a JWT auth token, or null when it names none.
     */
    fun decodeAuthToken(authToken: String): String?
    fun getOsName(): String
    fun getOsVersion(): String
    fun getActivity(): Any
    fun runOnMainThread(block: () -> Unit)
}
