/*
 * Checks the video views a joined client keeps for remote participants and screen shares. A
 * participant's view is cached until it is destroyed. Destroying it releases its track from both
 * the camera view and the screen-share view, and the next request makes a new view. destroyAll
 * releases every view.
 */
package io.evbenor.core

import io.evbenor.core.models.DyteScreenShareMeetingParticipant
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
    /**
     * Bob joins before Alice, so he is the single joined peer in Alice's list.
     */
    private val bob = TestClient(server, participant("user-2", "Bob")).join()
    private val alice = TestClient(server).join()
    private val bobInAlice = alice.container.participantController.getMeetingRoomParticipants().joined.single()
    private val videoUtils = alice.container.platformUtilsProvider.videoUtils

    @After
    fun stop() = server.close()

    /**
     * Shares Bob's screen and waits until Alice has the track before handing back the screen-share
     * participant.
     */
    private fun bobsScreenShare(): DyteScreenShareMeetingParticipant {
        pump { bob.container.sfuUtils.shareScreen(VideoStreamTrack("screen", false), null) }
        waitUntil { alice.container.participantController.getMeetingRoomParticipants().screenshares.singleOrNull()?._screenShareTrack != null }
        return alice.container.participantController.getMeetingRoomParticipants().screenshares.single()
    }

    @Test
    fun eachParticipantHasItsOwnView() {
        val view = bobInAlice.getVideoView()!!

        // Asking again returns the same view, built on Alice's activity and showing Bob's video
        // track.
        assertSame(view, bobInAlice.getVideoView())
        assertSame(alice.activity, view.context)
        assertSame(bobInAlice._videoTrack, view.track)
        assertNotSame(view, alice.client.localUser.getVideoView())

        val screenShare = bobsScreenShare()
        val screenView = screenShare.getScreenShareView()
        assertSame(screenShare._screenShareTrack, screenView.track)

        // Destroying Bob's views clears the tracks of both his camera view and his screen-share
        // view. After that, new views are made on request.
        videoUtils.destroyView(bobInAlice)
        assertNull(view.track)
        assertNull(screenView.track)
        assertNotSame(view, bobInAlice.getVideoView())
        assertNotSame(screenView, screenShare.getScreenShareView())
    }

    @Test
    fun destroyAllReleasesEveryView() {
        val view = bobInAlice.getVideoView()!!
        val screenView = bobsScreenShare().getScreenShareView()

        // Releases the track of every view, and the next request again builds a new view.
        videoUtils.destroyAll()

        assertNull(view.track)
        assertNull(screenView.track)
        assertNotSame(view, bobInAlice.getVideoView())
    }
}
