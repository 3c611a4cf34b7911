package io.evbenor.core

import io.evbenor.server.MeetingServer
import io.evbenor.webrtc.VideoStreamTrack
import org.junit.After
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
    private val server = MeetingServer()
    private val bob = TestClient(server, participant("user-2", "Bob")).join()
    private val alice = TestClient(server).join()
    private val bobInAlice = alice.container.participantController.getMeetingRoomParticipants().joined.single()
    private val videoUtils = alice.container.platformUtilsProvider.videoUtils

    @After
    fun stop() = server.close()

    @Test
    fun eachParticipantHasItsOwnView() {
        val view = bobInAlice.getVideoView()!!

        assertSame(view, bobInAlice.getVideoView())
        assertSame(alice.activity, view.context)
        assertSame(bobInAlice._videoTrack, view.track)
        assertNotSame(view, alice.client.localUser.getVideoView())

        pump { bob.container.sfuUtils.shareScreen(VideoStreamTrack("screen", false), null) }
        waitUntil { alice.container.participantController.getMeetingRoomParticipants().screenshares.isNotEmpty() }
        val screenShare = alice.container.participantController.getMeetingRoomParticipants().screenshares.single()
        waitUntil { screenShare._screenShareTrack != null }
        assertSame(screenShare._screenShareTrack, screenShare.getScreenShareView().track)

        videoUtils.destroyView(bobInAlice)
        assertNotSame(view, bobInAlice.getVideoView())
    }

    @Test
    fun destroyAllReleasesEveryView() {
        val view = bobInAlice.getVideoView()!!

        videoUtils.destroyAll()

        assertNull(view.track)
        assertNotSame(view, bobInAlice.getVideoView())
    }
}
