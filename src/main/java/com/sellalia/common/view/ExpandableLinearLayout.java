/*
 * A LinearLayout that serves as an item of an ExpandableItemList. It wires a header child and a
 * content child by id, reports its minimum size, its hit regions and how far its content is
 * scrolled from either end, and turns header clicks into setActiveChild on that parent. Children
 * are picked up in init and again as they arrive in addView, and the removal overrides drop the
 * matching reference. Free space passed to onParentFreeSpaceChanged is used by onSizeChanged to
 * hand onExpansionChange a fraction. When dragging starts or stops, setDragging cancels or replays
 * the touch that dispatchTouchEvent recorded.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sellalia.common.R;

/**
 * Usage:
 * <blockquote><pre>
 * &lt;com.sellalia.common.view.ExpandableLinearLayout
 *     android:id="@+id/expandable_item_2"
 *     ...
 *     android:orientation="vertical" &gt;
 *    
 *     &lt;!-- title for your tap target --&gt;
 *     &lt;SomeView
 *         android:id="@id/expandable_item_title"
 *         ...
 *         /&gt;
 *    
 *     &lt;!-- contents for your expandable section --&gt;
 *     &lt;AdapterView
 *         android:id="@id/expandable_item_content"
 *         ... &gt;
 *
 * &lt;/com.sellalia.common.view.ExpandableLinearLayout&gt;
 * </pre></blockquote>
 */
public class ExpandableLinearLayout extends LinearLayout implements OnClickListener, ExpandableItemList.ExpandableItem {

    /**
     * Set from the child with id expandable_item_title; onClick only reacts to clicks coming from
     * this exact view.
     */
    public View header;
    /**
     * At most one of scrollableContent and listContent is non-null: AdapterView content goes to
     * listContent, and any other content goes to scrollableContent.
     */
    protected ViewGroup scrollableContent;
    protected AdapterView<?> listContent;

    /**
     * Scratch rectangle reused by every hit test in getRegionType.
     */
    private Rect tempRect = new Rect();

    private float initialTouchX, initialTouchY;

    /**
     * Holds 1/freeSpace from the last onParentFreeSpaceChanged; it stays 0 until then, so
     * onExpansionChange receives 0 before that first call.
     */
    private float freeSpaceInverted;

    private int minWidth;
    private int minHeight;
    /**
     * Once true, later setLayoutParams calls no longer change the minimum size.
     */
    private boolean minSizeInitialized;

    /**
     * True when the parent LinearLayout is not horizontal; it stays false, so width is used, until
     * a LinearLayout parent reports otherwise.
     */
    private boolean parentOrientationVertical;

    private boolean dragging;

    /**
     * Pointer id of the single-finger touch still down, or -1 when there is none; setDragging
     * replays a down event only while this is 0 or more.
     */
    private int initialTouchId = -1;
    /**
     * Set while setDragging dispatches its own event, so that synthetic event does not overwrite
     * the recorded touch.
     */
    private boolean protectInitialTouchCoordinates;

    /**
     * Gap between list rows used by scrollDistanceFromEnd; it is only set when the content is a
     * ListView.
     */
    private int dividerHeight;
    private int dividerWidth;

    public ExpandableLinearLayout(Context context) {
        super(context);
        init();
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from each constructor. Layout params and inflated children are usually not present
     * yet at this point, so anything missing is picked up later by setLayoutParams and addView.
     */
    protected void init() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            // WRAP_CONTENT and MATCH_PARENT are negative constants, so Math.max turns them into a
            // minimum of 0.
            setMinSize(Math.max(lp.width, 0), Math.max(lp.height, 0));
        }
        header = findViewById(R.id.expandable_item_title);
        if (header != null) {
            header.setOnClickListener(this);
        }
        // The cast expects the content child to be a ViewGroup; AdapterView content is moved over
        // to listContent just below.
        scrollableContent = (ViewGroup) findViewById(R.id.expandable_item_content);
        if (scrollableContent instanceof AdapterView) {
            listContent = (AdapterView<?>) scrollableContent;
            scrollableContent = null;
            // only ListView exposes a divider height; no divider width is
            // available, so it is taken as 0
            if (listContent instanceof ListView) {
                dividerHeight = ((ListView) listContent).getDividerHeight();
                dividerWidth = 0;
            }
        }
    }

    /**
     * Marks the minimum as fixed, so setLayoutParams leaves it alone afterwards.
     */
    private void setMinSize(int width, int height) {
        minSizeInitialized = true;
        minWidth = width;
        minHeight = height;
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        // The child is attached first, and then its id decides which reference, if any, now points
        // at it; a second child with the same id replaces the earlier reference.
        int id = child.getId();
        if (id == R.id.expandable_item_title) {
            header = child;
            header.setOnClickListener(this);
        } else if (id == R.id.expandable_item_content) {
            if (child instanceof AdapterView) {
                listContent = (AdapterView<?>) child;
                scrollableContent = null;
                // only ListView exposes a divider height; no divider width is
                // available, so it is taken as 0
                if (listContent instanceof ListView) {
                    dividerHeight = ((ListView) listContent).getDividerHeight();
                    dividerWidth = 0;
                }
            } else {
                // A content child that is not an AdapterView must be a ViewGroup, or this cast
                // throws ClassCastException.
                scrollableContent = (ViewGroup) child;
                listContent = null;
            }
        }
    }

    @Override
    public void removeAllViews() {
        // References are cleared along with the children, so later hit tests and scroll queries
        // see no header or content.
        header = null;
        scrollableContent = null;
        listContent = null;
        super.removeAllViews();
    }

    @Override
    public void removeView(View view) {
        // Only the matching reference is cleared; other children are removed without touching the
        // fields.
        if (view == header) {
            header = null;
        } else if (view == scrollableContent) {
            scrollableContent = null;
        } else if (view == listContent) {
            listContent = null;
        }

        super.removeView(view);
    }

    @Override
    public void onParentFreeSpaceChanged(int freeSpace) {
        ViewParent parent = getParent();
        if (parent instanceof LinearLayout) {
            // Any orientation other than HORIZONTAL counts as vertical; a parent that is not a
            // LinearLayout leaves the previous value in place.
            parentOrientationVertical = ((LinearLayout)parent)
                    .getOrientation() != LinearLayout.HORIZONTAL;
        }

        // This is float division, so a freeSpace of 0 yields Infinity rather than throwing.
        freeSpaceInverted = 1f/(float)freeSpace;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Passes the growth beyond the minimum along the parent's axis as a fraction of the free
        // space: freeSpace 400, minHeight 100 and h 300 give (300 - 100) * 0.0025 = 0.5.
        if (parentOrientationVertical) {
            onExpansionChange((h - minHeight) *freeSpaceInverted);
        } else {
            onExpansionChange((w - minWidth) *freeSpaceInverted);
        }
    }

    /**
     * override bear in mind that onExpansionChange() can be called multiple times
     */
    protected void onExpansionChange(float offset) {
    }

    /**
     * the first layout params set define the minimum size of this view
     */
    @Override
    public void setLayoutParams(android.view.ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Only the first non-null params set the minimum; negative sizes become 0, as in init.
        if (params != null && !minSizeInitialized) {
            setMinSize(Math.max(params.width, 0), Math.max(params.height, 0));
        }
    }

    @Override
    public int getMinSize(boolean vertical) {
        return vertical
            ? minHeight
            : minWidth;
    }

    @Override
    public int getMaxSize(boolean vertical) {
        // Returns -1 for either axis, whatever the content size.
        return -1;
    }

    @Override
    public int getRegionType(int x, int y) {
        // The checks run in priority order: header, then scrollable content, then list content. x
        // and y are in this view's coordinates, the space in which getHitRect reports its
        // children.
        int type = REGION_TYPE_STATIC;

        ViewGroup scrollable = scrollableContent;
        AdapterView<?> list = listContent;
        View head = header;
        if (head != null) {
            head.getHitRect(tempRect);
            if (tempRect.contains(x, y)) {
                type = REGION_TYPE_HEADER;
            }
        }

        // scrollable content first - if header not tapped
        if ((type == REGION_TYPE_STATIC) && (scrollable != null)) {
            scrollable.getHitRect(tempRect);
            if (tempRect.contains(x, y)) {
                type = REGION_TYPE_SCROLL;
            }
        }

        // list content second - if header and view scrollable not tapped
        if ((type == REGION_TYPE_STATIC) && (list != null)) {
            list.getHitRect(tempRect);
            if (tempRect.contains(x, y)) {
                type = REGION_TYPE_SCROLL;
            }
        }

        return type;
    }

    @Override
    public int scrollDistanceFromStart(boolean vertical) {
        // For plain scrollable content the result is the negated scroll offset, so it is 0 at the
        // start and negative once scrolled.
        int scroll = 0;
        ViewGroup scrollable = scrollableContent;
        AdapterView<?> list = listContent;
        if (scrollable != null) {
            scroll = vertical
                ? -scrollable.getScrollY()
                : -scrollable.getScrollX();
        } else if (list != null) {
            // Lists estimate the scrolled distance from the first visible row, assuming every row
            // has that row's height: top -20, position 3 and height 50 give -20 - 150 = -170.
            // Dividers are not counted here, and an empty list gives 0.
            View firstChild = list.getChildAt(0);
            if (firstChild != null) {
                int position = list.getFirstVisiblePosition();
                scroll = vertical
                    ? firstChild.getTop() - (position *firstChild.getHeight())
                    : firstChild.getLeft() - (position *firstChild.getWidth());
            }
        }
        return scroll;
    }

    @Override
    public int scrollDistanceFromEnd(boolean vertical) {
        int scroll = 0;
        ViewGroup scrollable = scrollableContent;
        AdapterView<?> list = listContent;
        if (scrollable != null) {
            // The child at index 0 is taken as the whole scrolled content and must exist: child
            // height 1000, viewport 400 and scrollY 200 leave 1000 - 400 - 200 = 400 still to
            // scroll.
            View child = scrollable.getChildAt(0);
            scroll = vertical
                ? child.getHeight() - scrollable.getHeight() - scrollable.getScrollY()
                : child.getWidth() - scrollable.getWidth() - scrollable.getScrollX();
        } else if (list != null) {
            View lastChild = list.getChildAt(list.getChildCount() -1);
            if (lastChild != null) {
                // Counts the rows after the last visible one, each estimated at the last row's
                // size plus the divider. With 20 items, last visible 14, bottom 420, height 50,
                // divider 2 and list height 400, that is 5 rows and 420 + 5 * 52 - 400 = 280.
                int position = list.getCount() -1 - list.getLastVisiblePosition();
                scroll = vertical
                    ? (lastChild.getBottom() + (position *(lastChild.getHeight() + dividerHeight))) - list.getHeight()
                    : (lastChild.getRight() + (position *(lastChild.getWidth() + dividerWidth))) - list.getWidth();
            }
        }
        return scroll;
    }

    @Override
    public void onClick(View v) {
        // Only the header's clicks act, and only when the direct parent is an ExpandableItemList.
        if (v == header) {
            ViewParent parent = getParent();
            if (parent instanceof ExpandableItemList) {
                ((ExpandableItemList)parent).setActiveChild(this);
            }
        }
    }

    // This override serves no other purpose than keeping track of the initial
    // touch coordinates, so that MotionEvent.ACTION_DOWN can be re-dispatched
    // when setDragging(false) is called
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!protectInitialTouchCoordinates) {
            // Masking strips the pointer index bits, so the action compares by type alone.
            int action = ev.getAction() &MotionEvent.ACTION_MASK;
            // Only a single-finger down is recorded; a second finger arrives as
            // ACTION_POINTER_DOWN and does not replace it.
            if ((action == MotionEvent.ACTION_DOWN) && ev.getPointerCount() == 1) {
                initialTouchId = ev.getPointerId(MotionEventCompat.getActionIndex(ev));
                initialTouchX = ev.getX();
                initialTouchY = ev.getY();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && (ev.getPointerId(MotionEventCompat.getActionIndex(ev)) == initialTouchId)) {
                initialTouchId = -1;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setDragging(boolean dragging) {
        // Repeated calls with the same value do nothing, so a single cancel or replay goes out per
        // change.
        if (dragging != this.dragging) {
            this.dragging = dragging;

            MotionEvent event = null;
            if (this.dragging) {
                // cancel any pending touch events
                event = MotionEvent.obtain(0, System.currentTimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0);
            } else {
                if (initialTouchId >= 0) {
                    // touch is still down, re-dispatch its start
                    event = MotionEvent.obtain(0, System.currentTimeMillis(), MotionEvent.ACTION_DOWN, initialTouchX, initialTouchY, 0);
                }
            }

            if (event != null) {
                // The flag stops dispatchTouchEvent from recording this synthetic down or cancel
                // as a new touch. The event passes through this view's own dispatch to reach the
                // children, and it is recycled afterwards.
                protectInitialTouchCoordinates = true;
                dispatchTouchEvent(event);
                protectInitialTouchCoordinates = false;
                event.recycle();
            }
        }
    }

    @Override
    public boolean isDraggable() {
        // Searches this view and its descendants by id on every call, so it reflects content added
        // or removed since; no content means not draggable.
        View content = findViewById(R.id.expandable_item_content);
        return (content != null);
    }

}
