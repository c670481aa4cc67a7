/*
 * Lets AutoClipWorker find other views' workers and call the base draw methods, bypassing the
 * overrides that route back into the worker.
 */
package com.sellalia.common.view.autoclip;

import android.graphics.Canvas;

public interface AutoClipViewDef {

	public void setAutoClipInsetPosition(int position);

	public void setAutoClipInsetPadding(int padding);

	public void setAutoClipMaskEnabled(boolean enabled);

	public AutoClipWorker<?> getAutoClipWorker();

	/*
	 * Base overrides.
	 */

	public void superDraw(Canvas canvas);

	public void superOnDraw(Canvas canvas);

	public void superDispatchDraw(Canvas canvas);

}
