package com.valsalor.dvsdk.utils;

import android.view.ViewGroup;

/**
 * Walks a view hierarchy and hands each view to a processor.
 */
public interface LayoutTraverserUtil
{

    void traverse(ViewGroup group, LayoutTraverserUtilImpl.LayoutTraverserProcessor processor);
}
