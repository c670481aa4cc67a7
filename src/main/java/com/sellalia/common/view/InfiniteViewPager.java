/*
 * A ViewPager, through InterstitialViewPager, that only accepts an InfinitePagerAdapter and
 * exposes real page indices to callers. setCurrentItem shifts by one and routes the first and last
 * pages through a mirror page when that is the shorter way, and getCurrentItem shifts back. The
 * first layout moves to pager index 1, the first real page, unless setCurrentItem ran earlier. The
 * page change listener forwards raw events to the inherited pageChangeListener and reports
 * real-index changes through onPageChanged.
 */
package com.sellalia.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.sellalia.common.network.ads.InterstitialViewPager;

public class InfiniteViewPager extends InterstitialViewPager {

    /**
     * Until true, setCurrentItemInternal does nothing; it is set by the first layout or by any
     * setCurrentItem call.
     */
    private boolean layoutPerformed = false;

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(InfinitePagerAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!layoutPerformed) {
            layoutPerformed = true;
            // Starts on the first real page without animation, since pager index 0 is a mirror.
            setCurrentItemInternal(1, false);
        }

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public final void setAdapter(PagerAdapter adapter) {
        if (adapter instanceof InfinitePagerAdapter) {
            // The cast selects the typed overload, which hands the adapter to the ViewPager
            // setter.
            setAdapter(((InfinitePagerAdapter)adapter));
        } else {
            throw new IllegalArgumentException("InfiniteViewPager only accepts adapters which extend InfinitePagerAdapter");
        }
    }

    @Override
    public void setCurrentItem(int item) {
        this.setCurrentItem(item, true);
    }

    @Override
    protected ViewPager.OnPageChangeListener getPageChangeInterceptListener() {
        return new ViewPager.OnPageChangeListener() {
            private int currentPos;

            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrollStateChanged(state);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (pageChangeListener != null) {
                    pageChangeListener.onPageSelected(position);
                }

                InfinitePagerAdapter adapter = ((InfinitePagerAdapter)getAdapter());
                if (adapter != null) {
                    position = adapter.infiniteGetPosition(position);
                }

                // A mirror page and the jump to its twin map to the same real index, so
                // onPageChanged fires once: with 5 pages, pager 0 and then pager 5 both give 4.
                // currentPos starts at 0, so a first selection of real page 0 raises nothing.
                if (currentPos != position) {
                    currentPos = position;
                    onPageChanged(currentPos);
                }
            }

        };
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        layoutPerformed = true;

        int destItem;

        // Real page count; the adapter must already be set.
        final int count = (getAdapter().getCount() - 2);
        if ((item == 0) || (item == (count -1))) {
            final int midPos = count /2;
            // in the first half, the last item is reached through the leading
            // wrapper page; in the second half, the first item through the trailing one
            if (getCurrentItem() < midPos) {
                // With 6 pages midPos is 3. From real page 1, item 5 goes to pager 0, the leading
                // mirror; from real page 4, item 0 goes to pager 7, the trailing mirror.
                if (item == 0) {
                    destItem = item +1;
                } else {
                    destItem = 0;
                }
            } else {
                if (item == 0) {
                    destItem = count + 1 + item;
                } else {
                    destItem = item +1;
                }
            }
        } else {
            destItem = item +1;
        }

        super.setCurrentItem(destItem, smoothScroll);
    }

    void setCurrentItemInternal(int item, boolean smoothScroll) {
        // Dropped until layoutPerformed is set.
        if (layoutPerformed) {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    @Override
    public int getCurrentItem() {
        // Pager index minus one: real pages give 0 to count - 1, and the two mirrors give -1 and
        // count.
        return super.getCurrentItem() -1;
    }
}
