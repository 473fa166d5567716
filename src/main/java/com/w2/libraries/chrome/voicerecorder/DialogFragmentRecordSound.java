/*
 * A full-screen, non-cancelable dialog walks the user through recording a short sound into a
 * numbered slot and transferring it to a connected robot. A stateless4j state machine drives the
 * flow. Lifecycle callbacks, event-bus handlers and view delegates fire its triggers, and its
 * entry and exit actions swap view groups into the top and bottom frames. The normal path is Idle,
 * SearchingRobot, SelectingSlot, PrepareToRecording, Recording, DoneRecording, Transmitting, then
 * back to SelectingSlot on success or DoneRecording on failure. Close leads to Stopped, which
 * deletes the slot's local recording and dismisses; on dismiss, the slots transferred successfully
 * are posted in one SoundRecordedSlot event.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.ChromeBaseDialogFragment;
import com.w2.libraries.chrome.dialogfragments.DialogFragmentChooseRobot;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.SoundRecordedSlot;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.LabeledImageView;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentRecordSound extends ChromeBaseDialogFragment {

	/**
	 * Passed to the recording view's setRecordingMaxDuration each time Recording is entered.
	 */
	private static final int RECORDING_MAX_DURATION = 5000;

	/**
	 * Fragment tag used when startFromActivity shows the dialog.
	 */
	public static final String DIALOG_TAG = "recordDialog";

	private static final String TAG = "DialogFragmentRecordSound"; 
	
	private enum VoiceRecordingState {
		Idle,
		SearchingRobot,
		SelectingSlot,
		PrepareToRecording,
		Recording,
		DoneRecording,
		Transmitting,
		Stopped
	}

	private enum Trigger {
		SearchRobot, 
		SelectSlot,
		CancelRecording,   
		PrepareForRecording,
		StartRecording,
		StopRecording,
		Transmit,
		TransmitFailed,
		RobotDisconnected,
		Close
	}

	/**
	 * Built in onConfigureView, so onResume, onPause and every action assume that method has
	 * already run.
	 */
	private StateMachine<VoiceRecordingState, Trigger> stateMachine = null;
	
	/**
	 * One recorder is shared by the prepare step, the countdown delegate, the recording view and
	 * local playback.
	 */
	private AudioRecorder recorder = new AudioRecorder();	
	private RobotImpl activeRobot;
	/**
	 * -1 means no slot chosen yet; onSlotSelected sets it, and actionStop and the transfer pass it
	 * as-is to SoundFileHelper.
	 */
	private int recordingSlotIndex = -1;

	/**
	 * Top frame hosts the slot selection view; the bottom placeholder hosts whichever control view
	 * the current state needs.
	 */
	private FrameLayout roundedWhiteView;
	private FrameLayout bottomPlaceHolder;
	
	private TextView robotNameView;
	private ImageView robotPersonalImageView;

	private TextView titleTextView;
	private ImageButton closeButton;

	/**
	 * Slots whose transfer succeeded, kept without duplicates by _addCurrentSlotToUpdateList and
	 * reported once in dismiss.
	 */
	private List<Integer> slotWithNewRecords = new ArrayList<Integer>();
	
	/**
	 * Using for handling code logic for all attached views
	 */
	public interface ViewLoadedFromXml {
		public void addToParentView(ViewGroup parentView);
		public void setEnabled(boolean enabled);
		public void removeFromParentView();
	}

	/***
	 * Referenced to all view states that have been loaded and attached to
	 * top frame view
	 */
	private ViewLoadedFromXml topActiveView;

	/***
	 * Referenced to all view states that have been loaded and attached to
	 * bottom frame view
	 */
	private ViewLoadedFromXml bottomActiveView;
	
	
	/**
	 * The application name is stored globally first because every SoundFileHelper call in this
	 * class reads it back through WWConfiguration to locate recordings.
	 */
	public static void startFromActivity(FragmentActivity activity, String applicationName) {
		WWConfiguration.setApplicationName(applicationName);

		FragmentManager fm = activity.getSupportFragmentManager();
		DialogFragmentRecordSound dialog = new DialogFragmentRecordSound();
		dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.show(fm, DIALOG_TAG);
	}

	/**
	 * Builds the state machine before the views; it stays in Idle here, and the first trigger is
	 * fired by onResume.
	 */
	@Override
	protected View onConfigureView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {		
		// Create fsm
		stateMachine = createStateMachine();

		// Inflate the layout for this fragment
		View view =  inflater.inflate(R.layout.dialogfragment_record_audio, rootContainer, false);
		
		// Back presses and outside taps do not dismiss; the dialog ends through the Close trigger
		// reaching Stopped, or through the EventDialogClosed handler.
		setCancelable(false);
		
		roundedWhiteView = (FrameLayout)view.findViewById(R.id.active_place_top);
		bottomPlaceHolder = (FrameLayout)view.findViewById(R.id.active_place_bottom);
		
		robotNameView = (TextView)view.findViewById(R.id.about_robot_name_label);
        LocaManager.getInstance().setViewText(getActivity(), robotNameView, R.string.robot_name);               
		
		titleTextView = (TextView)view.findViewById(R.id.label_title2);
		LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.choose_robot_title2);
		
        Helper.setTypeFace("fonts/bariol_regular.ttf", robotNameView, getActivity());
        Helper.setTypeFace("fonts/bariol_regular.ttf", titleTextView, getActivity());
        
		robotPersonalImageView = (ImageView)view.findViewById(R.id.image_view_personality);
		
		closeButton = (ImageButton) view.findViewById(R.id.close_button_image);
		closeButton.setOnClickListener(closeOnClickListener);
		
		return view;
	}
	
	/**
	 * Event handling
	 */
	
	@Override
	public void onResume() {
		// Three cases on resume. No robot yet: SearchRobot moves Idle to SearchingRobot. The
		// chosen robot dropped while paused: RobotDisconnected. Connected robot with no slot
		// chosen: SelectSlot. WWEventBus registration happens only in the first two cases, while
		// the system bus is always registered.
		super.onResume();
		
		// Check to resume state
		if(activeRobot != null && !activeRobot.isConnected()) {
			WWEventBus.getInstance().register(this);
			stateMachine.fire(Trigger.RobotDisconnected);
		}
		else if(activeRobot == null) {
			WWEventBus.getInstance().register(this);
			stateMachine.fire(Trigger.SearchRobot);
		}
		else if(this.recordingSlotIndex < 0) {
			stateMachine.fire(Trigger.SelectSlot);
		}
		EventBusFactory.getSystemBus().register(this);
	}

	/**
	 * Pausing in any state but SelectingSlot or Stopped fires Close. A paused recording or
	 * transfer therefore ends in Stopped, which deletes the slot's file and dismisses; in
	 * SelectingSlot the dialog survives the pause.
	 */
	@Override
	public void onPause() {
		// Stop state when this dialog fragment paused
		if(stateMachine.getState() != VoiceRecordingState.SelectingSlot &&
				stateMachine.getState() != VoiceRecordingState.Stopped) {
			stateMachine.fire(Trigger.Close);
		}
		EventBusFactory.getSystemBus().unregister(this);
		WWEventBus.getInstance().unregister(this);
		super.onPause();		
	}
	
	/**
	 * The event is posted only if at least one transfer succeeded, e.g. slots [0,2] after two
	 * successful transfers.
	 */
	@Override
	public void dismiss() {
		// notify user-record for slot changed to all listeners
		if(slotWithNewRecords.size() > 0) {
			WWEventBus.getInstance().post(new SoundRecordedSlot(slotWithNewRecords));
		}
		super.dismiss();
	}
	
	/**
	 * activeRobot is cleared before firing so that, if Transmitting is being left, its exit
	 * action's playSoundOnRobot skips sending to the lost robot.
	 */
	public void onEventMainThread(RobotDisconnected robotDisconnectedEvent) {
		// Only react when the active robot disconnects
		if(robotDisconnectedEvent.getRobot().isSameRobot(activeRobot)) {
			activeRobot = null;
			stateMachine.fire(Trigger.RobotDisconnected);
		}
	}
	
	public void onEventMainThread(RobotConnected robotConnectedEvent) {
		// A robot is adopted only while searching without one, e.g. after the discovery dialog
		// opened by actionSearchRobot connects a robot.
		if(activeRobot == null && stateMachine.getState() == VoiceRecordingState.SearchingRobot) {
			activeRobot = (RobotImpl) robotConnectedEvent.getRobot();
			stateMachine.fire(Trigger.SelectSlot);
		}
	}
	
	/**
	 * Stops listening on WWEventBus, then dismisses if the other dialog closed without leaving a
	 * connected robot.
	 */
	public void onEventMainThread(EventDialogClosed eventDialogClosed) {
		WWEventBus.getInstance().unregister(this);
		if(activeRobot == null || !activeRobot.isConnected()) {
			dismiss();
		}
	}

	
	/**
	 * Click listeners
	 */

	private View.OnClickListener closeOnClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// Close moves most states to Stopped; in Stopped it re-enters and runs actionStop
			// again.
			stateMachine.fire(Trigger.Close);
		}
	};
	
	/**
	 * State machine actions
	 */


	Action actionSearchRobot = new Action() {	
		// Picks a robot by the count of connected robots. With zero, it opens discovery, removes
		// the top view and waits for RobotConnected. With one, it adopts that robot and fires
		// SelectSlot immediately. With several, a chooser fires SelectSlot on selection or Close
		// on cancel.
		@Override
		public void doIt() {
			activeRobot = null;

			List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
			if(connectedRobots.size() == 0) {
				RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());

				// remove current active view
				if(topActiveView != null) {
					topActiveView.removeFromParentView();
					topActiveView = null;
				}
			}
			else if (connectedRobots.size() == 1) {
				activeRobot = (RobotImpl) connectedRobots.get(0);
				// Let bypass registeration screen
				stateMachine.fire(Trigger.SelectSlot);
			}
			else {
				DialogFragmentChooseRobot.showFromActivity(getActivity(), new DialogFragmentChooseRobot.OnRobotSelectedDialogInterface() {
					
					@Override
					public void onSelected(RobotImpl robot) {
						activeRobot = robot;
						stateMachine.fire(Trigger.SelectSlot);
					}
					
					@Override
					public void onCancelled() {
						stateMachine.fire(Trigger.Close);						
					}
				});
			}
		}
	};

	/**
	 * Deletes the local recording for the current slot before dismissing, so a sound that was not
	 * transferred is discarded on Close.
	 */
	Action actionStop = new Action() {

		@Override
		public void doIt() {
			SoundFileHelper.removeUserRecordForSlot(WWConfiguration.getApplicationName(), recordingSlotIndex);
			dismiss();
		}
	};

	/**
	 * Fills the robot header and builds a fresh slot selection view in the top frame. The bottom
	 * frame gets a back-to-application view wired to the close listener. The close button is shown
	 * again because Transmitting hides it.
	 */
	Action actionSelectSlotEntry = new Action() {
		@Override
		public void doIt() {
			robotNameView.setText(activeRobot.getName());
			
			LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.record_sound_select_slot_label);
			
			Helper.setPeronalityColorToRobotImage(activeRobot.getPersonalityColorIndex().toString(), activeRobot.getRobotTypeInternal(), robotPersonalImageView, true);
			
			if(topActiveView != null) {
				topActiveView.removeFromParentView();
			}
			topActiveView = new SlotSelectionLinearLayout(getActivity(), slotSelectionDelegate);
			topActiveView.addToParentView(roundedWhiteView);
			
			bottomActiveView = new BackToApplicationFrameLayout(getActivity(), closeOnClickListener);
			bottomActiveView.addToParentView(bottomPlaceHolder);
			
			((View) closeButton.getParent()).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Slot buttons stay disabled until SelectingSlot is re-entered and recreates the top view. The
	 * countdown's delegate later fires StartRecording.
	 */
	Action actionPrepareRecordingEntry = new Action() {
		
		@Override
		public void doIt() {			
			// Disable interaction with slot button
			topActiveView.setEnabled(false);
			recorder.prepareForRecordingInSlot(recordingSlotIndex);
			LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_prepare_recording_text);
			bottomActiveView = new CounterLinearLayout(getActivity(), counterViewDelegate);
			bottomActiveView.addToParentView(bottomPlaceHolder);
			
		}
	};

	/**
	 * The recording view drives the shared recorder; its delegate fires StopRecording when it
	 * reports the end of recording.
	 */
	Action actionRecordingEntry = new Action() {
		
		@Override
		public void doIt() {
			RecordingFrameLayout recordingView = new RecordingFrameLayout(getActivity(), recorder, recordingViewDelegate);
			recordingView.setRecordingMaxDuration(RECORDING_MAX_DURATION);
			bottomActiveView = recordingView;
			bottomActiveView.addToParentView(bottomPlaceHolder);
			
			LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_recording_text);
		}
	};

	/**
	 * The fresh recording is played back through the recorder as soon as the state is entered.
	 */
	Action actionDoneRecordingEntry = new Action() {
		
		@Override
		public void doIt() {
			bottomActiveView = new DoneRecordingLinearLayout(getActivity(), doneRecordingViewDelegate);
			bottomActiveView.addToParentView(bottomPlaceHolder);
			// When we enter this state, we playback the record sound
			playRecord();			
			
			LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_save_sound_text);

		}
	};

	/**
	 * Hides the close button and streams the slot's local recording to the robot under the slot's
	 * transfer file name, updating the progress view. The transfer result is acted on only if the
	 * state is still Transmitting, so a result arriving after Close or a disconnect is ignored.
	 * Success records the slot, deletes the local file and returns to SelectingSlot. Failure keeps
	 * the file and returns to DoneRecording for another try.
	 */
	Action actionTransmittingEntry = new Action() {

		
		@Override
		public void doIt() {
			final TransmittingFrameLayout transmittingLinearLayout = new TransmittingFrameLayout(getActivity());
			bottomActiveView = transmittingLinearLayout;
			bottomActiveView.addToParentView(bottomPlaceHolder);
			
			LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.vr_transferring_text);
			
			// Hide close button
			((View) closeButton.getParent()).setVisibility(View.INVISIBLE);
			
			// Transfer recorded data to robot
			AudioTransmitter audioTransmitter = new AudioTransmitter();
			audioTransmitter.startTransferAudioFile(activeRobot, SoundFileHelper.getContentForRecordWithIndex(WWConfiguration.getApplicationName(), recordingSlotIndex), 
												SoundFileHelper.getTransferringFileNameForAudioSlot(recordingSlotIndex), new AudioTransmitter.FileUploadCallback() {
				
				@Override
				public void OnProgressUpdated(int newProgress) {
					transmittingLinearLayout.setNewProgress(newProgress);
				}
				
				@Override
				public void OnFinished(boolean isSucceed) {
					if(stateMachine.getState() != VoiceRecordingState.Transmitting) {
						// closed or robot lost while transmitting
						return;
					}
					if(isSucceed) {
						_addCurrentSlotToUpdateList();
						SoundFileHelper.removeUserRecordForSlot(WWConfiguration.getApplicationName(), recordingSlotIndex);
						stateMachine.fire(Trigger.SelectSlot);
					}
					else {
						stateMachine.fire(Trigger.TransmitFailed);
					}
				}
			});		
		}
	};
	
	/**
	 * Shared exit action for SelectingSlot, PrepareToRecording, Recording and DoneRecording, so
	 * each entry action can add its own bottom view to an empty placeholder.
	 */
	Action actionRemoveCurrentActiveViewGroup = new Action() {
		@Override
		public void doIt() {
			bottomActiveView.removeFromParentView();
		}
	};
	
	/**
	 * Runs on every exit from Transmitting, whether success, failure, close or disconnect. It
	 * restores the close button, removes the progress view and asks the robot to play the slot's
	 * sound.
	 */
	Action actionTransmittingExit = new Action() {
		
		@Override
		public void doIt() {
			((View) closeButton.getParent()).setVisibility(View.VISIBLE);
			bottomActiveView.removeFromParentView();
			playSoundOnRobot();
		}
	};
	
	/**
	 * The record controls replace the bottom view only on the first selection; later selections
	 * keep them, and they then act on the updated slot index.
	 */
	private SlotSelectionLinearLayout.SlotSelectionDelegate slotSelectionDelegate = new SlotSelectionLinearLayout.SlotSelectionDelegate() {
		
		@Override
		public void onSlotSelected(SlotSelectionLinearLayout view, int slotNumber, LabeledImageView imageView) {
			// Create record control view group
			recordingSlotIndex = slotNumber;
			
			if( !(bottomActiveView instanceof RecordControlLinearLayout) ) {
				bottomActiveView.removeFromParentView();
				bottomActiveView = new RecordControlLinearLayout(getActivity(), recordControlViewDelegate);
				bottomActiveView.addToParentView(bottomPlaceHolder);
			}
		}
	};

	private CounterLinearLayout.CounterViewDelegate counterViewDelegate = new CounterLinearLayout.CounterViewDelegate() {

		@Override
		public void onAnimationFinished(CounterLinearLayout counterLinearLayout) {
			// Resets the recorder session before StartRecording, so the recording begins from a
			// clean state.
			recorder.resetCurrentRecordingSession();
			stateMachine.fire(Trigger.StartRecording);
		}
	};

	private RecordingFrameLayout.RecordingViewDelegate recordingViewDelegate = new RecordingFrameLayout.RecordingViewDelegate() {

		@Override
		public void onRecordingFinished(RecordingFrameLayout recordingView) {
			stateMachine.fire(Trigger.StopRecording);
		}
	};
	
	private DoneRecordingLinearLayout.DoneRecordingViewDelegate doneRecordingViewDelegate = new DoneRecordingLinearLayout.DoneRecordingViewDelegate() {

		@Override
		public void onReRecordButtonClick(DoneRecordingLinearLayout doneRecordingLinearLayout) {
			// Re-recording goes back through the countdown in PrepareToRecording.
			stateMachine.fire(Trigger.PrepareForRecording);
		}
		
		@Override
		public void onPlayButtonClick(DoneRecordingLinearLayout doneRecordingLinearLayout) {
			playSoundOnRobot();
		}
		
		@Override
		public void onDoneButtonClick(DoneRecordingLinearLayout doneRecordingLinearLayout) {
			stateMachine.fire(Trigger.Transmit);
		}
	};

	private RecordControlLinearLayout.RecordControlViewDelegate recordControlViewDelegate = new RecordControlLinearLayout.RecordControlViewDelegate() {
		
		@Override
		public void onTransferClick(RecordControlLinearLayout recordControlLinearLayout) {
			
		}
		@Override
		public void onRecordButtonClick(RecordControlLinearLayout recordControlLinearLayout) {
			// Starts the countdown for the currently selected slot.
			stateMachine.fire(Trigger.PrepareForRecording);
		}
		@Override
		public void onPlayButtonClick(RecordControlLinearLayout recordControlLinearLayout) {
			playSoundOnRobot();
		}
	};
		
	
	/**
	 * Sends a one-command set that plays the file named for the slot from the robot's sound
	 * directory. With no active robot nothing is sent. An APIException is reported to Flurry with
	 * the current thread's stack trace attached.
	 */
	private void playSoundOnRobot() {
		try {			
			RobotCommandSet robotCommandSet = RobotCommandSet.emptySet();
			Speaker audio = new Speaker(SoundFileHelper.getFilenameForUserAudioSlot(recordingSlotIndex), SoundFileHelper.getSoundDirectoryOnRobot(),
					0.7);
			robotCommandSet.addCommandSound(audio);
			
			if(activeRobot!=null)
				activeRobot.sendCommandSet(robotCommandSet);
		} catch (APIException e) {
			e.setStackTrace(Thread.currentThread().getStackTrace());
			FlurryAgent.onError("APIException", e.getDescription(), e);
		}
	}

	private void playRecord() {
		recorder.playRecord();
	}
	
	/**
	 * Removes the slot if present, then appends it, so each slot appears once with the latest
	 * transfer last. E.g. [2,0] after a transfer to slot 2 becomes [0,2]. The int argument makes
	 * remove() remove by position, not by value.
	 */
	private void _addCurrentSlotToUpdateList() {
		int index = slotWithNewRecords.indexOf(recordingSlotIndex);
		if(index>=0) {
			slotWithNewRecords.remove(index);
		}
		
		slotWithNewRecords.add(recordingSlotIndex);
	}
	
	/**
	 * Transition table. A trigger not listed for the current state is rejected by stateless4j, so
	 * every fire call in this class relies on these permits.
	 */
	private StateMachine<VoiceRecordingState, Trigger> createStateMachine() {
		StateMachineConfig<VoiceRecordingState, Trigger> config = new StateMachineConfig<VoiceRecordingState, Trigger>();

		config.configure(VoiceRecordingState.Idle)
		.permit(Trigger.SearchRobot, VoiceRecordingState.SearchingRobot)
		.permit(Trigger.SelectSlot, VoiceRecordingState.SelectingSlot);

		// Re-entry on Close runs actionStop again.
		config.configure(VoiceRecordingState.Stopped).onEntry(actionStop)
		.permitReentry(Trigger.Close)
		;
		
		// Re-entry on SearchRobot or RobotDisconnected reruns the robot search.
		config.configure(VoiceRecordingState.SearchingRobot).onEntry(actionSearchRobot)
		.permitReentry(Trigger.SearchRobot)
		.permitReentry(Trigger.RobotDisconnected)
		.permit(Trigger.SelectSlot, VoiceRecordingState.SelectingSlot)
		.permit(Trigger.Close, VoiceRecordingState.Stopped);

		

		// Re-entry on SelectSlot runs the exit action and then the entry action, rebuilding both
		// frames.
		config.configure(VoiceRecordingState.SelectingSlot).onEntry(actionSelectSlotEntry)
		.onExit(actionRemoveCurrentActiveViewGroup)
		.permitReentry(Trigger.SelectSlot)
		.permit(Trigger.PrepareForRecording, VoiceRecordingState.PrepareToRecording)	
		.permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
		.permit(Trigger.Close, VoiceRecordingState.Stopped);
		

		config.configure(VoiceRecordingState.PrepareToRecording).onEntry(actionPrepareRecordingEntry)
		.onExit(actionRemoveCurrentActiveViewGroup)
		.permit(Trigger.StartRecording, VoiceRecordingState.Recording)
		.permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
		.permit(Trigger.Close, VoiceRecordingState.Stopped);
		

		config.configure(VoiceRecordingState.Recording).onEntry(actionRecordingEntry)
		.onExit(actionRemoveCurrentActiveViewGroup)
		.permit(Trigger.StopRecording, VoiceRecordingState.DoneRecording)
		.permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
		.permit(Trigger.Close, VoiceRecordingState.Stopped);

		config.configure(VoiceRecordingState.DoneRecording).onEntry(actionDoneRecordingEntry)
		.onExit(actionRemoveCurrentActiveViewGroup)
		.permit(Trigger.PrepareForRecording, VoiceRecordingState.PrepareToRecording)
		.permit(Trigger.Transmit, VoiceRecordingState.Transmitting)
		.permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
		.permit(Trigger.Close, VoiceRecordingState.Stopped);


		// A successful transfer leads to SelectingSlot, and a failed transfer leads to
		// DoneRecording.
		config.configure(VoiceRecordingState.Transmitting).onEntry(actionTransmittingEntry)
		.onExit(actionTransmittingExit)
		.permit(Trigger.SelectSlot, VoiceRecordingState.SelectingSlot)
		.permit(Trigger.TransmitFailed, VoiceRecordingState.DoneRecording)
		.permit(Trigger.RobotDisconnected, VoiceRecordingState.SearchingRobot)
		.permit(Trigger.Close, VoiceRecordingState.Stopped);		
		

		// Every dialog starts in Idle, which only accepts SearchRobot and SelectSlot.
		return new StateMachine<VoiceRecordingState, Trigger>(VoiceRecordingState.Idle, config);
	}
}
