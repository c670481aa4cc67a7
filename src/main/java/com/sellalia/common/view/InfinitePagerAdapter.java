/*
 * Turns count real pages into a looping ViewPager adapter with count + 2 positions. Position 0
 * mirrors the last real page, position count + 1 mirrors the first, and positions 1 to count are
 * the real pages shifted by one. Each mirror page shares one view with its real twin; that view is
 * held through weak references and moved within the container as needed. When a mirror becomes
 * primary, setPrimaryItem posts a non-animated jump to the twin, and destroyItem then skips two
 * destroy calls. Subclasses supply views by real index through the abstract instantiateItem.
 */
package com.sellalia.common.view;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public abstract class InfinitePagerAdapter extends PagerAdapter {
    private final Handler handler;
    private final InfiniteViewPager pager;
    private final int count;

    /**
     * Last pager position passed to setPrimaryItem, so repeated calls for the same position are
     * ignored.
     */
    private int primaryPos = -1;

    /**
     * Number of destroy calls to drop without removing a view; it is set to 2 right before each
     * posted jump.
     */
    private int ignoreDestroyCount;

    /**
     * firstView holds the last real page's view, shared by pager positions 0 and count; lastView
     * holds the first real page's view, shared by positions 1 and count + 1.
     */
    private WeakReference<View> firstView;
    private WeakReference<View> lastView;

    /**
     * The posted jump that has not run yet, kept so a newer primary change can cancel it.
     */
    Runnable pendingHandlerCall;

    public InfinitePagerAdapter(InfiniteViewPager pager, int count) {
        this.pager = pager;
        this.count = count;

        // Bound to the main looper, so posted jumps run on the UI thread after the current pager
        // pass.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        if (ignoreDestroyCount > 0) {
            ignoreDestroyCount--;
        } else {
            View view;
            // Mirror positions were handed out as weak references, so their view is fetched from
            // the reference instead of the key object.
            if (position == 0) {
                view = firstView.get();
            } else if (position == count + 1) {
                view = lastView.get();
            } else {
                view = (View) object;
            }
            container.removeView(view);
        }
    }

    @Override
    public final int getCount() {
        return count + 2;
    }

    @Override
    public final int getItemPosition(Object object) {
        return infiniteGetItemPosition(object) + 1;
    }

    public int infiniteGetItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    protected int infiniteGetPosition(int position) {
        // Maps a pager position to a real index: with count 5, position 0 gives 4, positions 1 to
        // 5 give 0 to 4, and 6 gives 0.
        if (position <= 0) {
            position += count;
        } else if (position > count) {
            position -= count;
        }
        return position - 1;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Mirror pages match when the key is one of the two weak references and that reference
        // still points at the view.
        return (view == object) || ((object == firstView) || (object == lastView)) && (view == ((WeakReference<?>) object).get());
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return infiniteGetPageTitle(infiniteGetPosition(position));
    }

    public CharSequence infiniteGetPageTitle(int position) {
        return super.getPageTitle(position + 1);
    }

    @Override
    public final float getPageWidth(int position) {
        return infiniteGetPageWidth(infiniteGetPosition(position));
    }

    public float infiniteGetPageWidth(int position) {
        return super.getPageWidth(position + 1);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int realPos = infiniteGetPosition(position);
        Object savedView = null;
        if (realPos == 0) {
            if (lastView != null) {
                savedView = lastView.get();
            }
        } else if (realPos == (count -1)) {
            if (firstView != null) {
                savedView = firstView.get();
            }
        }

        if (savedView == null) {
            savedView = instantiateItem(realPos, container);
            // A new view goes in at index 0 and, for the two end pages, is remembered so its twin
            // can reuse it.
            container.addView((View) savedView, 0);

            if (realPos == 0) {
                lastView = new WeakReference<View>((View)savedView);
            } else if (realPos == (count -1)) {
                firstView = new WeakReference<View>((View)savedView);
            }
        } else {
            // An existing view is removed before being added back at index 0, because adding a
            // view that already has a parent throws.
            container.removeView((View) savedView);
            container.addView((View) savedView, 0);
        }

        // wrapper pages are represented by their weak reference
        if (realPos != (position -1)) {
            if (realPos == 0) {
                savedView = lastView;
            } else if (realPos == (count -1)) {
                savedView = firstView;
            }
        }

        return savedView;
    }

    @Override
    public final void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (primaryPos != position) {
            if (pendingHandlerCall != null) {
                handler.removeCallbacks(pendingHandlerCall);
            }

            primaryPos = position;

            // position becomes the pager index of the real page: with count 5, 0 turns into 5 and
            // 6 into 1, while 1 to 5 stay unchanged.
            position =infiniteGetPosition(position) + 1;

            if (primaryPos != position) {
                // on a wrapper page, jump to the matching real page
                final int startPos = position;
                // The jump is posted rather than run here, so it happens outside the current
                // setPrimaryItem call.
                Runnable handlerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ignoreDestroyCount = 2;
                        pendingHandlerCall = null;
                        InfinitePagerAdapter.this.pager.setCurrentItemInternal(startPos,
                                false);
                    }
                };
                handler.post(handlerRunnable);
                pendingHandlerCall = handlerRunnable;
            } else {
                // On a real page the shifted position equals the original, so super receives the
                // pager position.
                super.setPrimaryItem(container, position, object);
            }
        }
    }

    public abstract View instantiateItem(int position, ViewGroup container);
}
