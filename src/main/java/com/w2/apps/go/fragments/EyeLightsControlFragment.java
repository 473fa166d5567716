/*
 * Shows a ring of twelve tappable LED images around an eye graphic, plus a colour picker, and
 * mirrors both to the robot's eye light. onCreateView builds the ring and hooks up the picker.
 * Tapping an LED toggles its entry in mLightedLeds and recolours its image, while a picker change
 * recolours every lit LED. Both paths then send mCurrentColor with the lit-flags array through
 * RobotHolder. On screen the colour is first lifted by scaleBrightness, but the robot gets the
 * unscaled colour, and mLightedLeds arrives from the saved state that the base class applies after
 * the views exist.
 */
package com.w2.apps.go.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.w2.apps.go.R;
import com.w2.apps.go.robot.RobotHolder;
import com.w2.apps.go.settings.FragmentStateHolder;
import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class EyeLightsControlFragment extends FragmentWithState {
    private static final String TAG = "EyeLightsControlFragment";
    /**
     * Number of LED images laid out in the ring, and the length of the default lit-flags array.
     */
    private static final int LEDS_COUNT = 12;
    private static final int INITIAL_EYE_COLOR = 0x888888;
    /**
     * Lowest per-channel value drawn on screen; scaleBrightness maps 0..255 into 64..255.
     */
    private static final int MIN_BITMAP_BRIGHTNESS = 64;

    /**
     * Drawable shown for an unlit LED; its bitmap is also the shape that gets recoloured when an
     * LED is lit.
     */
    private int ledUiElementId = R.drawable.rc_eye_cover_0;
    /**
     * One flag per LED index, true when lit; it is null until applySavedState supplies it, so taps
     * and colour changes rely on state having been applied first.
     */
    private boolean[] mLightedLeds;
    /**
     * Unscaled colour sent to the robot; the LED images use the brightness-scaled version of it.
     */
    private int mCurrentColor = INITIAL_EYE_COLOR;

    private ColorPickerView mColorPicker;
    private ArrayList<ImageView> mAllLights;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LoggingHelper.d(TAG, "Lifecycle: createView");

        Picasso picasso = WWApplication.getPicasso();

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_eye_lights_controls, container,
                false);

        ImageView bgImg = (ImageView) rootView.findViewById(R.id.eyelights_frame_background_img);
        picasso.load(R.drawable.eye_background_detail).into(bgImg);

        // The ring must exist before state is applied, since updateLightLedsState and
        // litAllTurnedOnLeds index mAllLights by LED number.
        mAllLights = generateImageViewsForLedsIntoView((ViewGroup) rootView.findViewById(R.id.eyelights_frame));

        setUpColorPicker(rootView);

        return rootView;
    }

    private void setUpColorPicker(ViewGroup rootView) {
        mColorPicker = (ColorPickerView) rootView.findViewById(R.id.eyelights_colorpicker);
        mColorPicker.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void colorChanged(int newColor) {
                // Callbacks repeating the current colour are ignored, so only actual changes reach
                // the robot.
                if (newColor != mCurrentColor) {
                    mCurrentColor = newColor;
                    changeLightColorsAndSendToRobot();
                }
            }
        });
        mColorPicker.setIsBlackWhite(true);
    }

    private void changeLightColorsAndSendToRobot() {
        // if new color is full black, make it almost black
        if (mCurrentColor == Color.parseColor("#000000")) {
            // Storing the substitute means a later pure-black pick (0xFF000000) still differs from
            // mCurrentColor (0xFF010101) and is sent again.
            mCurrentColor = Color.parseColor("#010101");
        }
        litAllTurnedOnLeds(mCurrentColor);

        // The robot receives the raw picker colour, not the scaled one used for the images.
        RobotHolder.getInstance().setEyeLight(mCurrentColor, mLightedLeds);
    }

    private void setColorOnLedOnClick(final ImageView imageView, final int i) {
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                LoggingHelper.v(TAG, "View with tag %s,  Event %d", v.getTag(), event.getActionMasked());

                boolean result = false;
                switch (event.getActionMasked()) {
                    // only listen to touches
                    case MotionEvent.ACTION_DOWN:
                        // Each press toggles this LED and immediately resends the colour with the
                        // full flag set; moves and releases fall through and return false.
                        switchLedState(imageView, i);
                        RobotHolder.getInstance().setEyeLight(mCurrentColor, mLightedLeds);
                        result = true;
                        break;
                }
                return result;
            }
        });
    }

    private void switchLedState(ImageView imageView, int i) {
        boolean isLit = mLightedLeds[i];
        // Turning on recolours the image currently shown, which is the unlit cover bitmap, so its
        // shape is kept; turning off just restores the cover drawable.
        if (!isLit) {
            mLightedLeds[i] = true;
            int scaledColor = scaleBrightness(mCurrentColor);
            LoggingHelper.v(TAG, "Converted color %x to %x", mCurrentColor, scaledColor);
            changeImageViewColor(scaledColor, imageView);
        } else {
            mLightedLeds[i] = false;
            imageView.setImageResource(this.ledUiElementId);
        }
    }

    private void litAllTurnedOnLeds(int newColor) {
        // Only lit LEDs are repainted; unlit ones keep the cover drawable.
        mCurrentColor = newColor;
        int scaledColor = scaleBrightness(newColor);
        LoggingHelper.v(TAG, "Converted color %x to %x", newColor, scaledColor);
        for (int i = 0; i < mLightedLeds.length; i++) {
            if (mLightedLeds[i]) {
                ImageView imageView = mAllLights.get(i);
                changeImageViewColor(scaledColor, imageView);
            }
        }
    }

    private void changeImageViewColor(int newColor, ImageView imageView) {
        // The current drawable is cast to BitmapDrawable and its bitmap serves as the shape mask
        // for the new colour.
        Bitmap oldBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        Bitmap newBitmap = changeBitmapColor(oldBitmap, newColor);
        imageView.setImageBitmap(newBitmap);
    }

    private int scaleBrightness(int newColor) {
        final double NEW_RANGE = (255 - MIN_BITMAP_BRIGHTNESS);

        // Each channel is mapped linearly onto 64..255 and truncated: 0 gives 64, 255 gives 255,
        // and 128 gives (128/255)*191 = 95.87, truncated to 95, plus 64 = 159. Color.rgb makes the
        // result opaque.
        int red = (int) ((((double) Color.red(newColor)) / 255) * NEW_RANGE) + MIN_BITMAP_BRIGHTNESS;
        int green = (int) ((((double) Color.green(newColor)) / 255) * NEW_RANGE) + MIN_BITMAP_BRIGHTNESS;
        int blue = (int) ((((double) Color.blue(newColor)) / 255) * NEW_RANGE) + MIN_BITMAP_BRIGHTNESS;

        LoggingHelper.d(TAG, "setting eye light color to: (%d, %d, %d)", red, green, blue);

        return Color.rgb(red, green, blue);
    }

    private Bitmap changeBitmapColor(Bitmap myBitmap, int newColor) {
        int[] allpixels = new int[myBitmap.getHeight() * myBitmap.getWidth()];

        myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

        // The recoloured pixels go into a new bitmap of the same size and config, leaving the
        // source bitmap unchanged.
        Bitmap bmOut = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(), myBitmap.getConfig());

        for (int i = 0; i < myBitmap.getHeight() * myBitmap.getWidth(); i++) {
            // Only pixels exactly equal to Color.TRANSPARENT (all zero) keep their value; every
            // other pixel, semi-transparent edges included, becomes the solid new colour, so the
            // LED outline survives.
            if (allpixels[i] != Color.TRANSPARENT) {
                allpixels[i] = newColor;
            }
        }

        bmOut.setPixels(allpixels, 0, myBitmap.getWidth(), 0, 0, myBitmap.getWidth(), myBitmap.getHeight());

        return bmOut;
    }

    private ArrayList<ImageView> generateImageViewsForLedsIntoView(ViewGroup view) {
        ArrayList<ImageView> imageViewsList = new ArrayList<>(LEDS_COUNT);

        // With 12 LEDs each step is 30 degrees; the radians value places each image and the degree
        // value rotates it by the same angle as its position.
        double rotationAngleStep = (Math.PI * 2) / LEDS_COUNT;
        float rotationStepDegree = 360f / LEDS_COUNT;
        int marginTopOffset = (int) getResources().getDimension(R.dimen.eye_cover_top_margin);

        int ledImageWidth = (int) getResources().getDimension(R.dimen.eye_cover_width);
        int ledImageHeight = (int) getResources().getDimension(R.dimen.eye_cover_height);
        // Ring radius is half of what remains of the eye zone after one LED height, less the top
        // offset.
        int radius =
                (int) ((getResources().getDimension(R.dimen.control_eye_zone_size) - (ledImageHeight)) / 2) -
                        marginTopOffset;

        Drawable imageDrawable = getResources().getDrawable(ledUiElementId);

        for (int i = 0; i < LEDS_COUNT; i++) {
            ImageView ledImage = new ImageView(getActivity());
            ledImage.setImageDrawable(imageDrawable);
            setColorOnLedOnClick(ledImage, i);

            double rotationAngle = rotationAngleStep * i;

            // LED 0 sits at the top of the circle (angle 0 gives marginTop 0 and marginLeft 0) and
            // indices run clockwise: LED 3 lands about one radius down and right, LED 6 about two
            // radii down with marginLeft near 0.
            int marginTop = (int) (radius * (1 - Math.cos(rotationAngle)));
            int marginLeft = (int) (radius * Math.sin(rotationAngle));

            FrameLayout.LayoutParams layoutParams =
                    new FrameLayout.LayoutParams(ledImageWidth, ledImageHeight);

            layoutParams.topMargin = marginTop + marginTopOffset;
            // Adding radius to the left margin moves the circle centre so LEDs with negative sine
            // still get a non-negative margin; the top offset is added on both axes.
            layoutParams.leftMargin = marginLeft + radius + marginTopOffset;
            ledImage.setRotation(rotationStepDegree * i);
            // The index tag is what the touch listener logs.
            ledImage.setTag(String.valueOf(i));
            ledImage.setLayoutParams(layoutParams);
            view.addView(ledImage);
            imageViewsList.add(ledImage);
        }
        return imageViewsList;
    }

    private void updateLightLedsState() {
        // Every LED is recoloured and unlit ones are then reset, so afterwards lit LEDs show the
        // scaled colour and unlit ones the cover; the restored state is then sent to the robot.
        int scaledColor = scaleBrightness(mCurrentColor);
        for (int i = 0; i < mLightedLeds.length; i++) {
            ImageView imageView = mAllLights.get(i);
            changeImageViewColor(scaledColor, imageView);
            if (!mLightedLeds[i]) {
                imageView.setImageResource(this.ledUiElementId);
            }
        }
        RobotHolder.getInstance().setEyeLight(mCurrentColor, mLightedLeds);
    }

    @Override
    public void onStop() {
        LoggingHelper.d(TAG, "Lifecycle: onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LoggingHelper.d(TAG, "Lifecycle: onDestroy");
        // reset to the initial eye color
        mCurrentColor = INITIAL_EYE_COLOR;
        super.onDestroy();
    }

    @Override
    protected <T extends FragmentStateHolder.UiFragmentState> void applySavedState(T savedState) {
        FrameState state = (FrameState) savedState;

        // The picker position is restored first; the stored LED array is then adopted as-is and
        // pushed to the views and the robot.
        mColorPicker.setInitialState(state.brightness);
        mLightedLeds = state.lightedLeds;
        updateLightLedsState();
    }

    @Override
    protected <T extends FragmentStateHolder.UiFragmentState> T getCurrentState() {
        // The new FrameState holds the live mLightedLeds array itself, not a copy.
        return (T) new FrameState(mColorPicker.getCurrentPosition(), mLightedLeds);
    }

    @Override
    protected <T extends FragmentStateHolder.UiFragmentState> T defaultStateObject() {
        return (T) FrameState.defaultValues();
    }

    /**
     * Saved UI state: the picker position as brightness and one lit flag per LED.
     */
    static class FrameState implements FragmentStateHolder.UiFragmentState {
        public boolean[] lightedLeds;
        public double brightness;

        public FrameState(double brightness, boolean[] lightedLeds) {
            this.brightness = brightness;
            this.lightedLeds = lightedLeds;
        }

        public static FrameState defaultValues() {
            // Default state has all twelve LEDs lit and the picker at 0.5.
            boolean[] leds = new boolean[LEDS_COUNT];
            Arrays.fill(leds, true);
            return new FrameState(0.5, leds);
        }
    }
}
