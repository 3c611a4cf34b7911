/*
 * Supplies Android's answers to the platform interface: random UUIDs, the OS name and release, the
 * host activity, and posting to the main thread. It also reads the meeting id out of a JWT
 * payload.
 */
package io.evbenor.core.platform

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.evbenor.core.network.BaseApiService
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64
import java.util.UUID

internal class DyteAndroidPlatformUtils(private val activity: Activity) : IDytePlatformUtils {
    override fun getUuid() = UUID.randomUUID().toString()

    override fun decodeAuthToken(authToken: String): String? {
        // A token with no second dot-separated part gives null.
        val payload = authToken.split(".").getOrNull(1) ?: return null
        // Uses the URL-safe Base64 alphabet that JWT segments use. A payload that is not valid
        // Base64 or JSON throws rather than returning null.
        val claims = BaseApiService.json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload))).jsonObject
        // A missing or JSON-null meetingId gives null, while a non-primitive one throws.
        return claims["meetingId"]?.jsonPrimitive?.contentOrNull
    }

    override fun getOsName() = "Android"

    override fun getOsVersion(): String = Build.VERSION.RELEASE

    override fun getActivity(): Any = activity

    override fun runOnMainThread(block: () -> Unit) {
        // Posts instead of running inline, so the block runs later even when this is called on the
        // main thread.
        Handler(Looper.getMainLooper()).post(block)
    }
}
