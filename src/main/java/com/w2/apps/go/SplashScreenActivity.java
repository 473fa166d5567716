/*
 * Shows a timed splash sequence and then hands off to either the welcome flow or the main screen.
 * onCreate inflates the layout and waits for the first global layout pass before it starts
 * showSplashScreen. From there, chained delayed runnables show the first frame, then the second
 * frame with the button, and then turn the button into a pulsing start button. A tap plays a sound
 * and, 900 ms later, opens the next activity based on WWConfiguration. Every Handler used is kept
 * in the handlers list so that onDestroy can drop pending steps, and the MediaPlayer created on
 * tap is released there too.
 */
package com.w2.apps.go;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.logging.LoggingHelper;

import java.util.LinkedList;
import java.util.List;

/**
 * activity shown in the beginning - this will perform initial splash animation
 * and then start either the welcome activity or the Main screen activity
 */
public class SplashScreenActivity extends ActivityBase {

	private static final String TAG = "SplashScreenActivity";

	/**
	 * Delay in ms from the first layout pass to the second frame.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 1200;
	/**
	 * Delay in ms from the second frame to the button transform, so the start button is ready
	 * about 1200 + 2000 = 3200 ms after layout.
	 */
	private final int SPLASH_DISPLAY_BUTTON_LENGTH = 2000;
	/**
	 * Duration of one half of the pulse: with REVERSE repeat, growing takes 1000 ms and shrinking
	 * takes another 1000 ms.
	 */
	private final int SPLASH_DISPLAY_BUTTON_ANIMATION_FREQUENCY = 1000;
	/**
	 * Delay in ms between the tap, which starts the sound, and the start of the next activity.
	 */
	private final int SPLASH_DISPLAY_DELAY_START_NEW_ACTIVITY = 900;
	/**
	 * Pairs of view id and drawable id passed to WWUtil.applyImages, with a single pair here.
	 */
	private final static int[][] imgIdTpls = {
			{ R.id.first_screen_button, R.drawable.splash_text2 }};

	/**
	 * Kept in a field so the anonymous listener can remove itself on its first call.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
	/**
	 * Created only by the start button tap and released in onDestroy.
	 */
	private MediaPlayer mMediaPlayer;
	private View rootView;
	/**
	 * Assigned in startButtonAnimation, which runs before the click listener is set, so it is
	 * non-null by the time the tap handler cancels it.
	 */
	private Animation mResize;
	/**
	 * Each Handler that posts a delayed step is added here so onDestroy can remove every pending
	 * callback; the list is set to null after that.
	 */
	private List<Handler> handlers = new LinkedList<Handler>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// Inflated with no parent so that the images can be applied to the tree before it becomes
		// the content view.
		rootView = getLayoutInflater().inflate(R.layout.activity_splash_screen, null, false);
		WWUtil.applyImages(rootView, imgIdTpls);
		setContentView(rootView);

		// important to do things in OnGlobalLayout callback, as otherwise
		// it calculates height not properly
		ViewTreeObserver vto = rootView.getViewTreeObserver();
		// Runs once: it unregisters itself before it starts the splash chain, so later layout
		// passes do not restart the sequence.
		mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				LoggingHelper.d(TAG, "onGlobalLayout");
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(
						mLayoutListener);
				showSplashScreen();
			}
		};
		vto.addOnGlobalLayoutListener(mLayoutListener);

		// finish when launched from the launcher while the task already
		// has a root activity
		if (!isTaskRoot()) {
			Intent launchIntent = getIntent();
			if (launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
					&& launchIntent.getAction() != null
					&& launchIntent.getAction().equals(Intent.ACTION_MAIN)) {
				finish();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		LoggingHelper.d(TAG, "onResume");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		LoggingHelper.d(TAG, "LifeCycle: onDestroy");
		super.onDestroy();
		/**
		 * Unbind all drawables, release and destroy all media
		 * player and handler objects
		 */
		WWUtil.unbindDrawables(rootView);
		// The player exists only if the start button was tapped.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (handlers != null) {
			for (Handler h : handlers) {
				// Passing null removes every pending runnable and message on this handler, so no
				// delayed step can touch views or start an activity after destruction.
				h.removeCallbacksAndMessages(null);
			}
			handlers = null;
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	private void showSplashScreen() {

		// Looked up after layout because this runs from the global layout callback.
		final ImageView mainFrameImage = (ImageView) findViewById(R.id.first_screen_frame_image);
		final FrameLayout mainScreenBg = (FrameLayout) findViewById(R.id.first_screen_background);
		final ImageView startButton = (ImageView) findViewById(R.id.first_screen_button);

		// show the first frame, then the second frame with the button,
		// then turn the button into the animated start button
		loadBitmap(mainFrameImage, R.drawable.splash_screen1);

		// A Handler created here binds to the main looper, so the posted steps run on the UI
		// thread.
		Handler h = new Handler();
		handlers.add(h);
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadBitmap(mainFrameImage, R.drawable.splash_screen2);
				mainScreenBg.setBackgroundColor(getResources().getColor(
						R.color.splash_screen_background));

				((View) startButton.getParent()).setVisibility(View.VISIBLE);

				Handler h = new Handler();
				handlers.add(h);
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						transformButton(startButton);
					}
				}, SPLASH_DISPLAY_BUTTON_LENGTH);
			}
		}, SPLASH_DISPLAY_LENGTH);

	}

	private void transformButton(ImageView startButton) {
		// The image is swapped before the pulse starts, so the animation runs on the final button
		// image.
		startButton.setImageResource(R.drawable.splashbutton);
		startButtonAnimation(startButton);

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the listener makes repeated taps do nothing, so only one player and one
				// delayed launch are created.
				v.setOnClickListener(null);   // one start

				// play sound
				mMediaPlayer = MediaPlayer.create(SplashScreenActivity.this,
						R.raw.rc_playbutton_sound);
				mMediaPlayer.start();
				// Stops the infinite pulse once the button is tapped.
				mResize.cancel();
				Handler h = new Handler();
				handlers.add(h);
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						// initialize is called before getInstance so that the configuration is
						// ready to read.
						WWConfiguration.initialize(SplashScreenActivity.this);
						Boolean isFirstExperience = WWConfiguration
								.getInstance().getFirstTimeUserExperience();

						// Both branches call finish, so the splash screen is not left in the back
						// stack.
						if (isFirstExperience) {
							Intent intent = new Intent(
									getApplicationContext(),
									FTUE_WelcomeActivity.class);
							startActivity(intent);
							finish();
						} else {
							Intent intent = new Intent(
									getApplicationContext(),
									MainScreenActivity.class);
							startActivity(intent);
							finish();
						}
					}
				}, SPLASH_DISPLAY_DELAY_START_NEW_ACTIVITY);
			}
		});
	}

	private void startButtonAnimation(ImageView startButton) {

		// Scales from 1.0 to 1.2 on both axes, pivoting on the view's own center (0.5, 0.5).
		mResize = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mResize.setDuration(SPLASH_DISPLAY_BUTTON_ANIMATION_FREQUENCY);
		mResize.setRepeatCount(Animation.INFINITE);
		mResize.setRepeatMode(Animation.REVERSE);

		startButton.startAnimation(mResize);
	}

	/**
	 * Has Picasso decode the resource at the full display size; for example, a 1080x1920 display
	 * gives a 1080x1920 bitmap for the image view.
	 */
	public void loadBitmap(ImageView imageView, int resId) {
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		int width = displaymetrics.widthPixels;

		WWApplication.getPicasso().load(resId).resize(width,height).into(imageView);

	}
}
