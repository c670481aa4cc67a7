/*
 * Restyles the header of an ExpandableLinearLayout as the section expands, so that the title row
 * background, the title text color and a FlippingArrow all follow the expansion value passed to
 * onExpansionChange. The header's child views are looked up in init or, if the header only appears
 * later, in addView. The last expansion is kept so it can be reapplied when that lookup happens.
 */
package com.sellalia.common.catalog.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellalia.common.catalog.R;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.ExpandableLinearLayout;

public class LabeledExpandableLayout extends ExpandableLinearLayout {
    private TextView titleView;
    private FlippingArrow arrowView;
    private LinearLayout titleLayout;
    private int startColor;
    private int endColor;
    /**
     * Last value passed to onExpansionChange, replayed when the header is attached.
     */
    private float expansion;

    /**
     * Without attributes the start and end colors stay 0, so the fallback colors are used.
     */
    public LabeledExpandableLayout(Context context) {
        super(context);
    }

    public LabeledExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public LabeledExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.labeledExpandableView);
        startColor = a.getColor(R.styleable.labeledExpandableView_text_color_start, 0);
        endColor = a.getColor(R.styleable.labeledExpandableView_text_color_end, 0);
        a.recycle();
    }

    @Override
    protected void init() {
        super.init();

        if (header != null) {
            titleView = (TextView) header.findViewById(R.id.title_text);
            arrowView = (FlippingArrow) header.findViewById(R.id.title_arrow);
            titleLayout = (LinearLayout) header.findViewById(R.id.item_title);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Captured before super.addView so the lookup runs only on the call that first sets
        // header.
        boolean requireSetup = (header == null);

        super.addView(child, index, params);

        if (requireSetup && header != null) {
            titleView = (TextView) header.findViewById(R.id.title_text);
            arrowView = (FlippingArrow) header.findViewById(R.id.title_arrow);
            titleLayout = (LinearLayout) header.findViewById(R.id.item_title);
            // Applies the current state to the newly found views so they do not keep their layout
            // defaults until the next expansion change.
            onExpansionChange(expansion);
        }
    }

    @Override
    protected void onExpansionChange(float expansion) {
        this.expansion = expansion;
        if (header != null) {
            // Maps expansion 0.25..0.75 onto 0..1: 0.25 gives 0, 0.5 gives 0.5, 0.75 gives 1, and
            // values outside are clamped, so the styling changes only during the middle half of
            // the expansion.
            float exp = expansion * 2.0f - 0.5f;
            float clampedExp = Math.min(Math.max(exp, 0.0f), 1.0f);

            int backgroundColor = AppUtils.toAlphaColor(clampedExp);
            if (titleLayout != null) {
                titleLayout.setBackgroundColor(backgroundColor);
            }

            if (titleView != null) {
                // Same rule as the arrow: blend only when both attribute colors are non-zero.
                int textColor = (startColor != 0 && endColor != 0) ?
                        AppUtils.blendColors(clampedExp, startColor, endColor) : AppUtils.interpolateColor(clampedExp, 0x92, 0xFF);
                titleView.setTextColor(textColor);
            }

            if (arrowView != null) {
                arrowView.setProgress(clampedExp);
            }
        }
    }
}
