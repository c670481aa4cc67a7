package com.valsalor.dvsdk.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * This class is a simple implementation of LayoutTraverserUtil that traverse all views in a ViewGroup
 */
public class LayoutTraverserUtilImpl implements LayoutTraverserUtil {


    /**
     * Interface for manipulating the views in layout traverser object
     */
    public interface LayoutTraverserProcessor {
        /**
         * Called once for each visited view, always before any of that view's descendants.
         */
        void process(View v);
    }


    /**
     * Method for traversing in ViewGroup
     * @param group the layout to traverse
     * @param p the processor
     */
    @Override
    public void traverse(ViewGroup group, LayoutTraverserProcessor p) {
        //If its a List View and we can get the adapter to get an accurate number
        if(group instanceof  ListView && ((ListView)group).getAdapter() != null){
            // For an adapter-backed ListView, only the positions currently on screen are visited.
            // Each position, less the first visible position, is used as a child index, and an index
            // with no child gives null and is skipped.
            int i = ((ListView) group).getFirstVisiblePosition();
            int j = ((ListView)group).getLastVisiblePosition();
            for (;i <= j;i++) {
                View c;
                try {
                    c = ((ListView) group).getChildAt(i - ((ListView) group).getFirstVisiblePosition());
                    if (c == null)
                        continue;
                    p.process(c);
                    if(c instanceof ViewGroup)
                        traverse((ViewGroup)c,p);
                } catch (Exception e) {
                    // A failure on one row is printed and the loop moves on, so one bad row does
                    // not end the traversal.
                    e.printStackTrace();
                }

            }
        }
        else{   //If we cant get anything else will use ViewGroup count
            int count = group.getChildCount();
            // Depth-first and pre-order: each child is processed, then its own subtree, before the
            // next sibling.
            for(int i = 0; i < count ; i++){
                View c = group.getChildAt(i);
                p.process(c);
                if(c instanceof ViewGroup)
                    traverse((ViewGroup)c,p);
            }
        }

    }
}
