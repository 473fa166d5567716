/*
 * A horizontal color slider: the user drags a thumb along a background strip that is either a
 * rainbow or a black-to-white image, and the color under the thumb's center is sent to an
 * OnColorChangedListener. Touch moves change the thumb's left margin. The thumb center is scaled
 * onto the bitmap's width, and the pixel is read from the bitmap's middle row. Reports are
 * throttled to one per 50 ms, with one delayed report that carries the latest offset. A starting
 * ratio is held back until both the container width and the thumb width have been measured by the
 * layout listeners.
 */
package com.w2.apps.go.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.w2.apps.go.R;
import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.logging.LoggingHelper;

public class ColorPickerView extends FrameLayout {
    private static final String TAG = "FragmentColorPicker";
    /**
     * Each row pairs a view id with a drawable resource, and the table is handed to
     * WWUtil.applyImages in initView.
     */
    private static final int[][] imgIdTpls = new int[][]{
            {R.id.colorpicker_dragger, R.drawable.colorpicker_dragger}
    };
    /**
     * Changes that arrive faster than this gap are merged into a single delayed report.
     */
    private static final int MIN_CHANGE_REPORT_INTERVAL_MS = 50;

    private ImageView mBackgroundImageView;
    private View mThumbView;
    /**
     * Taken from the background drawable on the first report and reused afterwards;
     * setIsBlackWhite clears it so the next report reads the new image.
     */
    private Bitmap mColoredBackgroundBitmap;
    private OnColorChangedListener mOnColorChangedListener;
    /**
     * Stays 0 until the first global layout gives a positive measured width; setInitialState uses
     * 0 to mean not yet measured.
     */
    private int mContainerWidth;
    private int mThumbWidth;
    private boolean mIsBlackWhite;
    /**
     * Ratio of the thumb along its travel, taken from the last report's scaleFactor or from
     * setStateByRatio.
     */
    private double currentPosition;
    private long mLastColorChangeReportTime;
    /**
     * Latest offset seen inside the throttle window; the delayed report uses it, so the final drag
     * position wins.
     */
    private int mLastReportedOffset;
    /**
     * Ratio saved when setInitialState arrives before measurement; 0 means nothing is pending.
     */
    private double mInitialPosition;
    /**
     * Non-null only while a delayed report is scheduled, which stops a second one from being
     * queued.
     */
    private Handler mColorChangeReportTimer;
    private Context mContext;
    private boolean marginAdjusted = false;

    /**
     * Sends the newest pending offset and clears the handler so the next burst of changes can
     * schedule again.
     */
    private Runnable mTimerTicked = new Runnable() {
        @Override
        public void run() {
            LoggingHelper.v(TAG, "Timer ticked");
            getColorValueAndReportBack(mLastReportedOffset);
            mColorChangeReportTimer = null;
        }
    };

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context) {
        this(context, null, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initView();
    }

    private void initView() {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.view_colorpicker, this);

        mBackgroundImageView = (ImageView) rootView.findViewById(R.id.colorpicker_background_image);
        // In the layout editor, image loading is skipped.
        if (!isInEditMode()) {
            WWUtil.applyImages(rootView, imgIdTpls);
            setCorrectBackgroundImage();
        }

        // Must run before hookThumbTouchEvents, because it assigns mThumbView.
        getComponentSizes(rootView);
        hookThumbTouchEvents();
    }

    private void setCorrectBackgroundImage() {
        int backgroundRes = mIsBlackWhite ? R.drawable.colorpicker_bw : R.drawable.colorpicker_rainbow;
        WWApplication.getPicasso().load(backgroundRes).into(mBackgroundImageView);
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        mOnColorChangedListener = onColorChangedListener;
    }

    private void hookThumbTouchEvents() {
        mThumbView.setOnTouchListener(new View.OnTouchListener() {
            // Captured on ACTION_DOWN and reused by UP and MOVE; it is the thumb's own params
            // object, so margin changes from applyNewLeftMargin show up here.
            FrameLayout.LayoutParams params;
            private float initialTouchOffset;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        params = (FrameLayout.LayoutParams) v.getLayoutParams();
                        // Keeps the grab point under the finger. Example: finger at raw x 300 with
                        // margin 250 gives 50, and moving to 340 sets the margin to 290.
                        initialTouchOffset = event.getRawX() - params.leftMargin;
                        v.performClick();
                        consumed = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        colorSelected(params.leftMargin + (mThumbWidth / 2));
                        consumed = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int newLeftMargin = (int) (event.getRawX() - initialTouchOffset);
                        // Clamps the margin to [0, container - thumb]. Example: a 600 px container
                        // with a 61 px thumb allows at most 539.
                        if (newLeftMargin < 0) {
                            newLeftMargin = 0;
                        } else if (newLeftMargin > mContainerWidth - mThumbWidth) {
                            newLeftMargin = mContainerWidth - mThumbWidth;
                        }
                        applyNewLeftMargin(newLeftMargin);
                        // The reported offset is the thumb's center, not its left edge.
                        colorSelected(params.leftMargin + (mThumbWidth / 2));
                        consumed = true;
                        break;
                    }
                }

                return consumed;
            }
        });
    }

    private void applyNewLeftMargin(int newLeftMargin) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mThumbView.getLayoutParams();
        params.leftMargin = newLeftMargin;
        mThumbView.setLayoutParams(params);
    }

    private void colorSelected(int offset) {
        long nowTime = System.currentTimeMillis();
        // Reports at once if more than 50 ms have passed. Otherwise it stores the offset and
        // queues one report for the rest of the window. Example: last report at 1000 and a call at
        // 1020 wait 30 ms, and later calls in that window only update the stored offset.
        if (nowTime - mLastColorChangeReportTime > MIN_CHANGE_REPORT_INTERVAL_MS) {
            getColorValueAndReportBack(offset);
        } else {
            mLastReportedOffset = offset;
            if (mColorChangeReportTimer == null) {
                mColorChangeReportTimer = new Handler();
                long waitDuration = MIN_CHANGE_REPORT_INTERVAL_MS - (nowTime - mLastColorChangeReportTime);
                LoggingHelper.v(TAG, "Timer set to tick after %dms", waitDuration);
                mColorChangeReportTimer.postDelayed(mTimerTicked, waitDuration);
            }
        }
    }

    private void getColorValueAndReportBack(int offset) {
        if (mBackgroundImageView != null) {
            if (mColoredBackgroundBitmap == null) {
                BitmapDrawable maybeDrawable = (BitmapDrawable) mBackgroundImageView.getDrawable();
                // Before the image has loaded nothing is reported, and the report time stays
                // unchanged.
                if (maybeDrawable == null) {
                    return;
                }
                mColoredBackgroundBitmap = maybeDrawable.getBitmap();
            }
            int colorBitmapWidth = mColoredBackgroundBitmap.getWidth();
            // The color is sampled along the bitmap's middle row.
            int y = mColoredBackgroundBitmap.getHeight() / 2;
            // since the dragged item only moves inside a specific area (not over the whole width) then the calculation should compensate for that
            double scaleFactor = ((double) offset - mThumbWidth / 2) / (mContainerWidth - mThumbWidth + 1);
            // Example: container 600, thumb 61 (integer half 30). An offset of 30 gives 0/540 = 0;
            // the maximum offset of 569 gives 539/540 ≈ 0.998, so a 1000 px bitmap is read at x
            // 998, inside its width.
            int onBitmapOffset = (int) (colorBitmapWidth * scaleFactor);
            LoggingHelper.v(TAG, "Bitmap width:%d,offset:%d,scaleFactor:%f,onBitmapOffset:%d", colorBitmapWidth, offset, scaleFactor, onBitmapOffset);
            int pixel = mColoredBackgroundBitmap.getPixel(onBitmapOffset, y);
            // Force saturation and value for colored pictures
            float[] hsv = new float[3];
            if (!mIsBlackWhite) {
                Color.colorToHSV(pixel, hsv);
                hsv[1] = hsv[2] = 1.0F;
                pixel = Color.HSVToColor(hsv);
            }
            // Rebuilding with Color.rgb yields a fully opaque color whatever the pixel's alpha.
            int redValue = Color.red(pixel);
            int greenValue = Color.green(pixel);
            int blueValue = Color.blue(pixel);

            if (mOnColorChangedListener != null) {
                mOnColorChangedListener.colorChanged(Color.rgb(redValue, greenValue, blueValue));
            }
            // Time is stamped after reporting and is the basis for the next throttle check.
            mLastColorChangeReportTime = System.currentTimeMillis();
            currentPosition = scaleFactor;
        }
    }

    private void getComponentSizes(final View rootView) {
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only the first positive width is kept; later layouts are ignored.
                if (mContainerWidth == 0 && rootView.getMeasuredWidth() > 0) {
                    mContainerWidth = rootView.getMeasuredWidth();
                    LoggingHelper.d(TAG, "Colorpicker measured width is %d", mContainerWidth);
                    // The pending ratio is replayed only if the thumb width is also known.
                    if (mInitialPosition != 0 && marginAdjusted) {
                        setStateByRatio(mInitialPosition);
                    }
                }
            }
        });
        mThumbView = rootView.findViewById(R.id.colorpicker_dragger_frame);
        mThumbView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // On the first layout with a width, the background is inset by half a thumb on
                // each side, so the image spans exactly the range of thumb centers.
                if (!marginAdjusted && right > 0) {
                    mThumbWidth = right - left + 1;
                    LoggingHelper.d(TAG, "Colorpicker thumb width is %d", mThumbWidth);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBackgroundImageView.getLayoutParams();
                    params.leftMargin = (int) (mThumbWidth / 2.0);
                    params.rightMargin = (int) (mThumbWidth / 2.0);
                    mBackgroundImageView.setLayoutParams(params);
                    marginAdjusted = mThumbWidth > 1;
                    // Either listener may fire first, and each replays the pending ratio only when
                    // the other measurement exists.
                    if (mInitialPosition != 0 && mContainerWidth > 0) {
                        setStateByRatio(mInitialPosition);
                    }
                }
            }
        });
    }

    public void setInitialState(double initialPosition) {
        // The position is applied now if width is known; otherwise it is stored for the layout
        // listeners.
        if (mContainerWidth != 0) {
            setStateByRatio(initialPosition);
        } else {
            mInitialPosition = initialPosition;
        }
    }

    public double getCurrentPosition() {
        return currentPosition;
    }

    private void setStateByRatio(double initialPosition) {
        int totalWidth = mContainerWidth - mThumbWidth;
        // Example: container 600 and thumb 61 give 539 px of travel; ratio 0.5 gives margin 269
        // and a center offset of 299.
        int newPos = (int) (totalWidth * initialPosition);
        applyNewLeftMargin(newPos);
        colorSelected(newPos + mThumbWidth / 2);
        // The requested ratio is recorded even when colorSelected only deferred its report.
        currentPosition = initialPosition;
    }

    public void setIsBlackWhite(boolean isBlackWhite) {
        mIsBlackWhite = isBlackWhite;
        // Drops the cached bitmap so the next report samples the new image.
        mColoredBackgroundBitmap = null;
        setCorrectBackgroundImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a queued report so the listener is not called after detach.
        if (mColorChangeReportTimer != null) {
            mColorChangeReportTimer.removeCallbacks(mTimerTicked);
            mColorChangeReportTimer = null;
        }
        WWUtil.unbindDrawables(this);
    }

}
