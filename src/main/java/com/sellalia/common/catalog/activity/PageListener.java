/*
 * Callbacks for a page whose visibility to the user changes or that must reload.
 */
package com.sellalia.common.catalog.activity;

public interface PageListener
{
    public void onVisibilityChanged(boolean visibleToUser);

    public void onRefresh();
}
