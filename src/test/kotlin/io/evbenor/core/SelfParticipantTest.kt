/*
 * Drives a joined or started self participant and checks the results in the SFU, on the server and
 * in its own state. Cameras are added to Robolectric's CameraManager before a client starts, so
 * device lists and camera switching have something to work on. The other tests cover audio output
 * selection, a host muting the peer, the meeting config's effect on video, how the preset drives
 * host controls and the setup screen, and the map form of the participant.
 */
package io.evbenor.core

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import io.evbenor.core.controllers.MeetingConfig
import io.evbenor.core.media.ProducerType
import io.evbenor.core.models.DyteVideoDevice
import io.evbenor.server.MeetingServer
import io.evbenor.webrtc.VideoStreamTrack
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class SelfParticipantTest {
    private val server = MeetingServer()

    @After
    fun stop() = server.close()

    /**
     * Registers a camera with the given lens facing on the application's CameraManager shadow.
     */
    private fun addCamera(id: String, facing: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        val cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera(id, characteristics)
    }

    @Test
    fun selfControlsReachTheSfuAndTheRoom() {
        // The devices come back front then rear, matching the order the cameras were added.
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT)
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK)
        val alice = TestClient(server).join()
        val self = alice.client.localUser

        self.disableAudio()
        waitUntil { !self.audioEnabled }
        self.enableAudio()
        waitUntil { self.audioEnabled }
        self.setDisplayName("Alicia")
        waitUntil { self.name == "Alicia" }

        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        // A single built-in speaker output is set, so getAudioDevices has exactly one entry to
        // select.
        shadowOf(alice.activity.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(speaker))
        self.setAudioDevice(self.getAudioDevices().single())
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, self.getSelectedAudioDevice()?.type)

        assertEquals(listOf(DyteVideoDevice.Type.FRONT, DyteVideoDevice.Type.REAR), self.getVideoDevices().map { it.type })
        // Switching from the front camera selects the rear one, and the camera producer's track
        // becomes non-front-facing.
        self.switchCamera()
        waitUntil { self.getSelectedVideoDevice()?.type == DyteVideoDevice.Type.REAR }
        val cam = alice.container.sfuUtils.getProducers()[ProducerType.CAM.toString()]!!
        assertFalse((cam.track as VideoStreamTrack).isFrontFacing)

        // Bob has host controls, so disabling Alice's audio from his side sends DISABLE_PEER_AUDIO
        // naming Alice's peer id.
        val host = TestClient(server, participant("user-2", "Bob", host = true)).join()
        host.container.participantController.getMeetingRoomParticipants().joined.single().disableAudio()
        waitUntil { server.roomMessages.any { it.type == "DISABLE_PEER_AUDIO" } }
        val request = server.roomMessages.single { it.type == "DISABLE_PEER_AUDIO" }
        assertEquals(alice.peerId, request.payload!!.jsonObject["peerId"]!!.jsonPrimitive.content)

        assertTrue(self.getRoomJoined())
        pump { alice.client.leaveRoom() }
        assertFalse(self.getRoomJoined())
    }

    @Test
    fun switchCameraWithNoOtherCameraDoesNothing() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT)
        val self = TestClient(server).join().client.localUser

        // With only one camera, switching leaves the front camera selected.
        self.switchCamera()

        assertEquals(DyteVideoDevice.Type.FRONT, self.getSelectedVideoDevice()?.type)
    }

    @Test
    fun meetingConfigDecidesVideo() {
        // With enableVideo false, _videoEnabled stays true, but fetchVideoEnabled is false and
        // there is no video view. invalidateDefaultVideoSetting makes video count as enabled
        // despite enableVideo false.
        val videoOff = TestClient(server, config = MeetingConfig(enableAudio = true, enableVideo = false)).start()
        val forcedOn = TestClient(server, config = MeetingConfig(true, false, invalidateDefaultVideoSetting = true)).start()

        assertTrue(videoOff.client.localUser._videoEnabled)
        assertFalse(videoOff.client.localUser.fetchVideoEnabled())
        assertNull(videoOff.client.localUser.getVideoView())
        assertTrue(forcedOn.client.localUser.fetchVideoEnabled())
    }

    @Test
    fun thePresetDecidesHostControlsSetupScreenAndVideoView() {
        // The setup screen shows if video publishing, name editing or joining the stage is
        // allowed. The renamer can edit its name and the speaker can join the stage, so both show
        // it. The plain preset has none of the three, so it does not.
        val host = TestClient(server, participant(host = true)).start().client.localUser
        val plain = TestClient(server, participant(canPublishVideo = false, canEditName = false)).start().client.localUser
        val renamer = TestClient(server, participant(canPublishVideo = false)).start().client.localUser
        val speaker = TestClient(server, participant(viewType = "WEBINAR", canPublishVideo = false, canEditName = false, canJoinStage = true))
            .start().client.localUser

        assertTrue(host.canDoParticipantHostControls())
        assertFalse(plain.canDoParticipantHostControls())
        assertTrue(host.shouldShowSetupScreen() && renamer.shouldShowSetupScreen() && speaker.shouldShowSetupScreen())
        assertFalse(plain.shouldShowSetupScreen())
        assertNull(plain.getVideoView())
        assertEquals("dark", host.getDesignToken().theme)
    }

    @Test
    fun toMapHoldsTheParticipantAndItsPermissions() {
        // Permissions are denied, so both system permission flags in the map are false.
        val self = TestClient(server, permissions = false).start().client.localUser

        val map = self.toMap()

        assertEquals("Alice", map["name"])
        assertEquals(self.permissions.toMap(), map["selfPermissions"])
        assertEquals(mapOf("isCameraPermissionGranted" to false, "isMicrophonePermissionGranted" to false), map["systemPermissions"])
    }
}
