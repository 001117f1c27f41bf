// A stand-in for Google Mobile Ads' AdView (banner), written for this project.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner placeholder: light grey with a dark "Ad" in the middle, 50dp high when the layout
 * asks for wrap_content. loadAd always succeeds and calls onAdLoaded on the main thread.
 */
public class AdView extends View {
    private static final int BANNER_HEIGHT_DP = 50;

    private final Paint mBackground = new Paint();
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdListener mListener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackground.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        mBackground.setStyle(Paint.Style.FILL);
        mText.setColor(Color.rgb(0x42, 0x42, 0x42));
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
    }

    /** The listener current when the load finishes is the one told. */
    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /**
     * This always reports success and needs no ad size or unit ID, while Google's AdView throws
     * IllegalStateException when those are unset.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdLoaded();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            int banner = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    BANNER_HEIGHT_DP, getResources().getDisplayMetrics()));
            height = resolveSize(banner, heightMeasureSpec);
        } else {
            height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBackground);
        float y = getHeight() / 2f - (mText.descent() + mText.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, mText);
    }
}
