/*
 * Keeps the text, relative position and direction from the constructor. init builds the bubble
 * view and a non-focusable popup for one anchor, so it must run before show, and getBubbleView
 * returns null until then. show measures the bubble against the room beside the anchor, sizes the
 * popup to that measurement and places it from the anchor's screen position.
 * dismissBubblePopupWindow closes the popup only if it is showing.
 */
package com.norlavik.mapsforminecraftpe.widget;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Shows a LeBubbleView hint in a popup next to an anchor view, on the side the arrow points
 * from, with the arrow aimed at the anchor's centre.
 */
public class LeBubbleTextViewHelper {
    private String mText;
    /**
     * The fraction along the bubble's side where the arrow sits; LeBubbleView receives the same
     * value, so the arrow and the placement agree.
     */
    private float mRelativePosition;
    private LeBubbleView.ArrowDirection mDirection;
    private View mAnchor;
    private LeBubbleView mBubbleView;
    private PopupWindow mPopupWindow;

    public LeBubbleTextViewHelper(String text, float relativePosition, LeBubbleView.ArrowDirection direction) {
        mText = text;
        mRelativePosition = relativePosition;
        mDirection = direction;
    }

    public void init(View anchor) {
        mAnchor = anchor;
        mBubbleView = new LeBubbleView(anchor.getContext(), mText, mRelativePosition, mDirection);
        // The false argument makes the popup non-focusable, so key focus stays with the activity's
        // window.
        mPopupWindow = new PopupWindow(mBubbleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        mPopupWindow.setOutsideTouchable(false);
    }

    public LeBubbleView getBubbleView() {
        return mBubbleView;
    }

    public void show() {
        int[] location = new int[2];
        mAnchor.getLocationOnScreen(location);
        int anchorWidth = mAnchor.getWidth();
        int anchorHeight = mAnchor.getHeight();
        int screenWidth = mAnchor.getResources().getDisplayMetrics().widthPixels;
        // A bubble beside the anchor may only use the width on that side.
        int maxWidth = screenWidth;
        if (mDirection == LeBubbleView.ArrowDirection.RIGHT) {
            // A RIGHT arrow puts the bubble left of the anchor, so only the anchor's left x is
            // free. A LEFT arrow puts it on the right: with a 1080 px screen and an anchor at x
            // 900 that is 100 wide, that leaves 80 px.
            maxWidth = location[0];
        } else if (mDirection == LeBubbleView.ArrowDirection.LEFT) {
            maxWidth = screenWidth - location[0] - anchorWidth;
        }
        // AT_MOST caps the width, and the unspecified height lets long text wrap onto more lines.
        mBubbleView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int bubbleWidth = mBubbleView.getMeasuredWidth();
        int bubbleHeight = mBubbleView.getMeasuredHeight();
        mPopupWindow.setWidth(bubbleWidth);
        mPopupWindow.setHeight(bubbleHeight);

        int x;
        int y;
        switch (mDirection) {
            case LEFT:
                x = location[0] + anchorWidth;
                // Lines the arrow tip up with the anchor's vertical centre. For an anchor top of
                // 400, height 100, bubble height 60 and position 0.5: 400 + 50 − 30 = 420.
                y = location[1] + anchorHeight / 2 - (int) (bubbleHeight * mRelativePosition);
                break;
            case RIGHT:
                x = location[0] - bubbleWidth;
                y = location[1] + anchorHeight / 2 - (int) (bubbleHeight * mRelativePosition);
                break;
            case TOP:
                x = location[0] + anchorWidth / 2 - (int) (bubbleWidth * mRelativePosition);
                y = location[1] + anchorHeight;
                break;
            // BOTTOM lands here, putting the bubble directly above the anchor.
            default:
                x = location[0] + anchorWidth / 2 - (int) (bubbleWidth * mRelativePosition);
                y = location[1] - bubbleHeight;
                break;
        }
        // With NO_GRAVITY, x and y are offsets from the window's top-left, and these were computed
        // from screen coordinates.
        mPopupWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
    }

    public void dismissBubblePopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
}
