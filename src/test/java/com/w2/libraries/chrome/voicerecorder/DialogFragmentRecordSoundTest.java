/*
 * Tests DialogFragmentRecordSound, opened with startFromActivity under the app name APP.
 * Microphone feeds TONE to every AudioRecord. record() steps through choosing a slot, recording,
 * the countdown and stopping, while dialog, view, await and tap find the fragment's views by tag,
 * waiting until they exist. The tests check that the robot receives soundProcess(TONE, 16, 1)
 * under SYSTVOICE<slot>WA and plays SYSTVOICE<slot>, and that a failed transfer keeps the raw
 * recording for a retry. They also check that a transfer ending after the activity pauses raises
 * no subscriber exception, and that the done view accepts taps when built from a context alone.
 */
package com.w2.libraries.chrome.voicerecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.robots.RobotControl;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.ChromeTestBase;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.DialogFragmentChooseRobot;
import com.w2.libraries.chrome.events.SoundRecordedSlot;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.utils.SoundFileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

import de.greenrobot.event.SubscriberExceptionEvent;

import standin.Host;
import standin.StandInRobot;

/**
 * The voice recorder against stand-in robots: a slot chosen, the countdown, a recording from the host's microphone
 * (0.1 s of a tone), sent to the robot, which keeps it under its name and plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogFragmentRecordSoundTest extends ChromeTestBase {
    private static final String APP = "GoApplication";
    private static final byte[] TONE = tone();

    private static byte[] tone() {
        // 800 signed 16-bit samples in little-endian order give 1600 bytes; sin(i·π/10) repeats
        // every 20 samples and peaks at i = 5 with 4000.
        ByteBuffer b = ByteBuffer.allocate(1600).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 800; i++) {
            b.putShort((short) (4000 * Math.sin(i * Math.PI / 10)));
        }
        return b.array();
    }

    @Before
    public void microphone() {
        // Every AudioRecord created after this reads its data from a Microphone.
        ShadowAudioRecord.setSourceProvider(new Microphone());
        // frames at the looper's pace: else the recording's 5 s progress animation moves the clock in one step
        ShadowChoreographer.setPaused(true);
    }

    /** The host's microphone: each recording hears the tone once; then reads give nothing, which ends it. */
    private static final class Microphone
            implements ShadowAudioRecord.AudioRecordSourceProvider, ShadowAudioRecord.AudioRecordSource {
        /**
         * These two fields track the recording currently being served and how many bytes of TONE
         * it has already received.
         */
        private AudioRecord heard;
        private int given;

        @Override
        public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
            // A new AudioRecord restarts at byte 0, so a re-recording hears the whole tone again.
            if (record != heard) {
                heard = record;
                given = 0;
            }
            return this;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            // Each read gives at most what is left of TONE: with size 1024 the reads return 1024,
            // then 576, then 0.
            int n = Math.min(size, TONE.length - given);
            System.arraycopy(TONE, given, buffer, offset, n);
            given += n;
            return n;
        }
    }

    @Test
    public void recordedSoundIsSentToTheRobotPlayedAndAnnounced() throws Exception {
        StandInRobot dash = standIn(true, "Dash");
        Host.connect(dash);
        Host.Events events = events(WWEventBus.getInstance());
        DialogFragmentRecordSound.startFromActivity(activity, APP);

        record(2);
        tap(R.id.button_done);
        // Slot 2 maps to the file name SYSTVOICE2WA and the played sound name SYSTVOICE2.
        waitUntil(() -> dash.files.containsKey("SYSTVOICE2WA") && "SYSTVOICE2".equals(dash.lastSound()));
        // The robot holds the processed form of the recording, not the raw bytes saved on the
        // device.
        assertArrayEquals(RobotControl.soundProcess(TONE, 16, 1), dash.files.get("SYSTVOICE2WA"));
        await(R.id.button_back_to_app);   // back to choosing a slot

        tap(R.id.close_button_image);
        // Closing the recorder announces the slots recorded in this session, here only slot 2.
        assertEquals(Collections.singletonList(2), events.await(SoundRecordedSlot.class).getSlots());
    }

    @Test
    public void chosenOfTwoRobotsFailingATransferKeepsTheRecordingForTheNextTry() throws Exception {
        StandInRobot first = standIn(true, "Dash A"), chosen = standIn(false, "Dot B");
        Host.connect(first);
        Host.connect(chosen);
        chosen.failTransfers = true;
        DialogFragmentRecordSound.startFromActivity(activity, APP);

        waitUntil(() -> view(DialogFragmentChooseRobot.DIALOG_TAG) != null);
        ListView robots = view(DialogFragmentChooseRobot.DIALOG_TAG).findViewById(R.id.robots_list_view);
        // The order of the list is not known, so the index is picked by matching the chosen
        // robot's name.
        int i = ((RobotImpl) robots.getItemAtPosition(0)).getName().equals(chosen.name) ? 0 : 1;
        shadowOf(robots).performItemClick(i);
        record(0);
        tap(R.id.button_done);
        // After the failed transfer, the dialog returns to the done step rather than moving on.
        waitUntil(() -> dialog().findViewById(R.id.button_done) != null);   // the done step again
        // The raw recording stays saved in slot 0, so a second tap on done can send it again
        // without re-recording.
        assertArrayEquals(TONE, SoundFileHelper.getContentForRecordWithIndex(APP, 0));
        assertTrue(chosen.files.isEmpty());

        chosen.failTransfers = false;
        tap(R.id.button_done);
        waitUntil(() -> chosen.files.containsKey("SYSTVOICE0WA"));
        assertArrayEquals(RobotControl.soundProcess(TONE, 16, 1), chosen.files.get("SYSTVOICE0WA"));
        // The retry reached only the robot chosen in the list and not the other connected one.
        assertFalse(first.files.containsKey("SYSTVOICE0WA"));
    }

    @Test
    public void transferEndingAfterTheRecorderClosedLeavesItClosed() throws Exception {
        RobotImpl robot = Host.connect(standIn(true, "Dash"));
        Host.Events robotEvents = events(EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()));
        DialogFragmentRecordSound.startFromActivity(activity, APP);

        record(1);
        tap(R.id.button_done);
        // Pausing closes the recorder while its transfer is still under way.
        controller.pause();   // the recorder closes while its recording is sent
        robotEvents.await(FileTransferComplete.class);
        // Runs whatever the transfer completion queued on the main looper, so any handler touching
        // the closed recorder has already run.
        shadowOf(Looper.getMainLooper()).idle();
        // EventBus posts SubscriberExceptionEvent when a subscriber throws, so an empty list means
        // no handler failed.
        assertEquals(Collections.emptyList(), robotEvents.of(SubscriberExceptionEvent.class));
        controller.resume();
    }

    @Test
    public void doneStepMadeWithItsContextOnlyTakesTaps() {
        // The test has no assertion: it passes as long as none of the three clicks throws on a
        // view built without the dialog around it.
        DoneRecordingLinearLayout done = new DoneRecordingLinearLayout(activity);
        done.findViewById(R.id.button_rerecord).performClick();
        done.findViewById(R.id.button_play).performClick();
        done.findViewById(R.id.button_done).performClick();
    }

    /** Chooses the slot, taps record, lets the countdown run and the tone be heard, then taps stop. */
    private void record(int slot) {
        // The slot buttons are found by a tag holding the slot number as text.
        waitUntil(() -> dialog() != null && dialog().findViewWithTag(String.valueOf(slot)) != null);
        dialog().findViewWithTag(String.valueOf(slot)).performClick();
        tap(R.id.button_rerecord);
        await(R.id.button_stop_recording);
        waitUntil(() -> {
            byte[] recorded = SoundFileHelper.getContentForRecordWithIndex(APP, slot);
            // Stop is tapped only after the slot file holds the whole tone (1600 bytes), so the
            // saved recording equals TONE exactly.
            return recorded != null && recorded.length == TONE.length;
        });
        tap(R.id.button_stop_recording);
    }

    private View dialog() {
        return view(DialogFragmentRecordSound.DIALOG_TAG);
    }

    private View view(String tag) {
        Fragment f = shown(tag);
        // Gives null while no fragment with that tag is shown, which lets the wait conditions poll
        // without failing.
        return f == null ? null : f.getView();
    }

    private View await(int id) {
        // Waits for both the dialog and the view, because the dialog's steps replace its views as
        // the flow moves on.
        waitUntil(() -> dialog() != null && dialog().findViewById(id) != null);
        return dialog().findViewById(id);
    }

    private void tap(int id) {
        await(id).performClick();
    }
}
