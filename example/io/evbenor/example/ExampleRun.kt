/*
 * Drives ExampleActivity under Robolectric against a MeetingServer. The server gives the base URL
 * and a token for a named participant in a named meeting, which the intent carries as extras. The
 * test then blocks until the Activity sets leftMeeting, and use closes the server afterwards.
 */
package io.evbenor.example

import android.Manifest
import android.content.Intent
import io.evbenor.core.participant
import io.evbenor.core.waitUntil
import io.evbenor.server.MeetingServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example: the stand-in meeting server, then ExampleActivity against it, hosted by
 * Robolectric, until the Activity has left the meeting.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        MeetingServer().use { server ->
            val intent = Intent()
                .putExtra("baseUrl", server.baseUrl)
                .putExtra("authToken", server.token(participant(name = "Example user"), "example-meeting"))
            // Granted before setup(), because setup() runs onCreate, which starts the meeting at
            // once.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
            waitUntil { activity.leftMeeting }
        }
    }
}
