/*
 * Shows a dialog where the user renames a connected robot, picks its personality color and chooses
 * a greeting animation, then writes those choices to the robot. onConfigureView builds the screen
 * in a fixed order, because later steps read views and fields that earlier ones set: mRobotImage,
 * mColorsParentFrame, mRobot, mRobotType and mCloseButton. Color clicks, greeting picks, name
 * edits and the Next button first check that the robot is still connected; if it is not, they
 * dismiss the dialog and open robot discovery instead. Colors and greeting previews reach the
 * robot at once, while configureNewPersonality writes the name, color and animation together and
 * posts an update event. dismiss posts either a first-run-complete or a dialog-closed event and
 * evicts the greeting animations from the cache.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.Service;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotPersonalityAnimationIndex;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.FirstTimeUserExperienceComplete;
import com.w2.libraries.chrome.events.RobotPersonalityUpdated;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.views.AnimationSelectionView;
import com.w2.logging.LoggingHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.BreakIterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RobotManagementConfigureRobotDialogFragment extends ChromeBaseDialogFragment
{
	/**
	 * Bundle key for the robot id; when the key is absent it reads back as -1, and the first
	 * connected robot is used.
	 */
	private static final String ARG_ROBOT_ID = "ARG_ROBOT_ID";
	private static final String DEFAULT_CONFIGURATION_COLOR = "YELLOW";
	private static final int _ROBOT_NAME_MAX_BYTE_LENGTH = 16;
	/**
	 * Limit counted in user-visible characters (grapheme clusters), not in chars, so a multi-char
	 * emoji counts as one.
	 */
	private static final int _ROBOT_NAME_MAX_CHARACTER_LENGTH = 10;
	private static int _EDITBOX_DEFAULT_DRAWABLE_ID = R.drawable.rounded_corners_editbox;
	/**
	 * Shown on the name box when Next is pressed with a blank name; the default drawable restores
	 * it otherwise.
	 */
	private static int _EDITBOX_ERROR_DRAWABLE_ID   = R.drawable.rounded_corners_editbox_red;


	private LinearLayout mColorsParentFrame;
	private EditText mRobotNameView;
	private RobotImpl mRobot;
	private ImageView mRobotImage;
	private RobotTypeInternal mRobotType;
	private View mRootView;
	/**
	 * Set from a swatch tag and passed to RobotPersonalityColorIndex.valueOf, so it must spell an
	 * enum constant exactly.
	 */
	private String mSelectedColorName;

	/**
	 * Normalized name when the dialog opened; used as the fallback whenever the edited name
	 * normalizes to blank.
	 */
	private String mRobotDefaultName;
	private ImageView mCloseButton;
	/**
	 * Set in setFTUE; chooses the Next behaviour, the close button's visibility and which event
	 * dismiss posts.
	 */
	private boolean mIsfirstRun;
	private AnimationSelectionView greetingsSelectionView;
	private String LOG_TAG = "RobotManagementConfigureRobotDialogFragment";


	/**
	 * Stores the robot id in the arguments; setupRobotNameEditTextAndImage reads it back through
	 * ARG_ROBOT_ID.
	 */
	public static RobotManagementConfigureRobotDialogFragment getInstance( int robotId )
	{
		Bundle args = new Bundle();
		args.putInt( ARG_ROBOT_ID, robotId );

		RobotManagementConfigureRobotDialogFragment result = new RobotManagementConfigureRobotDialogFragment();
		result.setArguments( args );
		return result;
	}

	@Override
	protected View onConfigureView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		mRootView = inflater.inflate( R.layout.dialogfragment_rm_configure_robot_view, container );
		getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );

		// Order matters: initialize sets mRobotImage and setupColorsControl sets
		// mColorsParentFrame, both used when the robot's color is shown next; setExitButtons sets
		// mCloseButton, which setFTUE hides or shows.
		initialize();
		setupColorsControl();
		setupRobotNameEditTextAndImage();
		setExitButtons();
		setFTUE( mRootView );


		// set up the animation selection controls
		greetingsSelectionView = new AnimationSelectionView( getActivity(), WWConfiguration.getGreetingAnimationImages(), onAnimationSelectedListener );
		LinearLayout settingsLayout = (LinearLayout) mRootView.findViewById( R.id.personality_settings_layout );

		// Fixed height so that the personality layout does not change dynamically
		LinearLayout.LayoutParams greetingViewLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			getResources().getDimensionPixelSize( R.dimen.chrome_greetins_selections_height ) );

		settingsLayout.addView( greetingsSelectionView, greetingViewLayoutParams );

		if ( mRobot != null )
		{
			// Picker positions sit one below the enum ordinals, so an animation with ordinal 3
			// selects position 2.
			greetingsSelectionView.setCurrentSelection( mRobot.getPersonalityAnimationIndex().ordinal() - 1 );
		}
		adjustLayout();
		return mRootView;
	}

	@Override
	public void onStart()
	{
		// Runs after the view exists, since preventBackKeystroke needs getView().
		preventBackKeystroke();
		super.onStart();
	}


	////
	////	Greeting Animation On Selected Event Handler
	////
	private AnimationSelectionView.OnSelectedListener onAnimationSelectedListener = new AnimationSelectionView.OnSelectedListener()
	{
		@Override
		public void onSelected( AnimationSelectionView view, int selection )
		{
			if ( !checkRobotFailCustomization() )
			{
				// Same array configureNewPersonality indexes, so picker position and saved
				// animation stay in step.
				RobotPersonalityAnimationIndex index = WWConfiguration.getGreetingAnimationValues()[ selection ];

				Map<String, Object> params = new HashMap<>( 3 );
				params.put( "is_ftue", RobotManagementConfigureRobotDialogFragment.this.mIsfirstRun );
				params.put( "anim", index.ordinal() );

				WWFlurry.logEvent( "CHROME_CONFIG_ANIM", params );

				// Only a preview on the robot; the choice is written to the robot in
				// configureNewPersonality.
				playAnimation( index );
			}
		}
	};

	/**
	 * Sizes the robot frame as a square 30% as wide as the capsule minus half its height; e.g. a
	 * 1920x1080 screen with 200 px of vertical and 100 px of horizontal margins gives height 880,
	 * width 1820, left part 1380 and a 414 px square.
	 */
	private void adjustLayout()
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float topBottom;
		float leftRight;

		topBottom =
			getResources().getDimensionPixelSize( R.dimen.fragment_rm_container_frame_margin_top ) +
				( 2 * getResources().getDimensionPixelSize( R.dimen.fragment_rm_top_bottom_margin ) ) +
				getResources().getDimensionPixelSize( R.dimen.fragment_rm_container_frame_margin_bottom );

		leftRight =
			( 2 * getResources().getDimensionPixelSize( R.dimen.fragment_rm_right_left_margin ) );

		int capsuleHeight = metrics.heightPixels - (int) topBottom;
		int capsuleWidth = metrics.widthPixels - (int) leftRight;
		int leftWidth = capsuleWidth - ( capsuleHeight / 2 );

		int robotViewWidth = (int)( (float) leftWidth * 0.30 );

		PercentRelativeLayout robotView = (PercentRelativeLayout) mRootView.findViewById( R.id.configure_selected_robot_main_frame );
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( robotViewWidth, robotViewWidth );
		params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

		params.setMargins(
			getResources().getDimensionPixelSize( R.dimen.personality_info_robot_frame_left_margin ),
			0,
			0,
			0 );

		robotView.setLayoutParams( params );
	}

	/**
	 * Returns "" when the input is null or cannot be encoded, otherwise the robot's
	 * hardware-normalized form of the name; needs mRobot to be set.
	 */
	private String validateRobotNameOnEdit( String s )
	{
		String ret = s;
		String result = "";

		if ( ret == null )
		{
			LoggingHelper.e( LOG_TAG, "string should never be null!" );
		}
		else
		{
			try
			{
				// Make sure the string can be utf-8 encoded
				URLEncoder.encode( ret, "UTF-8" );
			}
			catch ( UnsupportedEncodingException e)
			{
				LoggingHelper.e( LOG_TAG, "error encoding robot name to utf-8" );
				return result;
			}
			result = mRobot.getNormalizedRobotNameForHardware( s );
		}

		return result;
	}

	/**
	 * Falls back to originalName when the proposal is null or normalizes to blank; e.g. "   "
	 * trims to "" and becomes originalName.
	 */
	private String normalizeRobotName( String proposedName, String originalName )
	{
		String result = originalName;

		if ( proposedName == null )
		{
			LoggingHelper.e( LOG_TAG, "proposed name should NEVER be null!!!" );
		}
		else
		{
			String normalizedName = validateRobotNameOnEdit( proposedName );
			normalizedName = normalizedName.trim();
			if ( TextUtils.isEmpty( normalizedName ) )
			{
				normalizedName = originalName;
			}

			LoggingHelper.i( LOG_TAG, "proposed name: (" + proposedName + "), normalized name: (" + normalizedName + ")" );

			result = normalizedName;
		}

		return result;
	}

	private void setupRobotNameEditTextAndImage()
	{
		List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList( getActivity() );

		mRobotNameView = (EditText) mRootView.findViewById( R.id.configure_name );

		mRobotNameView.setOnEditorActionListener( new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				// Only logs the Done action; returning false leaves the event unconsumed so the
				// editor's default handling still runs.
				if ( actionId == EditorInfo.IME_ACTION_DONE )
				{

					Map<String, Object> params = new HashMap<>( 3 );
					params.put( "is_ftue", RobotManagementConfigureRobotDialogFragment.this.mIsfirstRun );

					WWFlurry.logEvent("CHROME_CONFIG_NAME", params );

				}
				return false;
			}
		} );

		mRobotNameView.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{

			}

			@Override
			public void onTextChanged( CharSequence s, int start, int count, int after )
			{
				// setText below fires this listener again; that nested call repeats these steps on
				// the already-normalized text.
				if ( !checkRobotFailCustomization() )
				{
					String originalName = s.toString();
					String normalizedName = originalName;

					// Saved before any replacement, because setText moves the cursor.
					int originalSelectionStart = mRobotNameView.getSelectionStart();
					int originalSelectionEnd = mRobotNameView.getSelectionEnd();

					// enforce strict 10 character maximum
					BreakIterator it = BreakIterator.getCharacterInstance();
					it.setText( normalizedName );
					int characterCount = 0;
					int next = 0;
					// Counts character boundaries and cuts at the tenth; e.g. "ABCDEFGHIJKL"
					// becomes "ABCDEFGHIJ", while shorter text passes through unchanged.
					while ( ( next = it.next() ) != BreakIterator.DONE )
					{
						characterCount++;
						if ( characterCount >= _ROBOT_NAME_MAX_CHARACTER_LENGTH )
						{
							normalizedName = normalizedName.substring( it.first(), next );
							break;
						}
					}

					normalizedName = validateRobotNameOnEdit( normalizedName );
					if ( !normalizedName.equals( originalName ) )
					{
						// we are replacing the text so we need to reset the existing selection
						mRobotNameView.setText( normalizedName );
						// The text may now be shorter than the old selection, so the cursor is
						// clamped to the new end.
						if ( originalSelectionEnd > mRobotNameView.length() )
						{
							mRobotNameView.setSelection( mRobotNameView.length() );
						}
						else
						{
							mRobotNameView.setSelection( originalSelectionStart, originalSelectionEnd );
						}
					}

				}
			}

			@Override
			public void afterTextChanged( Editable s )
			{

			}
		} );

		// With no id in the arguments the first connected robot is taken; with an id that matches
		// no robot, mRobot stays null.
		int requiredRobotId = getArguments().getInt( ARG_ROBOT_ID, -1 );
		if ( connectedRobots != null )
		{
			if ( requiredRobotId != -1 )
			{
				for ( Robot robot : connectedRobots )
				{
					if ( robot.getRobotId() == requiredRobotId )
					{
						mRobot = (RobotImpl) robot;
						break;
					}
				}
			}
			else
			{
				mRobot = (RobotImpl) connectedRobots.get( 0 );
			}

		}

		// Without a robot, the name, color and type fields stay unset and the color swatches are
		// left unhighlighted.
		if ( mRobot != null )
		{
			mRobotType = mRobot.getRobotTypeInternal();

			mRobotDefaultName = mRobot.getName();
			// If the robot's name normalizes to blank, the robot type's string becomes the default
			// name.
			mRobotDefaultName = normalizeRobotName( mRobotDefaultName, mRobotType.toString() );

			RobotPersonalityColorIndex colorIndex = mRobot.getPersonalityColorIndex();
			// A robot with no color yet starts with the default color.
			if ( colorIndex == RobotPersonalityColorIndex.NONE )
			{
				colorIndex = RobotPersonalityColorIndex.valueOf( DEFAULT_CONFIGURATION_COLOR );
			}

			mSelectedColorName = colorIndex.toString();

			mRobotNameView.setText( mRobotDefaultName );

			mRobotNameView.setSelection( mRobotNameView.length() );

			Helper.setTypeFace( "fonts/bariol_regular.ttf", mRobotNameView,getActivity() );

			Helper.setPeronalityColorToRobotImage( mSelectedColorName, mRobotType, mRobotImage, false );
			// Sends the color to the robot immediately, so the default color is applied even if
			// the user never taps a swatch.
			mRobot.setPesonalityColor( colorIndex );

			// Clears every border first so that only the robot's color shows as selected.
			resetAllColors( mColorsParentFrame );
			setSelectedColorActive( mSelectedColorName, mColorsParentFrame );
		}
	}

	private void hideSoftKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Service.INPUT_METHOD_SERVICE );
		imm.hideSoftInputFromWindow( mRobotNameView.getWindowToken(), 0 );
	}

	/**
	 * Matches swatch tags to the color name ignoring case and highlights the first match only.
	 */
	private void setSelectedColorActive( String colorName, LinearLayout parentFrame )
	{
		for ( int i = 0 ; i < parentFrame.getChildCount() ; i++ )
		{
			String searchable = (String) mColorsParentFrame.getChildAt( i ).getTag();
			if ( searchable != null )
			{
				if ( searchable.equalsIgnoreCase( colorName ) )
				{
					switchColorAsSelectedOrUnSelected( (ViewGroup) mColorsParentFrame.getChildAt( i ), true );
					break;
				}
			}
		}
	}

	/**
	 * Only tagged children are color swatches; untagged children get no listener.
	 */
	private void setupColorsControl()
	{
		mColorsParentFrame = (LinearLayout) mRootView.findViewById( R.id.personality_colors_parentframe );

		// Set on click listener on all child view of the colors
		for ( int i = 0 ; i < mColorsParentFrame.getChildCount() ; i++ )
		{
			// If child has a tag then it is a one of the colors
			if ( mColorsParentFrame.getChildAt( i ).getTag() != null )
			{
				setOnClickListenerOnThisChild( mColorsParentFrame.getChildAt( i ), mColorsParentFrame );
			}
		}
	}

	private void setOnClickListenerOnThisChild(View view , final LinearLayout parentFrame )
	{
		view.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( !checkRobotFailCustomization() )
				{
					//Set the color name based on the tag of the view
					mSelectedColorName = (String) v.getTag();
					LoggingHelper.i( LOG_TAG, "User click on %s", mSelectedColorName );

					// Reset all the other colors to unselected state
					RobotManagementConfigureRobotDialogFragment.this.resetAllColors( parentFrame );
					// Set current view as selected
					RobotManagementConfigureRobotDialogFragment.this.switchColorAsSelectedOrUnSelected( (ViewGroup) v, true );

					RobotPersonalityColorIndex colorIndex = RobotPersonalityColorIndex.valueOf( mSelectedColorName );
					mRobot.setPesonalityColor( colorIndex );

					Map<String, Object> params = new HashMap<>( 3 );
					params.put( "is_ftue", RobotManagementConfigureRobotDialogFragment.this.mIsfirstRun );
					params.put( "color", colorIndex.ordinal() );

					WWFlurry.logEvent( "CHROME_CONFIG_COLOR", params );
				}
			}
		} );
	}

	/**
	 * Finds the robot image and sets localized text and the font on the title and labels.
	 */
	private void initialize()
	{
		mRobotImage = (ImageView) mRootView.findViewById( R.id.configure_selected_robot_image );

		TextView favColor = (TextView) mRootView.findViewById( R.id.personality_favoritecolor );

		LocaManager.getInstance().setViewText( getActivity(), favColor, R.string.configure_connection_greeting );

		Helper.setTypeFace( "fonts/bariol_regular.ttf",
		                    favColor, getActivity() );

		TextView personalityTitle = (TextView) mRootView.findViewById( R.id.personality_title );
		personalityTitle.setTextColor( getActivity().getResources().getColor( R.color.blue ) );
		LocaManager.getInstance().setViewText( getActivity(), personalityTitle, R.string.configure_title );

		Helper.setTypeFace( "fonts/bariol_regular.ttf",
		                    personalityTitle, getActivity() );


		TextView configName = (TextView) mRootView.findViewById( R.id.configure_robotName );

		LocaManager.getInstance().setViewText( getActivity(), configName, R.string.configure_robot_name );
	}

	/**
	 * Un-highlights each tagged swatch; the robot image is not touched when unselecting.
	 */
	private void resetAllColors( LinearLayout parentFrame )
	{
		for ( int i = 0 ; i < parentFrame.getChildCount() ; i++ )
		{
			if ( parentFrame.getChildAt( i ).getTag() != null )
			{
				switchColorAsSelectedOrUnSelected( (ViewGroup) parentFrame.getChildAt( i ), false );
			}
		}
	}

	/**
	 * Swaps the background of the child tagged "color_border"; when selecting, it also recolors
	 * the robot image from mSelectedColorName and mRobotType, so both must be set before this is
	 * called.
	 */
	private void switchColorAsSelectedOrUnSelected( ViewGroup view, boolean isSelected )
	{
		for ( int i = 0 ; i < view.getChildCount() ; i++ )
		{
			String ring = (String) view.getChildAt( i ).getTag();
			if ( ring != null &&
				 ring.equalsIgnoreCase( "color_border" ) )
			{
				Drawable r = null;
				View currentBorder = view.getChildAt( i );

				if ( isSelected )
				{
					// If the color is selected then apply a border to it
					r = getResources().getDrawable( R.drawable.personality_color_border_selected );
					currentBorder.setBackground( r );

					LoggingHelper.v( LOG_TAG, "Color %s, Type: %s", mSelectedColorName, mRobotType.toString() );
					Helper.setPeronalityColorToRobotImage(
						mSelectedColorName,
						mRobotType,
						mRobotImage,
						false );
				}
				else
				{
					// If the color is not selected then remove the border
					r = getResources().getDrawable( R.drawable.personality_color_border_unselected );
					currentBorder.setBackground( r );
				}
			}
		}
	}

	/**
	 * Returns true after dismissing and opening robot discovery when there is no robot or it has
	 * disconnected; callers then skip their work.
	 */
	private boolean checkRobotFailCustomization()
	{
		boolean failed = false;

		if ( mRobot == null || !mRobot.isConnected() )
		{
			LoggingHelper.w( LOG_TAG, "Failed customization due to robot disconnection" );
			this.dismiss();
			RobotManagementViewDialogFragment.showRobotDiscoveryDialog( getActivity() );
			failed = true;
		}

		return failed;
	}

	private void setExitButtons()
	{
		mCloseButton = (ImageView) mRootView.findViewById( R.id.configure_fragment_close );

		mCloseButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				LoggingHelper.i( LOG_TAG, "Close button clicked, configure the robot and go to control fragment" );
				// Applies the choices without the connection check the Next button makes.
				configureNewPersonality();
				dismiss();
			}
		} );

		ImageView nextButtonView = (ImageView) mRootView.findViewById( R.id.configure_next_arrow );

		nextButtonView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( !checkRobotFailCustomization() )
				{
					LoggingHelper.i( LOG_TAG, "Next button clicked, configure the robot and go to confirm configuration dialog" );

					// A name that is blank after trimming blocks Next: the box turns red, the
					// checkmark hides and nothing is saved.
					final boolean isNameEmpty = TextUtils.isEmpty( mRobotNameView.getText().toString().trim() );

					final @DrawableRes int backgroundResourceId = isNameEmpty
						? _EDITBOX_ERROR_DRAWABLE_ID
						: _EDITBOX_DEFAULT_DRAWABLE_ID;

					final int visibility = isNameEmpty
						? View.INVISIBLE
						: View.VISIBLE;

					mRootView.findViewById( R.id.checkmark_image ).setVisibility( visibility );

					mRobotNameView.setBackground( getResources().getDrawable( backgroundResourceId ) );

					if ( !isNameEmpty )
					{
						configureNewPersonality();

						// On first run this dialog stays open under the confirmation dialog;
						// otherwise it closes.
						if ( mIsfirstRun  )
						{
							FragmentActivity activity = getActivity();
							FragmentManager fm = activity.getSupportFragmentManager();
							RobotManagementActionConfirmedDialogFragment dialog =
								RobotManagementActionConfirmedDialogFragment.getInstance(
									RobotManagementConfigureRobotDialogFragment.this,
									mRobot.getRobotId() );

							dialog.setStyle( DialogFragment.STYLE_NO_TITLE,
								android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );

							dialog.show( fm, "RobotManagementConfigureRobotDialogFragment" );

						}
						else
						{
							dismiss();
						}
					}
				}
			}
		} );
	}

	/**
	 * Does nothing unless a color was chosen; the name is normalized with the opening name as
	 * fallback.
	 */
	private void configureNewPersonality()
	{
		String robotName = normalizeRobotName( mRobotNameView.getText().toString(), mRobotDefaultName );
		if ( mSelectedColorName != null )
		{
			RobotPersonalityColorIndex clrIdx = RobotPersonalityColorIndex.valueOf( mSelectedColorName );
			try
			{
				// Uses the picker position as an index into the greeting values, the same mapping
				// the selection listener uses.
				mRobot.setPersonalityAnimation( WWConfiguration.getGreetingAnimationValues()[ greetingsSelectionView.getCurrentSelection() ] );
				mRobot.setPesonalityColor( clrIdx );
				mRobot.setName( robotName );
			}
			catch ( IllegalStateException ex )
			{
				// A robot rejecting a setting dismisses the dialog, but the update event below is
				// still posted.
				ex.printStackTrace();
				dismiss();
			}

			// Posted on this robot's own internal event bus.
			EventBusFactoryInternal.getRobotInternalEventBus( mRobot.getRobotId() ).post( new RobotPersonalityUpdated( mRobot ) );
		}

	}

	/**
	 * Hides the keyboard, closes the dialog, tells listeners why it closed, and frees the cached
	 * greeting animations.
	 */
	@Override
	public void dismiss()
	{
		hideSoftKeyboard();
		super.dismiss();
		// First run reports the experience as complete; otherwise a plain dialog-closed event is
		// posted.
		if ( mIsfirstRun )
		{
			WWEventBus.getInstance().post( new FirstTimeUserExperienceComplete() );
		}
		else
		{
			WWEventBus.getInstance().post( new EventDialogClosed() );
		}
		RobotPersonalityAnimationIndex[] animationIndexes = WWConfiguration.getGreetingAnimationValues();
		// Evicts the greetings for both DASH and DOT, whichever robot was configured.
		RobotType[] types = { RobotType.DASH, RobotType.DOT };
		for ( RobotType rt : types )
		{
			for ( int i = 0; i < animationIndexes.length; i++ )
			{
				String animationName = WWConfiguration.animationNameForGreeting( rt, animationIndexes[ i ] );
				AnimationCache.getInstance().removeAnimationWithPath( animationName );
			}
		}
	}

	/**
	 * Reads the first-run flag and styles the screen to match; needs mCloseButton to be set
	 * already.
	 */
	private void setFTUE( View rootView )
	{
		FrameLayout mainFrame = (FrameLayout) rootView.findViewById( R.id.configure_robot_view_holder );
		TextView step3MessageView = (TextView) rootView.findViewById( R.id.personality_title );

		Helper.setTypeFace( "fonts/bariol_regular.ttf",
		                    step3MessageView, getActivity() );

		mIsfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
		if ( mIsfirstRun )
		{
			mainFrame.setBackgroundColor( getActivity().getResources()
			                                           .getColor( R.color.ftue_chrome_screen_background ) );
			((View) mCloseButton.getParent()).setVisibility( View.GONE );

			step3MessageView.setTextColor( getActivity().getResources().getColor( R.color.fragment_firstrun_text_color ) );

			LocaManager.getInstance().setViewText( getActivity(), step3MessageView, R.string.ftue_step3 );
		}
		else
		{
			mainFrame.setBackgroundColor( getActivity().getResources().getColor( R.color.dark_grey ) );
			((View) mCloseButton.getParent()).setVisibility( View.VISIBLE );
		}
	}


	/**
	 * Plays nothing when no greeting animation exists for this robot type; otherwise loads it from
	 * the cache or from file and runs it on the robot.
	 */
	private void playAnimation( RobotPersonalityAnimationIndex index )
	{
		String animationName = WWConfiguration.animationNameForGreeting( mRobot.getRobotType(), index );
		if ( animationName != null )
		{
			mRobot.startCommandSetSequence(
				AnimationCache.getInstance().getAnimationFromCacheOrLoadFromFile(
					getActivity(),
					animationName ) );
		}
	}

	/**
	 * Consumes the back key; the root view is made focusable in touch mode so that it can receive
	 * key events.
	 */
	private void preventBackKeystroke()
	{
		getView().setFocusableInTouchMode( true );
		getView().setOnKeyListener( new View.OnKeyListener()
		{
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event )
			{
				if ( keyCode == KeyEvent.KEYCODE_BACK )
				{
					return true;
				}
				return false;
			}
		} );
	}
}
