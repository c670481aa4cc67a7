/*
 * Shows one of two images, for an on or an off state, each fetched from a URL. setStates records
 * the URLs and the state, then calls updateImage, which either shows a cached drawable or starts a
 * DownloadImageTask. The task decodes the bitmap off the main thread and stores it through
 * cacheDrawable. It then calls setDrawable on the main thread to show the drawable for whatever
 * state is current by then.
 */
package com.sellalia.common.view.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sellalia.common.util.DebugLog;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class ToggleDownloadedImageView extends ImageView
{
	private final Class<?> TAG = getClass();

	private boolean stateOn;
	private Drawable onDrawable;
	private Drawable offDrawable;
	private String onUrl;
	private String offUrl;

	public ToggleDownloadedImageView(Context context)
	{
		super(context);
	}

	public ToggleDownloadedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ToggleDownloadedImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public synchronized void setStates(String onUrl, String offUrl, boolean stateOn)
	{
		boolean changed = false;

		// When both URLs are empty nothing changes; when only one is empty, the other serves both
		// states, e.g. setStates("a", "", true) stores "a" as both onUrl and offUrl.
		if (!TextUtils.isEmpty(onUrl) || !TextUtils.isEmpty(offUrl))
		{
			if (TextUtils.isEmpty(onUrl))
			{
				onUrl = offUrl;
			}
			else if (TextUtils.isEmpty(offUrl))
				offUrl = onUrl;

			// Replacing a URL drops its cached drawable, so updateImage downloads that image
			// again.
			if (onUrl != this.onUrl)
			{
				this.onUrl = onUrl;
				this.onDrawable = null;
				changed = true;
			}
			if (offUrl != this.offUrl)
			{
				this.offUrl = offUrl;
				this.offDrawable = null;
				changed = true;
			}
			if (stateOn != this.stateOn)
			{
				this.stateOn = stateOn;
				changed = true;
			}
			if (changed)
				updateImage();
		}
	}

	/**
	 * When the current state's drawable isn't cached, each call starts a new download, and the
	 * view keeps its previous image until the download finishes.
	 */
	private void updateImage()
	{
		if (stateOn)
		{
			if (onDrawable != null)
				this.setImageDrawable(onDrawable);
			else if (onUrl != null)
				new DownloadImageTask().execute(onUrl);
		}
		else
		{
			if (offDrawable != null)
				this.setImageDrawable(offDrawable);
			else if (offUrl != null)
				new DownloadImageTask().execute(offUrl);
		}
	}

	/**
	 * Does nothing if the current state's drawable isn't cached, e.g. when the state changed to
	 * one whose image is still downloading.
	 */
	public void setDrawable()
	{
		if (stateOn)
		{
			if (onDrawable != null)
				this.setImageDrawable(onDrawable);
		}
		else
		{
			if (offDrawable != null)
				this.setImageDrawable(offDrawable);
		}
	}

	/**
	 * Runs on the download thread; a null bitmap from a failed decode is ignored, and a URL
	 * matching neither field stores nothing.
	 */
	public synchronized void cacheDrawable(Bitmap image, String url)
	{
		if (image != null)
		{
			if (url.equals(onUrl))
			{
				onDrawable = new BitmapDrawable(getResources(), image);
			}
			else if (url.equals(offUrl))
			{
				offDrawable = new BitmapDrawable(getResources(), image);
			}
			// When both states use the same URL, ignoring case, the off state shares the on
			// drawable, so one download serves both.
			if(!TextUtils.isEmpty(onUrl) && onUrl.equalsIgnoreCase(offUrl))
				offDrawable = onDrawable;
		}
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
	{

		@Override
		protected Bitmap doInBackground(String... urls)
		{
			Bitmap bitmap = null;

			Thread.currentThread().setName("DownloadImageTask");
			String url = urls[0];
			try
			{

				try (InputStream in = new URL(url).openStream())
				{
					bitmap = BitmapFactory.decodeStream(in);
					cacheDrawable(bitmap, url);
				}
			}
			catch (UnknownHostException e)
			{
				// Network errors are ignored
			}
			catch (SocketException e)
			{
				// Network errors are ignored
			}
			catch (MalformedURLException | FileNotFoundException e)
			{
				// Unknown-host and socket errors return null silently; malformed URLs and missing
				// resources are logged with the URL.
				DebugLog.logException(TAG, "Unable to obtain the image: " + url, e);
			}
			catch (Exception e)
			{
				DebugLog.logException(TAG, "Unable to obtain the image", e);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			// Ignores result and reads the cached drawables instead, which cacheDrawable filled
			// before doInBackground returned.
			setDrawable();
		}
	}
}
