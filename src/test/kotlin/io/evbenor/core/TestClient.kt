/*
 * Helpers shared by the tests: a ParticipantInfo builder, a pump that runs suspend calls while the
 * main looper keeps turning, a polling wait, and TestClient. TestClient pairs a Robolectric
 * Activity and its DyteMobileClient with a token made by the server. It records every event the
 * client emits. start() runs init, and join() runs start() and then joinRoom(), each step through
 * pump.
 */
package io.evbenor.core

import android.Manifest
import android.app.Activity
import android.os.Looper
import io.evbenor.core.controllers.DyteEventType
import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.controllers.MeetingInfo
import io.evbenor.core.network.info.DyteDesignToken
import io.evbenor.core.network.info.ParticipantInfo
import io.evbenor.core.network.info.SelfPermissions
import io.evbenor.server.MeetingServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Every flag becomes part of the preset: host fills the first two host-control flags, and
 * canJoinStage fills the webinar permission. The preset id is "preset-" plus the user id, for
 * example "preset-user-2".
 */
internal fun participant(
    id: String = "user-1",
    name: String = "Alice",
    viewType: String = "GROUP_CALL",
    canPublishVideo: Boolean = true,
    canEditName: Boolean = true,
    canJoinStage: Boolean = false,
    host: Boolean = false
) = ParticipantInfo(
    id = id, name = name, organizationId = "org-1",
    presetInfo = ParticipantInfo.PresetInfo(
        "preset-$id", viewType,
        SelfPermissions(
            SelfPermissions.Media(true, canPublishVideo), SelfPermissions.Miscellaneous(canEditName),
            SelfPermissions.HostControls(host, host, false), SelfPermissions.Webinar(canJoinStage)
        ),
        DyteDesignToken("dark", "rounded")
    )
)

/**
 * Runs a suspending call off the main thread while the test thread, Robolectric's main looper,
 * keeps running what is posted to it.
 */
internal fun <T> pump(block: suspend () -> T): T {
    // The block runs on IO so the test thread stays free to idle the main looper, where work
    // posted by the client runs.
    val task = CoroutineScope(Dispatchers.IO).async { block() }
    waitUntil { task.isCompleted }
    // The task has already completed, so this returns at once, and it rethrows any exception the
    // block threw.
    return runBlocking { task.await() }
}

internal fun waitUntil(condition: () -> Boolean) {
    // Gives up after 15 seconds, and check then throws IllegalStateException("timed out").
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // Each round runs the main-looper tasks posted so far and then sleeps 10 ms before testing
        // the condition again.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * One app on the stand-in server: an Activity with its DyteMobileClient and the events it got.
 */
internal class TestClient(
    server: MeetingServer,
    info: ParticipantInfo = participant(),
    config: MeetingConfig = MeetingConfig(enableAudio = true, enableVideo = true),
    meetingId: String? = "meeting-1",
    permissions: Boolean = true
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val client = DyteMobileClient(activity)
    val events = CopyOnWriteArrayList<DyteEventType>()
    val meetingInfo = MeetingInfo(server.token(info, meetingId), config, server.baseUrl)
    /**
     * Both are getters read at each access, so they report the client's state after init, not at
     * construction.
     */
    val container get() = client.controllerContainer
    val peerId get() = container.metaController.getPeerId()

    /**
     * Permissions are granted or denied before any start or join, and the listener is added first,
     * so events from init are recorded too.
     */
    init {
        val app = shadowOf(activity.application)
        val granted = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        if (permissions) app.grantPermissions(*granted) else app.denyPermissions(*granted)
        client.addEventListener { events.add(it) }
    }

    fun start() = apply { pump { client.init(meetingInfo) } }

    fun join() = apply {
        start()
        pump { client.joinRoom() }
    }

    /**
     * Inline and reified so the event type can be checked with is.
     */
    inline fun <reified T : DyteEventType> has() = events.any { it is T }
}
