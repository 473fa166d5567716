package com.w2.libraries.chrome.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.constants.RobotPersonalityColorIndex;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Class used to perform simple UI operations.
 *
 */
public class Helper
{
	private static String LOG_TAG = "Helper";

	/**
	 * Sets the icon and color of a robot.
	 * @param robotType Type of robot we want the icon of.
	 * @param robotPersonalityColorIndex Color of the robot.
	 * @param image The ImageView that will be updated with the robot icon.
	 */
	public static void setRobotImageAndColor(RobotTypeInternal robotType, RobotPersonalityColorIndex robotPersonalityColorIndex, ImageView image, boolean isConfigured)
	{
		// Dash and Dot share one avatar with their DFU variants. Any other type is logged and
		// falls back to the Dash avatar.
		switch (robotType)
		{
        	case DASH:
		    case DASH_DFU:
				image.setImageResource(R.drawable.chrome_avatar_dash);
				break;

			case DOT:
		    case DOT_DFU:
				image.setImageResource(R.drawable.chrome_avatar_dot);
				break;

			default:
				LoggingHelper.e(LOG_TAG, "Cannot find the icon for robot type: " + robotType);

				// Undetermined type
				// TODO determine how we want to handle undetermined robots
				image.setImageResource(R.drawable.chrome_avatar_dash);
				break;
		}

		// Green is the default, and it also covers NONE and any unlisted index.
		int bg_id = R.drawable.circle_green;

		switch (robotPersonalityColorIndex)
		{
			case BLUE:
				bg_id = R.drawable.circle_blue;
				break;

			case GREEN:
				bg_id = R.drawable.circle_green;
				break;

			case NONE:
				bg_id = R.drawable.circle_green;
				break;

			case ORANGE:
				bg_id = R.drawable.circle_orange;
				break;

			case PURPLE:
				bg_id = R.drawable.circle_purple;
				break;

			case RED:
				bg_id = R.drawable.circle_red;
				break;

			case YELLOW:
				bg_id = R.drawable.circle_yellow;
				break;

			default:
				LoggingHelper.w(LOG_TAG, "Not a valid RobotPersonalityColorIndex! Setting the colorIndex to green.");
				bg_id = R.drawable.circle_green;
				break;
		}
		
		Drawable drawable = image.getContext().getResources().getDrawable(bg_id);
		image.setBackground(drawable);
	}

	/**
	 * Sets the icon color of the robot.
	 * @param personalityColor Colorname as a string of the robot.
	 * @param robot Type of the robot we want to update the icon color of.
	 * @param image ImageView that will be updated with the color.
	 */
	public static void setPeronalityColorToRobotImage(String personalityColor, RobotTypeInternal robot, ImageView image, Boolean isConfigured)
	{
		// valueOf needs the exact constant name, case included. Any other string throws
		// IllegalArgumentException, and null throws NullPointerException.
		RobotPersonalityColorIndex colorIndex = RobotPersonalityColorIndex.valueOf(personalityColor);

		setRobotImageAndColor(robot, colorIndex, image, isConfigured);
	}

	/**
	 * Sets the font of a text view.
	 * @param fontPath Path of the font we want to set to the view.
	 * @param textView TextView that we want to change the font of.
	 * @param activity Activity whose assets hold the font.
	 */
	public static void setTypeFace(String fontPath, TextView textView, Activity activity)
	{
		// createFromAsset throws if the font cannot be loaded from the assets.
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontPath);
		textView.setTypeface(tf);
	}

    /**
     * Overload for callers that have an AssetManager but no Activity.
     */
    public static void setTypeFace(String fontPath, TextView textView, AssetManager assetsManager)
	{
		Typeface tf = Typeface.createFromAsset(assetsManager, fontPath);
		textView.setTypeface(tf);
	}

	/**
	 * Sets the font of a button.
	 * @param fontPath Path of the font we want to set to the button.
	 * @param button Button that we want to change the font of.
	 * @param activity Activity whose assets hold the font.
	 */
	public static void setTypeFace(String fontPath, Button button, Activity activity)
	{
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontPath);
		button.setTypeface(tf);
	}

	/**
	 * Sets the font of an edit text.
	 * @param fontPath Path of the font we want to set to the edit text.
	 * @param editText Edit text that we want to change the font of.
	 * @param activity Activity whose assets hold the font.
	 */
	public static void setTypeFace(String fontPath, EditText editText, Activity activity)
	{
		Typeface tf = Typeface.createFromAsset(activity.getAssets(), fontPath);
		editText.setTypeface(tf);

	}

	/**
	 * Gets all connected robots from the robot manager and returns empty list if any error will happen
	 * @param context the current Activity context from which current context we get manager
	 */
	public static List<Robot> getAllConnectedRobotsOrEmptyList(Context context)
	{
		// Starts empty so that any failure returns an empty list. APIException is reported to
		// WWFlurry and logged, and any other RuntimeException is dropped without logging.
		List<Robot> result = new ArrayList<Robot>(0);
		try
		{
			result = RobotManagerFactory.getRobotManager(context).getAllConnectedRobots();
		}
		catch (APIException e)
		{
			WWFlurry.onError("APIException", e.getDescription(), e);
			LoggingHelper.logException(e);
		}
		catch(RuntimeException e)
		{
			// runtime failures are ignored and the empty list is returned
		}

		return result;
	}
	
	/**
	 * The screen size bits are compared numerically, so LARGE and XLARGE count as tablets while
	 * SMALL and NORMAL do not.
	 */
	public static boolean IsTablet(Context context)
	{
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Check if the application is installed on the specified context
	 * @param context the current Activity context from which current context we check if app is installed
	 * @param uri the unique uri string to identify application
	 * @return true if app is installed
	 */
	public static boolean isAppInstalled(Context context, String uri)
	{
		PackageManager packageManager = context.getPackageManager();
		boolean appInstalled = false;
		try
		{
			// uri is used as a package name. NameNotFoundException means the package is not
			// installed.
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			appInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			appInstalled = false;
		}

		return appInstalled;
	}
}
