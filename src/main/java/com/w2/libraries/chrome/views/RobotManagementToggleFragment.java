/*
 * Shows a row of images of the connected robots, or a plus button labelled Connect when none are
 * connected, and opens the robot discovery dialog when any of them is tapped. onCreate registers
 * with the app event bus and the robot manager. updateToggleView rebuilds the row and subscribes
 * the fragment to each shown robot's internal event bus, and connect, disconnect and personality
 * events call it again. The app bus also delivers requests for a timed message bubble with a
 * pulsing robot icon and for the privacy page. onDestroy undoes all three kinds of subscription,
 * cancels the pending bubble hide and unbinds the root view's drawables.
 */
package com.w2.libraries.chrome.views;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.ChromeDialogShow;
import com.w2.libraries.chrome.events.PrivacyDialogShow;
import com.w2.libraries.chrome.events.RobotPersonalityUpdated;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

/**
 * Toggle button that opens the dialog for discovering new robots
 *
 */
public class RobotManagementToggleFragment extends Fragment {

   private static String LOG_TAG = RobotManagementToggleFragment.class.getSimpleName();
   /**
    * Bound to the main looper so the delayed bubble hide runs on the UI thread; onDestroy drops
    * its pending callbacks.
    */
   private Handler _dialogDelayHandler;

   @Override
   public void onCreate (Bundle savedInstanceState) {
      _dialogDelayHandler = new Handler(getActivity().getMainLooper());
      WWEventBus.getInstance()
                .register(this);

      // The robot manager is cast to RobotManagerImpl in order to subscribe; an APIException is
      // only logged.
      try {
         ((RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity())).subscribe(this);
      }
      catch (APIException e) {
         LoggingHelper.logException(e);
      }
      super.onCreate(savedInstanceState);
   }

   /**
    * The onEventMainThread name makes the event bus deliver on the main thread, where the row can
    * be rebuilt.
    */
   public void onEventMainThread (RobotConnected e) {
      updateToggleView();
   }

   public void onEventMainThread (RobotDisconnected e) {
      updateToggleView();
   }

   public void onEventMainThread (RobotPersonalityUpdated e) {
      updateToggleView();
   }

   public void onEventMainThread (ChromeDialogShow event) {
      String dialogText = event.getText();
      RobotType robotType = event.getRobotType();
      long durationMillis = event.getDurationMillis();
      showDialogMessage(dialogText, robotType, durationMillis);
   }

   public void onEventMainThread (PrivacyDialogShow event) {
      showPrivacyContent(event);
   }

   @Override
   public void onDestroy () {
      WWEventBus.getInstance()
                .unregister(this);
      // Unsubscribes from each robot shown by the last rebuild before the root view is released.
      for (Robot old : _shownRobots) {
         setSubscriptionState(old, false);
      }
      _dialogDelayHandler.removeCallbacksAndMessages(null);
      try {
         ((RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity())).unsubscribe(this);
      }
      catch (APIException e) {
         LoggingHelper.logException(e);
      }
      super.onDestroy();

      WWUtil.unbindDrawables(_mRootView);
      _mRootView = null;
   }

   private RelativeLayout _mRootView;
   /**
    * Starts as the shared empty list, so the unsubscribe loops have nothing to do before the first
    * rebuild; each rebuild replaces it.
    */
   private List<Robot> _shownRobots = Collections.EMPTY_LIST;

   /**
    * One listener is shared by every image in the row, including the plus button.
    */
   private View.OnClickListener toggleOnClickListener = new View.OnClickListener() {
      @Override
      public void onClick (View v) {
         RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
      }
   };

   @Override
   public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // Inflated without attaching; until _mRootView is set, updateToggleView only unsubscribes.
      _mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_rm_toggle, container, false);
      updateToggleView();
      return _mRootView;
   }

   /**
    * The isRegistered checks make repeated calls do nothing: a second register or an unregister of
    * a subscriber that is not registered is skipped. A null robot is ignored.
    */
   private void setSubscriptionState (Robot robot, boolean subscribe) {
      if (robot != null) {
         EventBus eventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
         if (subscribe && !eventBus.isRegistered(this)) {
            eventBus.register(this);
         }
         else if (!subscribe && eventBus.isRegistered(this)) {
            eventBus.unregister(this);
         }
      }
   }

   private void updateToggleView () {

      // Subscriptions to the previous robots are dropped first, so a robot that is no longer
      // connected stops sending events here.
      for (Robot old : _shownRobots) {
         setSubscriptionState(old, false);
      }

      if (_mRootView != null) {
         LinearLayout toggleLayout = (LinearLayout) _mRootView.findViewById(R.id.chrome_toggle_button);
         _shownRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());

         // Clearing first makes the rebuild replace the row rather than append to it; clipping is
         // off so children drawn past their bounds are not cut.
         toggleLayout.removeAllViews();
         toggleLayout.setClipChildren(false);

         // Square size in pixels for every image and for the Connect label.
         int dp = getResources().getDimensionPixelSize(R.dimen.fragment_toggle_button_size);

         if (_shownRobots == null || _shownRobots.size() == 0) {
            ImageView imageView = createRobotImageViewWithRobot(null);
            imageView.setOnClickListener(toggleOnClickListener);
            WWApplication.getPicasso()
                         .load(R.drawable.chrome_overall_button_plus)
                         .into(imageView);
            toggleLayout.addView(imageView, new LinearLayout.LayoutParams(dp, dp));

            // the button's word, laid over it
            TextView word = new TextView(getActivity());
            word.setText("Connect");
            // Size 10 is in sp, the unit setTextSize(float) uses.
            word.setTextSize(10);
            word.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams wordParameters = new LinearLayout.LayoutParams(dp, dp);
            // A left margin of -dp pulls the label back over the plus image; for example, with dp
            // = 48 the label starts 48 px to the left, exactly on top of it.
            wordParameters.setMargins(-dp, 0, 0, 0);
            toggleLayout.addView(word, wordParameters);
         }
         else {
            for (int i = 0; i < _shownRobots.size(); i++) {

               LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(dp, dp);

               ImageView view = createRobotImageViewWithRobot((RobotImpl) _shownRobots.get(i));
               view.setOnClickListener(toggleOnClickListener);

               // there is overlay
               if (i > 0) {
                  // Each image after the first overlaps its left neighbour by half its width; for
                  // example, dp = 48 gives a -24 px left margin, so three robots take 48 + 24 + 24
                  // = 96 px.
                  parameters.setMargins((int) (-dp * 0.5), 0, 0, 0);
               }
               else {
                  parameters.setMargins(0, 0, 0, 0);
               }

               view.setLayoutParams(parameters);
               toggleLayout.addView(view);

               // Subscribes this fragment to the robot's internal event bus; the next rebuild or
               // onDestroy drops it again.
               setSubscriptionState(_shownRobots.get(i), true);
            }
         }
      }
   }

   /**
    * With a null robot, returns a blank FIT_CENTER image for the caller to fill; otherwise colors
    * the robot image by its type and personality color name.
    */
   private ImageView createRobotImageViewWithRobot (RobotImpl robot) {

      ImageView robotImageView = new ImageView(getActivity());
      robotImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

      if (robot != null) {
         RobotTypeInternal robotTypeInternal = robot.getRobotTypeInternal();
         RobotPersonalityColorIndex personalityColor = robot.getPersonalityColorIndex();

         Helper.setPeronalityColorToRobotImage(personalityColor.toString(), robotTypeInternal, robotImageView, true);
      }

      return robotImageView;
   }

   /**
    * Without an internet connection, shows a localized alert whose message is formatted with the
    * privacy page address; with a connection, opens that address in a browser through an
    * ACTION_VIEW intent.
    */
   private void showPrivacyContent (PrivacyDialogShow event) {

      if (!WWUtil.checkInternetConnection(getContext())) {
         String title = getResources().getString(R.string.no_internet_title);
         title = LocaManager.getInstance()
                            .formatSng(title);
         String msg = getResources().getString(R.string.no_internet_msg);
         msg = LocaManager.getInstance()
                          .formatSng(msg, "https://www.company.example/privacy");
         String close = getResources().getString(R.string.dialog_ok);
         close = LocaManager.getInstance()
                            .formatSng(close);
         try {
            // No alert is shown once the fragment has no activity; exceptions while showing it are
            // logged, not thrown.
            if (this.getActivity() != null) {
               new AlertDialog.Builder(this.getActivity()).setTitle(title)
                                                          .setMessage(msg)
                                                          .setNeutralButton(close, null)
                                                          .show();
            }
         }
         catch (Exception e) {
            LoggingHelper.logException(e);
         }
      }
      else {
         Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy"));
         startActivity(browserIntent);
      }
   }

   private void showDialogMessage (String msg, RobotType robotType, long durationMillis) {

      // set message
      TextView dialogText = (TextView) _mRootView.findViewById(R.id.chrome_dialog_text);

      dialogText.setText(msg);

      // set robot image
      ImageView dialogRobot = (ImageView) _mRootView.findViewById(R.id.chrome_dialog_robot);
      // DOT gets the dot icon; DASH and every other type fall through to the dash icon.
      switch (robotType) {
         case DOT:
            dialogRobot.setImageResource(R.drawable.dot_icon);
            break;
         case DASH:
         default:
            dialogRobot.setImageResource(R.drawable.dash_icon);
            break;
      }

      // Pulses the icon about its centre between a quarter of its size and full size: 500 ms up,
      // 500 ms back, repeating forever.
      ScaleAnimation scaleAnimation = new ScaleAnimation(0.25f, 1f, 0.25f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
      scaleAnimation.setDuration(500);
      scaleAnimation.setRepeatCount(Animation.INFINITE);
      scaleAnimation.setRepeatMode(Animation.REVERSE);
      dialogRobot.startAnimation(scaleAnimation);

      final FrameLayout dialogLayout = (FrameLayout) _mRootView.findViewById(R.id.chrome_dialog);

      // Any earlier hide is cancelled first, so a new message restarts the timer; for example, a
      // 3000 ms message that arrives 1000 ms into a 5000 ms one stays up for the full 3000 ms.
      _dialogDelayHandler.removeCallbacksAndMessages(null);
      dialogLayout.setVisibility(View.VISIBLE);
      // After the delay the bubble becomes INVISIBLE and keeps its layout space.
      _dialogDelayHandler.postDelayed(new Runnable() {
         @Override
         public void run () {
            dialogLayout.setVisibility(View.INVISIBLE);
         }
      }, durationMillis);
   }
}
