/*
 * Builds and shows a themed Android dialog from a title, a description, an optional banner image
 * and a list of buttons. The content is collected by chained builder calls, and nothing is
 * inflated until show(). show() inflates the layout into a GlobalKeyDispatchDialog and creates one
 * Button per configured entry, using the entry's list index as the view id. It registers this
 * object as the click, cancel and dismiss listener, so onClick can look the entry back up by that
 * id. show(LifecycleHost) also subscribes to a host, so configuration changes re-size the dialog
 * and destruction dismisses it; onDismiss unsubscribes and clears the dialog reference.
 */
package com.sellalia.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.R;
import com.sellalia.common.activities.lifecycle.ComponentLifecycleListener;
import com.sellalia.common.activities.lifecycle.LifecycleHost;
import com.sellalia.common.analytics.AnalyticsTracker;
import com.sellalia.common.view.GlobalKeyDispatchDialog;
import com.sellalia.common.view.image.DownloadedImageView;

import java.util.ArrayList;

public final class ThemedDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener, View.OnClickListener, ComponentLifecycleListener {
	
	/**
	 * Shared by every caller in the process; both create methods go through it, so setFactory
	 * swaps in a DialogFactory subclass for all later dialogs.
	 */
	private static DialogFactory factory = new DialogFactory();
	
	public static void setFactory(DialogFactory factory) {
		ThemedDialog.factory = factory;
	}
	
	public static boolean hasCustomFactory() {
		// Compares the exact class, so it is true only when an installed factory is a subclass,
		// not a fresh DialogFactory instance.
		return factory.getClass() != DialogFactory.class;
	}
	
	public static ThemedDialog create(Context context) {
		return factory.create(context, null, null);
	}
	
	public static ThemedDialog create(Context context, String analyticsKey, String analyticsLabel) {
		return factory.create(context, analyticsKey, analyticsLabel);
	}
	
	public static class DialogFactory {
		public ThemedDialog create(Context context, String analyticsKey, String analyticsLabel) {
			return new ThemedDialog(context, analyticsKey, analyticsLabel);
		}
	}
	
	public static interface CancelListener {
		void onCancelled();
	}
	
	public static interface DialogConfigurer {
		void configure(Dialog dialog);
	}
	
	public static interface ButtonClickFilter {
		boolean shouldDismiss(int id);
	}
	
	/**
	 * One entry per addButton call; its position in the buttons list becomes the button's view id,
	 * which is how onClick finds it again.
	 */
	private final class ButtonConfig {
		
		public String text, label;
		
		public int textColor, background;
		
	}
	
	private final Class<?> logTag = this.getClass();
	
	private Context context;
	
	public String title, description;
	
	private String bannerUrl, analyticsKey, analyticsPrefix;
	
	private ArrayList<ButtonConfig> buttons;
	
	/**
	 * Null until show() builds it and again after onDismiss; isShowing and the close-button
	 * handler depend on this.
	 */
	GlobalKeyDispatchDialog dialog;
	
	/**
	 * Host subscribed through show(LifecycleHost); null when none is registered or after
	 * dismissal.
	 */
	private LifecycleHost lifecycle;
	
	public DialogInterface.OnDismissListener dismissListener;
	
	public ButtonClickFilter buttonClickFilter;
	
	public CancelListener cancelListener;
	
	public DialogConfigurer configurer;
	
	/**
	 * The two text colors are resolved color values, while the two backgrounds are drawable
	 * resource ids passed straight to setBackgroundResource.
	 */
	public final int defaultTextColor, defaultBackground, textColor, background;
	
	public boolean stacked;
	
	public int closeButtonBackground;
	
	private int dialogBackground;
	
	public ThemedDialog(Context context, String analyticsKey, String analyticsLabel) {
		this(context, analyticsKey, analyticsLabel, 0, 0, 0, 0, 0);
	}
	
	/**
	 * A color or background id of zero or below means "use the default". With all zeros, both text
	 * colors are black, both backgrounds are 0, and dialogBackground stays 0.
	 */
	public ThemedDialog(Context context, String analyticsKey, String analyticsLabel, int defaultTextColorId, int defaultBackgroundId, int textColorId, int backgroundId, int dialogBackground) {
		
		this.context = context;
		
		this.analyticsKey = analyticsKey;
		// A label of "Promo" becomes the prefix "Promo ", giving events like "dialog: Promo show";
		// a null or empty label gives "dialog: show".
		this.analyticsPrefix = TextUtils.isEmpty(analyticsLabel) ? "" : analyticsLabel;
		
		if (!TextUtils.isEmpty(analyticsLabel)) {
			this.analyticsPrefix += " ";
		}
		
		buttons = new ArrayList<ButtonConfig>();
		
		final Resources res = context.getResources();
		
		this.defaultTextColor = (defaultTextColorId > 0) ? res.getColor(defaultTextColorId) : Color.BLACK;
		this.defaultBackground = defaultBackgroundId;
		this.textColor = textColorId > 0 ? res.getColor(textColorId) : this.defaultTextColor;
		this.background = backgroundId > 0 ? backgroundId : defaultBackgroundId;
		if (dialogBackground > 0) {
			this.dialogBackground = dialogBackground;
		}
	}
	
	public ThemedDialog setTitle(int textResourceId) {
		title = context.getString(textResourceId);
		return this;
	}
	
	public ThemedDialog setDescription(int textResourceId) {
		description = context.getString(textResourceId);
		return this;
	}
	
	/**
	 * Primary buttons use the themed text color and background, and secondary buttons use the
	 * defaults.
	 */
	public ThemedDialog addPrimaryButton(int textResourceId, String label) {
		return addButton(textResourceId, textColor, background, label);
	}
	
	public ThemedDialog addSecondaryButton(int textResourceId, String label) {
		return addButton(textResourceId, defaultTextColor, defaultBackground, label);
	}
	
	private ThemedDialog addButton(int textResourceId, int textColor, int background, String label) {
		String text = context.getString(textResourceId);
		return addButton(text, textColor, background, label);
	}

	/**
	 * The label only feeds the click analytics event; a null label is concatenated as the text
	 * "null".
	 */
	public ThemedDialog addButton(String text, int textColor, int background, String label) {
		
		final ButtonConfig buttonConfig = new ButtonConfig();
		
		buttonConfig.text = text;
		buttonConfig.textColor = textColor;
		buttonConfig.background = background;
		buttonConfig.label = label;
		
		buttons.add(buttonConfig);
		return this;
	}
	
	public void show() {
		
		// Calling show while already showing does nothing, so builder changes made now only appear
		// after a dismiss and a new show.
		if (!isShowing()) {
			
			// Skips showing for a finishing Activity; any non-Activity context is always
			// attempted.
			if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
				
				dialog = new GlobalKeyDispatchDialog(context, R.style.Theme_Notification);
				// Clears the window background so that only the base layout's dialogBackground
				// drawable is drawn.
				dialog.getWindow().setBackgroundDrawable(null);
				dialog.setCanceledOnTouchOutside(false);
				
				dialog.setContentView(R.layout.themed_dialog);
				
				// Runs after the content view is set but before the views are filled, so the
				// configurer can change the dialog before the code below uses it.
				if (configurer != null) {
					configurer.configure(dialog);
				}
				
				// Must come after dialog is assigned, because updateLayoutWidth does nothing while
				// dialog is null.
				updateLayoutWidth();
				final LinearLayout baseLayout = (LinearLayout) dialog.findViewById(R.id.themed_dialog_base_layout);
				baseLayout.setBackgroundResource(dialogBackground);
				
				final TextView titleView = (TextView) dialog.findViewById(R.id.title);
				
				if (!TextUtils.isEmpty(title)) {
					titleView.setText(title);
				} else {
					titleView.setVisibility(View.GONE);
				}
				
				final TextView descriptionView = (TextView) dialog.findViewById(R.id.description);
				
				if (!TextUtils.isEmpty(description)) {
					descriptionView.setText(description);
				} else {
					descriptionView.setVisibility(View.GONE);
				}
				
				final DownloadedImageView bannerView = (DownloadedImageView) dialog.findViewById(R.id.banner);
				// The banner stays in its layout default state when there is no URL or the layout
				// has no banner view.
				if (!TextUtils.isEmpty(bannerUrl) && bannerView != null) {
					bannerView.setVisibility(View.VISIBLE);
					bannerView.download(bannerUrl);
				}
				
				final LinearLayout buttonsLayout;
				final LinearLayout baseButtonLayout = (LinearLayout) dialog.findViewById(R.id.themed_dialog_layout);
				// With stacked set, buttons go into a new LinearLayout, which is horizontal by
				// default, placed inside the base layout; otherwise they are added directly to the
				// base layout.
				if (stacked) {
					buttonsLayout = new LinearLayout(context);
					final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					buttonsLayout.setLayoutParams(buttonLayoutParams);
					baseButtonLayout.addView(buttonsLayout);
				} else {
					buttonsLayout = baseButtonLayout;
				}
				
				for (int i = 0; i < buttons.size(); ++i) {
					
					final ButtonConfig buttonConfig = buttons.get(i);
					
					final Button button = new Button(context);
					
					button.setText(buttonConfig.text);
					button.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
					
					button.setTextColor(buttonConfig.textColor);
					
					button.setTextSize(12.0F);
					
					// Ids run from 0 to n-1 and match the index in buttons; onClick depends on
					// this mapping.
					button.setId(i);
					
					final LinearLayout.LayoutParams layoutParams;
					if (stacked) {
						// Zero width with weight 1 splits the row equally. With three buttons the
						// margins are: first 0 left and 15 right, middle 15 and 15, last 15 and 0.
						// A single button gets 0 on both sides, and every button gets 15 at the
						// bottom.
						layoutParams = new LinearLayout.LayoutParams(0, context.getResources().getDimensionPixelSize(R.dimen.themed_dialog_button_height));
						layoutParams.setMargins(i == 0 ? 0 : 15, 0, i == (buttons.size() - 1) ? 0 : 15, 15);
						layoutParams.weight = 1;
					} else {
						layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, context.getResources().getDimensionPixelSize(R.dimen.themed_dialog_button_height));
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						layoutParams.setMargins(0, 0, 0, 15);
					}
					
					button.setLayoutParams(layoutParams);
					button.setBackgroundResource(buttonConfig.background);
					button.setOnClickListener(this);
					
					buttonsLayout.addView(button);
				}
				
				// The close button only appears when a background is set. It dismisses without
				// cancelling, so no "back" event is sent and cancelListener is not called.
				if (closeButtonBackground != 0) {
					View closeButton = dialog.findViewById(R.id.close_button);
					closeButton.setBackgroundResource(closeButtonBackground);
					closeButton.setVisibility(View.VISIBLE);
					closeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});
				}
				
				dialog.setOnCancelListener(this);
				dialog.setOnDismissListener(this);
				
				dialog.show();
				
				// The event is sent only after a dialog was actually built and shown, not when
				// show returned early.
				if (analyticsKey != null) {
					AnalyticsTracker.trackEvent(analyticsKey, "dialog: " + analyticsPrefix + "show");
				}
			}
		}
	}
	
	/**
	 * Moves the subscription when the host differs, and lifecycle is set even if show() skipped
	 * building a dialog because the Activity was finishing.
	 */
	public void show(LifecycleHost lifecycleRegistry) {
		
		if (!isShowing() || lifecycle != lifecycleRegistry) {
			
			if (lifecycle != lifecycleRegistry) {
				if (lifecycle != null) {
					lifecycle.removeListener(this);
				}
				lifecycleRegistry.addListener(this);
			}
			
			show();
			
			lifecycle = lifecycleRegistry;
		}
	}
	
	private boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}
	
	/**
	 * Uses 82% of the screen width, falling back to MATCH_PARENT when that exceeds
	 * dialog_max_width. For example, 1080 px gives 885 px, which is kept if the maximum is larger.
	 */
	private void updateLayoutWidth() {
		if (dialog != null) {
			final LinearLayout baseLayout = (LinearLayout) dialog.getWindow().findViewById(R.id.themed_dialog_base_layout);
			final Resources res = context.getResources();
			final DisplayMetrics metrics = res.getDisplayMetrics();
			final int maxWidth = res.getDimensionPixelSize(R.dimen.dialog_max_width);
			int width = (int) (metrics.widthPixels * 0.82F);
			if (width > maxWidth) {
				width = FrameLayout.LayoutParams.MATCH_PARENT;
			}
			ViewGroup.LayoutParams params = baseLayout.getLayoutParams();
			// Creates FrameLayout parameters when the view has none yet; otherwise it edits the
			// existing ones.
			if (params == null) {
				params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
			} else {
				params.width = width;
				params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
			}
			baseLayout.setLayoutParams(params);
		}
	}

	/**
	 * The view id is the index into buttons set in show(). A filter that returns false keeps the
	 * dialog open after the click is tracked.
	 */
	public void onClick(View view) {
		final int id = view.getId();
		ButtonConfig buttonConfig = buttons.get(id);
		if (analyticsKey != null) {
			AnalyticsTracker.trackEvent(analyticsKey, "dialog: " + analyticsPrefix + buttonConfig.label);
		}
		if (buttonClickFilter == null || buttonClickFilter.shouldDismiss(id)) {
			dialog.dismiss();
		}
	}

	/**
	 * Called for back presses, since outside touches do not cancel. Android dismisses a cancelled
	 * dialog, so onDismiss also follows.
	 */
	public void onCancel(DialogInterface dialog) {
		if (analyticsKey != null) {
			AnalyticsTracker.trackEvent(analyticsKey, "dialog: " + analyticsPrefix + "back");
		}
		if (cancelListener != null) {
			cancelListener.onCancelled();
		}
	}

	@Override
	public void onCreate(android.app.Activity activity, Fragment fragment, Bundle savedInstanceState) {
		// No action
	}

	@Override
	public void onRestart(android.app.Activity activity, Fragment fragment) {
		// No action
	}

	@Override
	public void onStart(android.app.Activity activity, Fragment fragment) {
		// No action
	}

	@Override
	public void onResume(android.app.Activity activity, Fragment fragment) {
		// No action
	}

	@Override
	public void onPause(android.app.Activity activity, Fragment fragment) {
		// No action
	}

	@Override
	public void onStop(android.app.Activity activity, Fragment fragment) {
		// No action
	}

	@Override
	public void onSaveInstanceState(android.app.Activity activity, Fragment fragment, Bundle outState) {
		// No action
	}

	@Override
	public void onRestoreInstanceState(android.app.Activity activity, Fragment fragment, Bundle savedInstanceState) {
		// No action
	}

	@Override
	public void onConfigurationChanged(android.app.Activity activity, Fragment fragment, Configuration newConfig) {
		// Recomputes the width for the new screen size; it does nothing when no dialog exists.
		updateLayoutWidth();
	}

	@Override
	public void onDestroy(android.app.Activity activity, Fragment fragment) {
		// Dismissing here also runs onDismiss, which unsubscribes from the host.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance(android.app.Activity activity, Object retainedState) {
		// Passes the retained state through unchanged.
		return retainedState;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The caller's dismissListener runs before cleanup, while lifecycle and dialog are still
		// set.
		if (dismissListener != null) {
			dismissListener.onDismiss(dialog);
		}
		DebugLog.logTrace(logTag, "Closing dialog");
		if (lifecycle != null) {
			lifecycle.removeListener(this);
			lifecycle = null;
		}
		// Clearing the reference makes the next show() build a fresh dialog.
		this.dialog = null;
	}
	
}
