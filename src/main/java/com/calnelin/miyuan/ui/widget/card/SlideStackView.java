/*
 * Stacks SlideCardView children so the top card sits highest and each card behind steps down and
 * shrinks, and lets the user fling the top card left or right to move through a User list.
 * Dragging goes through ViewDragHelper. While the top card moves, applyDragTransform pulls the
 * next two cards up a slot, and on release settleCard either flies the card off or snaps it back.
 * computeScroll drives each slide and, once idle, recycleTopCard moves the flown card to the back
 * of cards, binds it to a later user and advances position. setUsers must run before appendUsers
 * or any swipe, since both read the users list.
 */
package com.calnelin.miyuan.ui.widget.card;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Staggered Cards like the one in Tinder app
 */
public class SlideStackView extends ViewGroup {

    /**
     * Index 0 is the top card; this list's order defines each card's slot, and recycleTopCard
     * rotates the top card to the end.
     */
    private List<SlideCardView> cards = new ArrayList<>();
    private View cardBottomLayout;
    /**
     * Cards flown off screen that still wait for recycleTopCard, oldest first.
     */
    private List<View> slidingViews = new ArrayList<>();

    // The initial offset for the left and top of the childs
    private int baseLeft = 0;
    private int baseTop = 0;

    // Initial values for the size of the parent
    private int parentWidth = 0;
    private int parentHeight = 0;

    private int cardWidth = 0;
    /**
     * Pixel defaults replaced by the card_bottomOffset and card_stackOffset attributes;
     * stackOffset is the downward step between slots.
     */
    private int bottomOffset = 40;

    private int stackOffset = 40;
    private Object lock = new Object();
    private CardSwitchListener listener;
    /**
     * Index in users of the user on the top card; it stops at the last index.
     */
    private int position = 0;
    private List<User> users;
    /**
     * Set by swipeLeft and swipeRight so no drag is captured mid-slide; computeScroll clears it
     * once the helper is idle.
     */
    private boolean isAnimating = false;
    private final ViewDragHelper dragHelper;
    private GestureDetectorCompat gestureDetector;

    public SlideStackView(Context context) {
        this(context, null);
    }

    public SlideStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.card);
        bottomOffset = (int) typedArray.getDimension(R.styleable.card_bottomOffset, bottomOffset);
        stackOffset = (int) typedArray.getDimension(R.styleable.card_stackOffset, stackOffset);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        typedArray.recycle();
        gestureDetector = new GestureDetectorCompat(context, new ScrollGestureListener());
    }

    /**
     * Direction 0 flies the top card past the left edge and 1 past the right edge, both ending at
     * top 100 px. It returns early when the top card is hidden or already sliding, so repeated
     * calls never queue the same card twice.
     */
    private void slideTopCard(int swipeDirection) {
        synchronized (lock) {
            final View card = cards.get(0);
            if (card.getVisibility() != View.VISIBLE) return;
            if (slidingViews.contains(card)) return;

            int endX = 0;
            if (swipeDirection == 0) {
                //向左滑动
                endX = -cardWidth;
            } else if (swipeDirection == 1) {
                //向右滑动
                endX = parentWidth;
            }
            if (endX != 0) {
                slidingViews.add(card);
                if (dragHelper.smoothSlideViewTo(card, endX, 100)) {
                    ViewCompat.postInvalidateOnAnimation(this);
                }
            }
            if (swipeDirection >= 0 && listener != null) {
                listener.onCardSwiped(position, swipeDirection);
            }
        }
    }

    /**
     * Progress is the horizontal plus vertical distance from rest over 400 px. Moving 100 right
     * and 60 down gives 0.4, so the next card moves 40% toward the top slot and the one after it
     * 20%; from 480 px both are clamped to 1.
     */
    private void applyDragTransform(View capturedChild) {
        int totalMoved = Math.abs(capturedChild.getLeft() - baseLeft)
                + Math.abs(capturedChild.getTop() - baseTop);
        float distance = totalMoved / 400.0f;

        float afterNextPercent = Math.min(Math.max(0, distance - 0.2f), 1);

        distance = Math.min(distance, 1);
        applyStackOffset(capturedChild, distance, 1);
        applyStackOffset(capturedChild, afterNextPercent, 2);
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only cards[0] can be grabbed, and only once users are loaded, while it is visible at
            // full scale and no button swipe runs.
            return child != cardBottomLayout && users != null && users.size() != 0
                    && child.getVisibility() == VISIBLE
                    && child.getScaleX() > 0.95F
                    && !isAnimating
                    && cards.indexOf(child) <= 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Both clamps return the proposed value, so the card follows the finger freely on both
            // axes.
            return left;
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return top;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // True when the dragged card is the last in cards, so no card lies behind it.
            if (cards.indexOf(changedView) + 2 > cards.size()) return;
            applyDragTransform(changedView);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A nonzero range lets ViewDragHelper count horizontal movement as a drag when
            // deciding to intercept.
            return 256;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            settleCard(releasedChild, xvel, yvel);
        }
    }

    /**
     * Throws over 3000 px/s or drags beyond 300 px fly right to parentWidth or left to -cardWidth;
     * anything else snaps back. The end Y follows the drag slope: with baseLeft 0, cardWidth 1000,
     * deltaX 400 and deltaY 100 it is baseTop + 250, and the left branch adds deltaY again, so
     * deltaX -400 gives baseTop + 350.
     */
    private void settleCard(View view, float xvel, float yvel) {
        int finalX = baseLeft;
        int finalY = baseTop;

        int deltaX = view.getLeft() - baseLeft;
        int deltaY = view.getTop() - baseTop;
        // Avoids dividing by zero when a fast throw released the card at its rest X.
        if (deltaX == 0) deltaX = 1;

        int swipeDirection = -1;
        if (xvel > 3000 || deltaX > 300) {
            swipeDirection = 1;
            finalX = parentWidth;
            finalY = baseTop + deltaY * (baseLeft + cardWidth) / deltaX;
        } else if (xvel < -3000 || deltaX < -300) {
            swipeDirection = 0;
            finalX = -cardWidth;
            finalY = baseTop + deltaY * (baseLeft + cardWidth) / -deltaX + deltaY;
        }
        // Keeps the end Y between half a parent height above and one parent height below the top.
        if (finalY > parentHeight) finalY = parentHeight;
        else if (finalY < -parentHeight / 2) finalY = -parentHeight / 2;

        // Only cards leaving their rest X are queued for recycling.
        if (finalX != baseLeft) {
            slidingViews.add(view);
        }
        if (dragHelper.smoothSlideViewTo(view, finalX, finalY)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        if (swipeDirection >= 0 && listener != null) {
            listener.onCardSwiped(position, swipeDirection);
        }
    }

    /**
     * Moves cards[index + idx] from stack slot idx toward slot idx - 1 by percent (0 to 1). Slot n
     * has offset stackOffset * n and scale 1 - 0.05 * n. Does nothing when there is no such card.
     */
    private void applyStackOffset(View view, float percent, int idx) {
        int index = cards.indexOf(view);
        if (index + idx >= cards.size()) return;
        int startOffSet = stackOffset * (idx);
        float startScale = 1.0F - (idx) * 0.05F;
        int endOffSet = stackOffset * (idx - 1);
        float endScale = 1.0F - (idx - 1) * 0.05F;
        float stackOffset = startOffSet + (endOffSet - startOffSet) * percent;
        float stackScale = startScale + (endScale - startScale) * percent;

        View stackChild = cards.get(index + idx);
        // offsetTopAndBottom takes a delta, so the current top is subtracted. With stackOffset 40,
        // idx 1 and percent 0.5 the card lands 20 px below baseTop at scale 0.975.
        int stackTop = (int) (stackOffset) - stackChild.getTop() + baseTop;
        stackChild.offsetTopAndBottom(stackTop);
        stackChild.setScaleX(stackScale);
        stackChild.setScaleY(stackScale);
    }

    /**
     * A queued card back at baseLeft is just dequeued; otherwise it returns to the rest X at the
     * slot 2 offset and 0.9 scale.
     */
    private void recycleTopCard() {
        synchronized (lock) {
            if (slidingViews.size() == 0) return;

            SlideCardView topCard = (SlideCardView) slidingViews.get(0);
            if (topCard.getLeft() == baseLeft) {
                slidingViews.remove(0);
                return;
            }
            topCard.offsetLeftAndRight(baseLeft - topCard.getLeft());
            topCard.offsetTopAndBottom(baseTop - topCard.getTop() + stackOffset * 2);
            topCard.setScaleX(0.9F);
            topCard.setScaleY(0.9F);
            // Bringing cards from the last down to index 1 to the front leaves cards[1] drawn
            // topmost and the recycled card at the bottom.
            for (int i = cards.size() - 1; i > 0; i--) {
                cards.get(i).bringToFront();
            }

            // The recycled card takes the user four past the top; with position 0 and four cards
            // showing users 0 to 3, it gets user 4. With no such user it is hidden, and hidden top
            // cards cannot be slid or captured.
            int pos = position + 4;
            if (pos < users.size()) {
                topCard.setData(users.get(pos));
            } else {
                topCard.setVisibility(INVISIBLE);
            }

            cards.remove(topCard);
            cards.add(topCard);
            slidingViews.remove(0);

            // Once position reaches the last user, onCardChanged repeats that index.
            if (position + 1 < users.size()) position++;
            if (listener != null) listener.onCardChanged(position);

        }
    }

    public void swipeLeft() {
        isAnimating = true;
        slideTopCard(0);
    }

    /**
     * The list must hold at least as many users as there are cards, since users.get(i) is read for
     * each; cards hidden earlier are shown again.
     */
    public void setUsers(List<User> users) {
        this.users = users;
        position = 0;
        int count = cards.size();
        for (int i = 0; i < count; i++) {
            SlideCardView child = cards.get(i);
            child.setData(users.get(i));
            child.setVisibility(VISIBLE);
        }
        if (listener != null) listener.onCardChanged(0);
    }

    public void swipeRight() {
        isAnimating = true;
        slideTopCard(1);
    }

    /**
     * Rebinds every card starting at position; position plus the card count must not exceed the
     * new list size.
     */
    public void appendUsers(List<User> users) {
        this.users.addAll(users);
        int p = position;
        int count = cards.size();
        for (int i = 0; i < count; i++) {
            SlideCardView child = cards.get(i);
            child.setVisibility(VISIBLE);
            child.setData(this.users.get(p++));
        }
    }

    @Override
    public void computeScroll() {
        // The recycle waits until the slide has stopped and the helper is idle; clearing
        // isAnimating there lets drags be captured again.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            synchronized (this) {
                if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
                    recycleTopCard();
                    isAnimating = false;
                }
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            cards.clear();
            final int count = getChildCount();
            // Walking backwards makes the last declared child cards[0], the top card, since later
            // children draw on top. A child other than card_bottom_layout that is not a
            // SlideCardView makes the cast throw and ends the loop.
            for (int i = count - 1; i >= 0; i--) {
                View child = getChildAt(i);
                if (child.getId() == R.id.card_bottom_layout) {
                    cardBottomLayout = child;
                } else {
                    final SlideCardView card = (SlideCardView) child;
                    card.setTag(i + 1);
                    card.getClickView().setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Reports position, the top card's user index, whichever card's
                            // content was clicked.
                            if (listener != null) {
                                if (view.getScaleX() > 0.95f) {
                                    listener.onCardClicked(view, position);
                                }
                            }
                        }
                    });
                    cards.add(card);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Interception needs the helper's decision and a scroll over 5 px, so plain taps reach the
        // cards' click views.
        final boolean shouldIntercept = dragHelper.shouldInterceptTouchEvent(ev);
        final boolean isScrolling = gestureDetector.onTouchEvent(ev);
        if( ev.getActionMasked() == MotionEvent.ACTION_DOWN ) {
            // A new touch first finishes any queued recycle, then gives the down event to the
            // helper so it has the starting pointer when later events arrive in onTouchEvent.
            recycleTopCard();
            dragHelper.processTouchEvent(ev);
        }
        return shouldIntercept && isScrolling;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout the children
        final int childCount = cards.size();
        // With stackOffset 40: slot 0 sits at 0 px and scale 1.0, slot 1 at 40 px and 0.95, and
        // slot 2 and later at 80 px and 0.9.
        for (int i = 0; i < childCount; i++) {
            final View child = cards.get(i);
            child.layout(left, top, right, top + child.getMeasuredHeight());

            int offset = stackOffset * (i);
            float scale = 1.0F - 0.05F * (i);
            if (i > 2) {
                offset = stackOffset * 2;
                scale = 0.90F;
            }
            child.offsetTopAndBottom(offset);
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
        if (cardBottomLayout != null) {
            // The bottom layout starts bottomOffset below the top card's measured height.
            int bottomTop = cards.get(0).getMeasuredHeight() + bottomOffset;
            cardBottomLayout.layout(left, bottomTop, right, bottomTop + cardBottomLayout.getMeasuredHeight());
        }

        // The rest position and card width used by drag, settle and recycle come from cards[0], so
        // at least one card must exist.
        baseLeft = cards.get(0).getLeft();
        baseTop = cards.get(0).getTop();

        cardWidth = cards.get(0).getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Spec sizes are taken whatever the mode and cached as parentWidth and parentHeight for
        // the fly-off targets and clamps.
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(resolveSizeAndState(widthSpecSize, widthMeasureSpec, 0),
                resolveSizeAndState(heightSpecSize, heightMeasureSpec, 0));

        parentWidth = getMeasuredWidth();
        parentHeight = getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            dragHelper.processTouchEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true keeps the rest of the gesture coming here.
        return true;
    }

    public void setCardSwitchListener(CardSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * index is the top card's position in users; dir is 0 for left and 1 for right.
     */
    public interface CardSwitchListener {
        void onCardChanged(int index);

        void onCardSwiped(int index, int dir);

        void onCardClicked(View target, int index);
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling once x plus y movement exceeds 5 px; onDown stays false, so a down alone
            // is never intercepted.
            return (Math.abs(distanceY) + Math.abs(distanceX)) > 5.0f;
        }
    }

}
