/*
 * Builds a MeetingInfo from the intent's authToken and baseUrl extras, registers a printing
 * listener, then runs the whole session on one IO coroutine, because init, joinRoom and leaveRoom
 * suspend. After each mute call it polls audioEnabled every 20 ms until the new state shows, so
 * the next step starts only then. leftMeeting is the state that code outside the Activity watches.
 */
package io.evbenor.example

import android.app.Activity
import android.os.Bundle
import io.evbenor.core.DyteMobileClient
import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.controllers.MeetingInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * What an app does with the SDK: it joins the meeting its intent names, turns the microphone off
 * and on, leaves, and prints each event it receives.
 */
class ExampleActivity : Activity() {
    /**
     * Volatile because the IO coroutine writes it while another thread polls it.
     */
    @Volatile
    var leftMeeting = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra throws NullPointerException from !! inside onCreate, before any
        // coroutine starts.
        val meetingInfo = MeetingInfo(
            intent.getStringExtra("authToken")!!, MeetingConfig(enableAudio = true, enableVideo = true),
            intent.getStringExtra("baseUrl")!!
        )
        val client = DyteMobileClient(this)
        client.addEventListener { println("event: $it") }
        CoroutineScope(Dispatchers.IO).launch {
            client.init(meetingInfo)
            client.joinRoom()
            val self = client.localUser
            println("joined as ${self.name}, audio ${self.audioEnabled}, video ${self.videoEnabled}")
            self.disableAudio()
            // There is no timeout, so the loop waits as long as self keeps reporting audio on.
            while (self.audioEnabled) delay(20)
            self.enableAudio()
            while (!self.audioEnabled) delay(20)
            client.leaveRoom()
            println("left the meeting, joined: ${self.getRoomJoined()}")
            leftMeeting = true
        }
    }
}
