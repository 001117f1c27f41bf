/*
 * A TextView that paints its own background. The constructor sets density-scaled sizes, padding,
 * white 14 sp text and the fill colour. onDraw fills a rounded body inset by the arrow height on
 * the arrow's side, adds a triangle pointing out of that side, and then lets the text draw on top.
 * The direction and position are fixed at construction; LeBubbleTextViewHelper creates the view
 * and places its popup with the same two values.
 */
package com.norlavik.mapsforminecraftpe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Dark rounded bubble with white text and a triangular arrow on one side. The arrow sits at the
 * relative position (0..1) along that side, kept clear of the rounded corners.
 */
public class LeBubbleView extends AppCompatTextView {
    public enum ArrowDirection {
        LEFT, TOP, RIGHT, BOTTOM
    }

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();
    private Path mArrow = new Path();
    private float mRelativePosition;
    private ArrowDirection mDirection;
    private float mArrowHeight;
    private float mCornerRadius;

    public LeBubbleView(Context context, String text, float relativePosition, ArrowDirection direction) {
        super(context);
        mRelativePosition = relativePosition;
        mDirection = direction;
        float density = getResources().getDisplayMetrics().density;
        // At density 2 this gives a 16 px arrow, 12 px corners, and padding of 24 and 16 plus 16
        // on the arrow side.
        mArrowHeight = 8 * density;
        mCornerRadius = 6 * density;
        int horizontal = (int) (12 * density);
        int vertical = (int) (8 * density);
        int arrow = (int) mArrowHeight;
        // The side with the arrow gets extra padding, so the text stays inside the rounded body.
        setPadding(horizontal + (direction == ArrowDirection.LEFT ? arrow : 0),
                vertical + (direction == ArrowDirection.TOP ? arrow : 0),
                horizontal + (direction == ArrowDirection.RIGHT ? arrow : 0),
                vertical + (direction == ArrowDirection.BOTTOM ? arrow : 0));
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setText(text);
        mPaint.setColor(0xFF323232);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        float arrow = mArrowHeight;
        // The body leaves a strip as deep as the arrow on the arrow's side, where the triangle is
        // drawn.
        mRect.set(mDirection == ArrowDirection.LEFT ? arrow : 0,
                mDirection == ArrowDirection.TOP ? arrow : 0,
                width - (mDirection == ArrowDirection.RIGHT ? arrow : 0),
                height - (mDirection == ArrowDirection.BOTTOM ? arrow : 0));
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);

        // The arrow base is twice its height; its middle is placed along the side and kept off
        // the corners.
        boolean sideArrow = mDirection == ArrowDirection.LEFT || mDirection == ArrowDirection.RIGHT;
        float length = sideArrow ? mRect.height() : mRect.width();
        float margin = mCornerRadius + arrow;
        // For a LEFT bubble 100 px tall at density 2, the margin is 12 + 16 = 28, and position 0.9
        // gives 90, clamped to 72. The triangle then spans 56 to 88, ending where the corner
        // starts. If the side is shorter than twice the margin, max wins and pos equals the
        // margin.
        float pos = Math.max(margin, Math.min(length - margin, length * mRelativePosition));
        pos += sideArrow ? mRect.top : mRect.left;
        mArrow.reset();
        switch (mDirection) {
            case LEFT:
                mArrow.moveTo(mRect.left, pos - arrow);
                // The tip touches the view's outer edge, at x 0 for LEFT and at width or height
                // for the other sides.
                mArrow.lineTo(0, pos);
                mArrow.lineTo(mRect.left, pos + arrow);
                break;
            case RIGHT:
                mArrow.moveTo(mRect.right, pos - arrow);
                mArrow.lineTo(width, pos);
                mArrow.lineTo(mRect.right, pos + arrow);
                break;
            case TOP:
                mArrow.moveTo(pos - arrow, mRect.top);
                mArrow.lineTo(pos, 0);
                mArrow.lineTo(pos + arrow, mRect.top);
                break;
            case BOTTOM:
                mArrow.moveTo(pos - arrow, mRect.bottom);
                mArrow.lineTo(pos, height);
                mArrow.lineTo(pos + arrow, mRect.bottom);
                break;
        }
        // Closing the path lets the fill cover the whole triangle.
        mArrow.close();
        canvas.drawPath(mArrow, mPaint);
        // The text is drawn last so it sits above the body; drawing it first would leave it hidden
        // under the fill.
        super.onDraw(canvas);
    }
}
