package com.pridero.dvr.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

/**
 * Vertical wheel of a WheelViewAdapter's item views. The current item sits in the middle with
 * visibleItems / 2 items above and below; dragging or flinging moves it item by item and tells
 * the changing listeners, and every scroll ends snapped to an item.
 */
public class WheelView extends View {

    /** Delay between two steps of a fling or snap. */
    private static final int SCROLL_STEP_DELAY = 16;
    private static final int JUSTIFY_DURATION = 400;

    private int currentItem = 0;
    private int visibleItems = 5;
    private WheelViewAdapter viewAdapter;

    /** Item views from one above to one below the visible ones, laid out stacked; drawn, not attached. */
    private final LinearLayout itemsLayout;
    private int itemHeight;
    /** Drag distance from the current item's resting place, less than one item. */
    private int scrollingOffset;

    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    private int lastScrollY;
    private boolean isScrollingPerformed;

    private final Paint linePaint = new Paint();

    private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        gestureDetector = new GestureDetector(context, gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        scroller = new Scroller(context);
        linePaint.setColor(Color.LTGRAY);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Moves to index (kept within the items) and tells the changing listeners when it differs
     * from the current item.
     */
    public void setCurrentItem(int index) {
        int count = viewAdapter.getItemsCount();
        index = Math.max(0, Math.min(index, count - 1));
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        scrollingOffset = 0;
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, currentItem);
        }
        buildItems(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY));
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Fills itemsLayout with the items around the current one (empty items past either end),
     * measures and lays it out.
     */
    private void buildItems(int widthMeasureSpec) {
        itemsLayout.removeAllViews();
        if (viewAdapter != null) {
            int half = visibleItems / 2 + 1;
            for (int i = currentItem - half; i <= currentItem + half; i++) {
                if (i >= 0 && i < viewAdapter.getItemsCount()) {
                    itemsLayout.addView(viewAdapter.getItem(i, null, itemsLayout));
                } else {
                    itemsLayout.addView(viewAdapter.getEmptyItem(null, itemsLayout));
                }
            }
        }
        itemsLayout.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, itemsLayout.getMeasuredWidth(), itemsLayout.getMeasuredHeight());
        int count = itemsLayout.getChildCount();
        itemHeight = count == 0 ? 0 : itemsLayout.getMeasuredHeight() / count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        buildItems(widthMeasureSpec);
        setMeasuredDimension(itemsLayout.getMeasuredWidth(),
                resolveSize(itemHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildItems(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerTop = (getHeight() - itemHeight) / 2;
        canvas.save();
        // The current item is child visibleItems / 2 + 1 of itemsLayout; bring it to the centre.
        canvas.translate(0, centerTop - (visibleItems / 2 + 1) * itemHeight + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewAdapter == null) {
            return true;
        }
        int action = event.getActionMasked();
        if (!gestureDetector.onTouchEvent(event)
                && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            justify();
        }
        return true;
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            scroller.forceFinished(true);
            removeCallbacks(scrollStep);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            startScrolling();
            doScroll((int) -distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            startScrolling();
            lastScrollY = 0;
            scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            postDelayed(scrollStep, SCROLL_STEP_DELAY);
            return true;
        }
    };

    /** One step of a fling or snap; when the scroller is done, snaps to the nearest item. */
    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (scroller.isFinished()) {
                justify();
            } else {
                postDelayed(this, SCROLL_STEP_DELAY);
            }
        }
    };

    /**
     * Moves the items by delta pixels (positive: down, towards earlier items); each whole item
     * passed changes the current item. The wheel stops at the first and the last item.
     */
    private void doScroll(int delta) {
        int offset = scrollingOffset + delta;
        int count = viewAdapter.getItemsCount();
        int passed = offset / itemHeight;
        int pos = Math.max(0, Math.min(currentItem - passed, count - 1));
        passed = currentItem - pos;
        setCurrentItem(pos);
        scrollingOffset = offset - passed * itemHeight;
        if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
            scrollingOffset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    /** Scrolls to the nearest item, or ends the scrolling when already there. */
    private void justify() {
        int offset = scrollingOffset;
        if (Math.abs(offset) > itemHeight / 2) {
            offset += offset > 0 ? -itemHeight : itemHeight;
        }
        if (offset == 0) {
            finishScrolling();
            return;
        }
        lastScrollY = 0;
        scroller.startScroll(0, 0, 0, -offset, JUSTIFY_DURATION);
        postDelayed(scrollStep, SCROLL_STEP_DELAY);
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }
}
