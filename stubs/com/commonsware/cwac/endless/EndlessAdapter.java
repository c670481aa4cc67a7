/*
 * Stand-in for CommonsWare's cwac-endless com.commonsware.cwac.endless.EndlessAdapter (with its
 * cwac-adapter AdapterWrapper base folded in), in the fork the app uses, which adds expandList()
 * and a "smooth scroll" mode. A working wrapping adapter: while appending is on, the last row is a
 * pending view; showing it (or expandList()) runs cacheInBackground() on a worker thread (or
 * inline when runInBackground is false), then appendCachedData() and onDataReady() on the UI
 * thread. In smooth scroll mode appendEmptyDataToSmoothScroll() is asked for stand-in rows when a
 * load starts.
 */
package com.commonsware.cwac.endless;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter extends BaseAdapter
{
	private final ListAdapter wrapped;
	private final Context context;
	private final int pendingResource;
	private final AtomicBoolean keepOnAppending = new AtomicBoolean(true);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private View pendingView;
	private boolean loading;
	private boolean smoothScroll;

	/** Whether cacheInBackground() runs on a worker thread (true) or inline. */
	protected boolean runInBackground = true;

	public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource)
	{
		this.context = context;
		this.wrapped = wrapped;
		this.pendingResource = pendingResource;
		wrapped.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated()
			{
				notifyDataSetInvalidated();
			}
		});
	}

	/** Loads the next batch; runs on a worker thread. Returns whether more may follow. */
	protected abstract boolean cacheInBackground() throws Exception;

	/** Hands the batch cacheInBackground() loaded to the wrapped adapter; runs on the UI thread. */
	protected abstract void appendCachedData();

	public ListAdapter getWrappedAdapter()
	{
		return wrapped;
	}

	protected Context getContext()
	{
		return context;
	}

	public void stopAppending()
	{
		setKeepOnAppending(false);
	}

	public void restartAppending()
	{
		setKeepOnAppending(true);
	}

	public void setSmoothScroll(boolean smoothScroll)
	{
		this.smoothScroll = smoothScroll;
	}

	public boolean getSmoothScroll()
	{
		return smoothScroll;
	}

	/** Starts loading the next batch now, without waiting for the pending row to be shown. */
	public void expandList()
	{
		if(keepOnAppending.get())
		{
			startLoading();
		}
	}

	/** Called on the UI thread after a batch was appended. */
	public void onDataReady()
	{
		pendingView = null;
		notifyDataSetChanged();
	}

	/** In smooth scroll mode: adds stand-in rows to the wrapped adapter while a batch loads. */
	protected void appendEmptyDataToSmoothScroll()
	{
	}

	protected View getPendingView(ViewGroup parent)
	{
		if(context != null && pendingResource != 0)
		{
			return LayoutInflater.from(context).inflate(pendingResource, parent, false);
		}
		throw new RuntimeException("You must either override getPendingView() or supply a pending View resource via the constructor");
	}

	/** A failed load stops appending. */
	protected boolean onException(View pendingView, Exception e)
	{
		Log.e("EndlessAdapter", "Exception in cacheInBackground()", e);
		return false;
	}

	private void setKeepOnAppending(boolean keep)
	{
		boolean same = keep == keepOnAppending.get();
		keepOnAppending.set(keep);
		if(!same)
		{
			notifyDataSetChanged();
		}
	}

	private void startLoading()
	{
		if(loading)
		{
			return;
		}
		loading = true;
		if(smoothScroll)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					appendEmptyDataToSmoothScroll();
				}
			});
		}
		if(runInBackground)
		{
			new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			finishLoading(load());
		}
	}

	private boolean load()
	{
		try
		{
			return cacheInBackground();
		}
		catch(Exception e)
		{
			return onException(pendingView, e);
		}
	}

	private void finishLoading(boolean keep)
	{
		loading = false;
		setKeepOnAppending(keep);
		appendCachedData();
		onDataReady();
	}

	private final class AppendTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			return load();
		}

		@Override
		protected void onPostExecute(Boolean keep)
		{
			finishLoading(keep);
		}
	}

	private boolean isPendingRow(int position)
	{
		return keepOnAppending.get() && position == wrapped.getCount();
	}

	@Override
	public int getCount()
	{
		return wrapped.getCount() + (keepOnAppending.get() ? 1 : 0);
	}

	@Override
	public Object getItem(int position)
	{
		return position >= wrapped.getCount() ? null : wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position >= wrapped.getCount() ? -1 : wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds()
	{
		return wrapped.hasStableIds();
	}

	@Override
	public int getViewTypeCount()
	{
		return wrapped.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		return position >= wrapped.getCount() ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return position < wrapped.getCount() && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(isPendingRow(position))
		{
			if(pendingView == null)
			{
				pendingView = getPendingView(parent);
				startLoading();
			}
			return pendingView;
		}
		return wrapped.getView(position, convertView, parent);
	}
}
