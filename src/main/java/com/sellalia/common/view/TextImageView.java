package com.sellalia.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sellalia.common.R;

import java.util.HashMap;

/**
 * A {@link TextView} that displays HTML text with inline images.
 * 
 * Image sources in the HTML are resolved through mappings added with
 * {@link #addImageMapping(String, int)}, or else by a drawable resource of the
 * same name (a trailing ".png" is ignored).
 */
public class TextImageView extends TextView implements Html.ImageGetter {

	private int maxLines;
	private HashMap<String, ImageData> imageMap;
	
	public TextImageView(Context context) {
		super(context);
	}

	public TextImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context, attrs);
	}

	public TextImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context, attrs);
	}
	
    private void init(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TextImageView);
            
            // set text from the htmlText attribute's string resource
            int htmlTextResourceId = arr.getResourceId(R.styleable.TextImageView_htmlText, R.string.empty);
            // The empty string resource marks the attribute as not set.
            if (htmlTextResourceId != R.string.empty) {
            	setHtmlText(htmlTextResourceId);
            }
            arr.recycle();
            
            arr = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxLines });
            // Kept here so getMaxLines can return it; 0 when the attribute is missing, and always
            // 0 after the one-argument constructor, which skips init.
            maxLines = arr.getInt(0, 0);
            arr.recycle();
        }
    }

    public void setHtmlText(String htmlText) {
    	// Parsing calls getDrawable for each img tag, so image mappings must be added before the
    	// text is set.
    	setText(Html.fromHtml(htmlText, this, null));
    }

    public void setHtmlText(int htmlTextResourceId) {
    	String htmlText = getResources().getString(htmlTextResourceId);
    	setText(Html.fromHtml(htmlText, this, null));    	
    }
    
    /**
     * Add an image mapping from an HTML source name to a drawable resource.
     * The image size will be the default size (width/height of the image).
     * @param from the image source as written in the HTML
     * @param to the resource ID of the drawable
     */
    public void addImageMapping(String from, int to) {
        addImageMapping(from, to, 0);
    }

    /**
     * Add an image mapping from an HTML source name to a drawable resource.
     * 
     * If <code>fontScaleMultiplier</code> is greater than zero, the image's intrinsic
     * width and height are multiplied by the text size divided by
     * <code>fontScaleMultiplier</code>.
     * 
     * @param from the image source as written in the HTML
     * @param to the resource ID of the drawable
     * @param fontScaleMultiplier either 0.0f for the intrinsic size, or the divisor
     * applied to the text size when scaling the image
     */
    public void addImageMapping(String from, int to, float fontScaleMultiplier) {
    	if (imageMap == null) {
    		imageMap = new HashMap<String, TextImageView.ImageData>();
    	}
    	
    	ImageData data = new ImageData();
    	data.resId = to;
    	if (fontScaleMultiplier > 0.0f) {
    		// Stored as a reciprocal so getDrawable can multiply: a multiplier of 20 at text size
    		// 40 scales a 16x16 image to 32x32. Zero or negative values keep the intrinsic size.
    		data.fontScaleMultiplier = 1.0f / fontScaleMultiplier;
    	}
    	
    	imageMap.put(from, data);
    }

	@Override
	public Drawable getDrawable(String source) {
		// map source to resource ID
		ImageData data = null;
		
		if (imageMap != null) {
			data = imageMap.get(source);
		}
		
		if (data == null) {
			// try to infer the drawable resource from the image name
			String resourceName = source;
	    	if (source.endsWith(".png")) {
	    		resourceName = source.substring(0, source.length() - 4);
	    	}
	
			int resId = getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
			// getIdentifier returns 0 when no drawable has that name, and no drawable is returned
			// then.
			if (resId > 0) {
				// Caching the inferred mapping lets later lookups of the same source skip the name
				// search.
				addImageMapping(source, resId);
				data = imageMap.get(source);
			} 
		}
		
		Drawable d = null;
		if (data != null) {
			d = getResources().getDrawable(data.resId);
			if (d != null) {
				int width = d.getIntrinsicWidth();
				int height = d.getIntrinsicHeight();
				
				if (data.fontScaleMultiplier != 0.0f) {
					// The text size is read while the HTML is parsed, so later size changes do not
					// resize images already placed.
					float fontSize = getTextSize();
					float scale = fontSize * data.fontScaleMultiplier;
					// The cast truncates, so scaled sizes round down.
					width = (int)(width * scale);
					height = (int)(height * scale);
				}
				
				d.setBounds(0, 0, width, height);
			}
		}
		
		return d;
	}
	
	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		maxLines = maxlines;
	}
	
	public int getMaxLines() {
		return maxLines;
	}

	/**
	 * Stores multiple attributes to associate with a particular inline image.
	 */
	private class ImageData {
		public int resId;
		public float fontScaleMultiplier;
	}
	
}
