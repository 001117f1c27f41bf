/*
 * Plays a tap effect. attach2Window adds one overlay to the activity's decor view. Each bang call
 * scales the target view up from 0.6 with an overshoot, while a 600 ms value animator drives
 * onDraw to paint ten dots moving out from the view's centre. The centre, radii, progress and
 * running flag are written by bang and read by onDraw. A new bang overwrites them, so only the
 * latest burst is drawn.
 */
package com.norlavik.mapsforminecraftpe.smallbang;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Transparent full-window overlay that draws a short burst of coloured dots around a view. It
 * is not clickable, so touches pass through to the views below.
 */
public class SmallBang extends View {
    private static final int DOT_COUNT = 10;
    private static final long DURATION = 600;
    private static final int[] COLORS = {0xFFFFC107, 0xFFFF5722, 0xFFE91E63, 0xFF9C27B0, 0xFF03A9F4, 0xFF8BC34A};
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCenterX, mCenterY;
    private float mMaxRadius, mDotRadius;
    /**
     * Animated value from 0 to 1, already passed through the decelerate interpolator.
     */
    private float mProgress;
    /**
     * Gates drawing; it is cleared when the animator ends, and the invalidate after that wipes the
     * last frame.
     */
    private boolean mRunning;

    public SmallBang(Context context) {
        super(context);
    }

    /**
     * Call this once per activity and keep the result, since each call adds another full-size
     * overlay.
     */
    public static SmallBang attach2Window(Activity activity) {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        SmallBang smallBang = new SmallBang(activity);
        rootView.addView(smallBang, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return smallBang;
    }

    public void bang(final View view) {
        int[] viewLocation = new int[2];
        int[] ownLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        getLocationOnScreen(ownLocation);
        // The centre is in the overlay's own coordinates: the view's screen position minus the
        // overlay's, plus half the view's size. A view at screen (100, 300) sized 80x40, with the
        // overlay at (0, 0), gives a centre of (140, 320).
        mCenterX = viewLocation[0] - ownLocation[0] + view.getWidth() / 2f;
        mCenterY = viewLocation[1] - ownLocation[1] + view.getHeight() / 2f;
        // For an 80 px view the dots travel up to 120 px and start 10 px wide; a 16 px view gets
        // the 4 px floor instead of 2.
        int size = Math.max(view.getWidth(), view.getHeight());
        mMaxRadius = size * 1.5f;
        mDotRadius = Math.max(size / 8f, 4f);

        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.6f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.6f, 1f));
        scale.setDuration(DURATION);
        scale.setInterpolator(new OvershootInterpolator());
        scale.start();

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRunning = false;
                invalidate();
            }
        });
        // Both are set before start, so the first frame draws from the centre even when a previous
        // burst is still running.
        mRunning = true;
        mProgress = 0f;
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRunning) {
            return;
        }
        // The dots fly outwards from the centre, shrinking and fading as they go.
        float distance = mMaxRadius * mProgress;
        // At progress 0.5 for an 80 px view, the dots are 60 px out with radius 10 × 0.7 = 7 and
        // alpha 127.
        float radius = mDotRadius * (1f - mProgress * 0.6f);
        int alpha = (int) (255 * (1f - mProgress));
        for (int i = 0; i < DOT_COUNT; i++) {
            double angle = 2 * Math.PI * i / DOT_COUNT;
            // Six colours over ten dots, so dots 6 to 9 reuse the first four colours.
            mPaint.setColor(COLORS[i % COLORS.length]);
            // setAlpha comes after setColor because setColor replaces the alpha with the colour's
            // own.
            mPaint.setAlpha(alpha);
            canvas.drawCircle(mCenterX + (float) (distance * Math.cos(angle)),
                    mCenterY + (float) (distance * Math.sin(angle)), radius, mPaint);
        }
    }
}
