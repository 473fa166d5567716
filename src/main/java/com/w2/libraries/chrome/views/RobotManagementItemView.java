/*
 * Builds one robot tile for a robot-management list. It inflates a layout, looks up the image,
 * border ring, badge, name and settings views, and sets their first state from the robot's type,
 * connection, update and configuration status. The update option is read once in the constructor,
 * and later it decides whether the connecting animation hides the ring and badge. Owners drive
 * later changes through the public show methods and get taps through a TouchInterface set after
 * construction. Connecting and disconnect confirmation also animate the robot image between two
 * dimension sizes, and detaching from the window evicts the robot's greeting animation from a
 * shared cache.
 */
package com.w2.libraries.chrome.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.animations.ResizeAnimation;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

// @formatter:off
/**
 * Shows different robots.
 *
 *
 */
public class RobotManagementItemView extends FrameLayout {

   // member variables
   private static final String TAG = RobotManagementItemView.class.getSimpleName();
   /**
    * Time in milliseconds for one full 360-degree turn of the connecting circle; the turn repeats
    * without end.
    */
   private static final int ANIMATION_DURATION_MS = 2000;

   /**
    * Used to inflate the layout; initialize casts it to Activity for the font call, so it must be
    * an Activity.
    */
   private Context _context;

   // robot imageview
   private ImageView _robotImage;

   // animate views
   private ImageView _connectingCircle;
   /**
    * These two views are shown together only while a disconnect confirmation is displayed.
    */
   private ImageView _disconnectingCircle;
   private ImageView _disconnectingCross;

   // we display border and image around all cases
   private ImageView _ok;

   // exclaimation mark when robot needs update
   private View _selectedRing;

   private TextView _robotName;
   private Button _settingsButton;
   private ImageView _settingsIcon;

   /**
    * Cast from the Robot given to the constructor, so a Robot that is not a RobotImpl throws
    * ClassCastException there.
    */
   private RobotImpl _robot;
   /**
    * May be null; every listener checks it before calling, so taps do nothing until a listener is
    * set.
    */
   private TouchInterface _onTouchListener;

   // default to NONE (no icon shown)
   private UpdateManager.RobotUpdateOption _updateOption = UpdateManager.RobotUpdateOption.UPDATE_NONE;

   /**
    * Callback for the tile's owner: a tap or a long press on the robot image reports onTouchEvent,
    * and a tap on the settings button reports onTouchSettingsButtonEvent.
    */
   public interface TouchInterface {
      void onTouchEvent (RobotManagementItemView view);

      void onTouchSettingsButtonEvent (RobotManagementItemView view);
   }

   /**
    * The update option is read before initView because setRobotIconType uses it while the views
    * are first set up.
    */
   public RobotManagementItemView (Context context, Robot robot) {
      super(context);
      _context = context;
      _robot = (RobotImpl) robot;
      _updateOption = UpdateManager.getInstance()
                                   .getUpdateOptionForFirmwareOrResource(_robot);
      initView();
   }

   public void setOnTouchListener (TouchInterface touchListener) {
      _onTouchListener = touchListener;
   }

   /**
    * INVISIBLE rather than GONE keeps the layout space of the button and the icon's parent; the
    * name turns white while active and goes back to the discovery dialog name color otherwise.
    */
   public void setActiveSettingsButton (boolean visibility) {
      int vis = visibility
            ? View.VISIBLE
            : View.INVISIBLE;
      _settingsButton.setVisibility(vis);
      ((View) _settingsIcon.getParent()).setVisibility(vis);
      int textColor = visibility
            ? Color.WHITE
            : getResources().getColor(R.color.discovery_dialog_robot_name_color);
      _robotName.setTextColor(textColor);
   }

   private void initView () {

      LayoutInflater inflater = LayoutInflater.from(_context);
      // The layout is attached to this FrameLayout, so the returned view is this tile itself and
      // the lookups in initialize search its children.
      View view = inflater.inflate(R.layout.view_rm_item, this);

      initialize(view);
   }

   /**
    * Evicts the cached greeting animation whose path is built from the robot type and personality
    * animation index, so the cache drops it once the tile leaves the window.
    */
   @Override
   protected void onDetachedFromWindow () {
      if (_robot != null) {
         String path = WWConfiguration.animationNameForGreeting(_robot.getRobotType(),
                                                                _robot.getPersonalityAnimationIndex());
         AnimationCache.getInstance()
                       .removeAnimationWithPath(path);
      }
      super.onDetachedFromWindow();
   }

   private void initialize (View view) {
      _connectingCircle = (ImageView) view.findViewById(R.id.connecting_circle);
      _disconnectingCircle = (ImageView) view.findViewById(R.id.disconnecting_circle);
      _disconnectingCross = (ImageView) view.findViewById(R.id.disconnecting_cross);
      _robotImage = (ImageView) view.findViewById(R.id.robot_icon);
      _ok = (ImageView) view.findViewById(R.id.avatar_badge);
      _selectedRing = view.findViewById(R.id.avatar_border);
      _robotName = (TextView) view.findViewById(R.id.selected_item_name);
      _robotName.setText(_robot.getName());
      _settingsButton = (Button) view.findViewById(R.id.selected_item_settings_button);
      _settingsIcon = (ImageView) view.findViewById(R.id.selected_item_settings_icon);

      Helper.setTypeFace("fonts/bariol_regular.ttf", _robotName, (Activity) _context);
      // Must run after every lookup above, since it sets the image, ring and badge.
      setRobotIconType();

      // Returning true consumes the long press, so Android does not also fire the click listener
      // below for the same touch.
      _robotImage.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick (View view) {

            if (_onTouchListener != null) {
               _onTouchListener.onTouchEvent(RobotManagementItemView.this);
            }

            return true;
         }
      });

      _robotImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick (View v) {
            if (_onTouchListener != null) {
               _onTouchListener.onTouchEvent(RobotManagementItemView.this);
            }
         }
      });

      _settingsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick (View v) {
            // The analytics event is logged on every press, even when no listener is set.
            WWFlurry.logEvent("CHROME_SETTINGS_BTN");
            if (_onTouchListener != null) {
               _onTouchListener.onTouchSettingsButtonEvent(RobotManagementItemView.this);
            }
         }
      });
   }

   /**
    * Sets the robot image, then picks at most one status. The checks run in order, so an unknown
    * type wins over connected, connected wins over isDFU, and so on; for example, a connected
    * robot with an optional update shows the connected look, not the ellipsis badge. If no check
    * matches, the ring and badge keep their inflated state.
    */
   private void setRobotIconType () {

      RobotTypeInternal robotTypeInternal = _robot.getRobotTypeInternal();
      RobotPersonalityColorIndex personalityColorIndex = _robot.getPersonalityColorIndex();

      Helper.setRobotImageAndColor(robotTypeInternal, personalityColorIndex, _robotImage, true);

      if (robotTypeInternal == RobotTypeInternal.UNKNOWN) {
         LoggingHelper.i(TAG, "Case UNKNOWN");
         showNonUpdatedUI(personalityColorIndex,
                          robotTypeInternal,
                          UpdateManager.RobotUpdateOption.UPDATE_REQUIRED);
      }
      else if (_robot.isConnected()) {
         showConnected(true);
      }
      else if (_robot.isDFU()) {
         showNonUpdatedUI(personalityColorIndex,
                          robotTypeInternal,
                          UpdateManager.RobotUpdateOption.UPDATE_REQUIRED);
      }
      else if (_robot.isUnconfigured()) {
         showNonConfiguredUI(robotTypeInternal);
      }
      else if (_updateOption != UpdateManager.RobotUpdateOption.UPDATE_NONE) {
         showNonUpdatedUI(personalityColorIndex, robotTypeInternal, _updateOption);
      }
   }

   /**
    * Shows the exclamation border and makes the badge visible, with an exclamation image for
    * UPDATE_REQUIRED and an ellipsis image for UPDATE_OPTIONAL.
    */
   private void showNonUpdatedUI (RobotPersonalityColorIndex _personalityColorIndex,
                                  RobotTypeInternal robotTypeInternal,
                                  UpdateManager.RobotUpdateOption updateOption) {
      _selectedRing.setBackground(getResources().getDrawable(R.drawable.chrome_avatar_border_exclaimation));
      _selectedRing.setVisibility(View.VISIBLE);

      if (updateOption == UpdateManager.RobotUpdateOption.UPDATE_REQUIRED) {
         _ok.setImageResource(R.drawable.chrome_avatar_badge_exclaimation);
      }
      else if (updateOption == UpdateManager.RobotUpdateOption.UPDATE_OPTIONAL) {
         _ok.setImageResource(R.drawable.chrome_avatar_badge_ellipsis);
      }
      _ok.setVisibility(View.VISIBLE);
      Helper.setRobotImageAndColor(robotTypeInternal, _personalityColorIndex, _robotImage, true);
   }

   /**
    * Question-mark border and badge mark an unconfigured robot; the robot image set earlier is
    * left unchanged.
    */
   private void showNonConfiguredUI (RobotTypeInternal robotTypeInternal) {
      _selectedRing.setBackground(getResources().getDrawable(R.drawable.chrome_avatar_border_question));
      _selectedRing.setVisibility(View.VISIBLE);
      _ok.setImageResource(R.drawable.chrome_avatar_badge_question);
      _ok.setVisibility(View.VISIBLE);
   }

   public Robot getRobot () {
      return _robot;
   }

   /**
    * For robots with an update option or an unknown type, the ring and badge are hidden while
    * connecting and shown again when connecting stops.
    */
   public void showConnectingAnimation (Boolean show) {

      LoggingHelper.d(TAG, "showConnectionAnimation(%s)", (show
                                                                   ? "true"
                                                                   : "false"));

      if (_updateOption != UpdateManager.RobotUpdateOption.UPDATE_NONE || _robot.getRobotType() == RobotType.UNKNOWN) {
         int vis = show
               ? View.GONE
               : View.VISIBLE;
         _selectedRing.setVisibility(vis);
         _ok.setVisibility(vis);
      }

      animateRobotImageSize(show);

      _connectingCircle.setVisibility(show
                                            ? View.VISIBLE
                                            : View.GONE);

      if (show) {
         // start rotating circle
         float middle = getResources().getDimensionPixelSize(R.dimen.fragment_rm_ring_frame_size) / 2f;
         RotateAnimation rotate = new RotateAnimation(0, 360, middle, middle);
         rotate.setInterpolator(new LinearInterpolator());
         rotate.setRepeatCount(Animation.INFINITE);
         rotate.setDuration(ANIMATION_DURATION_MS);

         // A hardware layer lets the endless rotation redraw from a cached layer; setLayerType
         // exists only from Honeycomb on.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            _connectingCircle.setLayerType(View.LAYER_TYPE_HARDWARE, null);
         }

         _connectingCircle.startAnimation(rotate);
      }
      // Not showing, stop animation
      else {
         // Removes the endless rotation so it does not carry on when the circle is shown again.
         _connectingCircle.clearAnimation();
      }
   }

   /**
    * Toggles the badge, ring and settings button together; it is called at startup for connected
    * robots and with the inverse flag by showDisconnectConfirmation.
    */
   public void showConnected (Boolean show) {
      LoggingHelper.d(TAG, "showConnected(%s)", (show
                                                         ? "true"
                                                         : "false"));

      int vis = show
            ? View.VISIBLE
            : View.GONE;

      // show badge
      _ok.setVisibility(vis);

      _selectedRing.setVisibility(vis);
      setActiveSettingsButton(show);
   }

   public void showDisconnectConfirmation (Boolean show) {
      LoggingHelper.d(TAG, "showDisconnectConfirmation(%s)", (show
                                                                      ? "true"
                                                                      : "false"));
      // Confirming hides the connected look and runs the resize; cancelling restores the look and
      // runs the resize the other way.
      showConnected(!show);

      animateRobotImageSize(show);

      int vis = show
            ? View.VISIBLE
            : View.GONE;

      _disconnectingCircle.setVisibility(vis);
      _disconnectingCross.setVisibility(vis);
   }

   /**
    * Greying multiplies each color channel by 123/255; for example, white (255,255,255) becomes
    * (123,123,123) and a channel of 200 becomes about 96. Passing false sets a null filter, which
    * removes it. The image, ring and settings button must have non-null backgrounds.
    */
   public void showGreyedOut (Boolean show) {
      LoggingHelper.d(TAG, "showGreyedOut(%s)", (show
                                                         ? "true"
                                                         : "false"));
      ColorFilter colorFilter = null;

      if (show) {
         colorFilter = new PorterDuffColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
      }

      _connectingCircle.setColorFilter(colorFilter);
      _disconnectingCircle.setColorFilter(colorFilter);
      _robotImage.setColorFilter(colorFilter);
      _robotImage.getBackground()
                 .setColorFilter(colorFilter);
      _ok.setColorFilter(colorFilter);
      _selectedRing.getBackground()
                   .setColorFilter(colorFilter);
      _settingsButton.getBackground()
                     .setColorFilter(colorFilter);
      _settingsIcon.setColorFilter(colorFilter);

      // The settings button is disabled while greyed so it cannot be pressed.
      _settingsButton.setEnabled(!show);
   }

   /**
    * With true, the ring frame size is passed as the first width and height pair and the smallest
    * size as the second; with false, the pairs are swapped, so the two calls animate in opposite
    * directions.
    */
   private void animateRobotImageSize (boolean showConfirmationAnimation) {

      LoggingHelper.d(TAG, "animateRobotImageSize(%s)", (showConfirmationAnimation
                                                                 ? "true"
                                                                 : "false"));

      int biggestRobotAnimationSize = getResources().getDimensionPixelSize(R.dimen.fragment_rm_ring_frame_size);
      int smallestRobotAnimationSize = getResources().getDimensionPixelSize(R.dimen.view_rm_robot_animation_smallest_size);
      ResizeAnimation animation;

      if (showConfirmationAnimation) {
         animation = new ResizeAnimation(_robotImage,
                                         biggestRobotAnimationSize,
                                         biggestRobotAnimationSize,
                                         smallestRobotAnimationSize,
                                         smallestRobotAnimationSize);
      }
      else {
         animation = new ResizeAnimation(_robotImage,
                                         smallestRobotAnimationSize,
                                         smallestRobotAnimationSize,
                                         biggestRobotAnimationSize,
                                         biggestRobotAnimationSize);
      }

      _robotImage.startAnimation(animation);
   }
}
/* @formatter:on */
