/*
 * Loads member vote details for the content items shown in a list and pushes the results into the
 * items, the adapter and the item listener. addItems keeps every ContentItemCallback it is given.
 * When logged in, it requests details for the new batch; otherwise it gives each item vote status
 * 0. loadDetails marks the batch pending, stores it in a free slot of pending, and sends the slot
 * index in a PendingRequest tag to MemberContentRequest. The response callbacks post dispatch to
 * the main thread, which delivers each value and frees the slot. A login change reloads every item
 * or calls onLoggedOut on each item.
 */
package com.sellalia.common.catalog.feed;

import android.support.annotation.UiThread;
import android.util.SparseIntArray;
import android.widget.BaseAdapter;

import com.sellalia.common.util.AppUtils;
import com.sellalia.common.view.contentlist.ContentListAdapter;

import java.util.ArrayList;
import java.util.List;

public final class ContentDetailsPresenter implements AccountManager.AccountListener,
		MemberContentRequest.MemberContentChangeListener, MemberContentRequest.MemberContentCallback {
	
	/**
	 * Status values passed to setVoteStatus and onDetailsResult. ITEM_FAILED (-2) matches the
	 * failure value documented on onDetailsResult.
	 */
	private static final int ITEM_PENDING = -1;
	private static final int ITEM_LOADED = 0;
	private static final int ITEM_FAILED = -2;
	
	/**
	 * Every item added so far, in order. Null until the first ContentItemCallback arrives.
	 */
	ArrayList<ContentItemCallback> items;
	/**
	 * Batches waiting for a details response, addressed by PendingRequest.index. A slot is set
	 * back to null after its response is dispatched, so registerPending can reuse it.
	 */
	ArrayList<List<ContentItemCallback>> pending;
	private MemberContentRequest contentDetailsRequest;
	/**
	 * Cached login state. Null means not yet read; it is filled from hasSession on first use and
	 * overwritten by onLoginStateChanged.
	 */
	private Boolean isLoggedIn;
	public BaseAdapter adapter;
	private ContentListAdapter.ListItemListener itemListener;
	
	public ContentDetailsPresenter() {
		// AccountManager holds the presenter only through a weak reference.
		AccountManager.addListener(this);
	}
	
	private boolean isLoggedIn() {
		if (isLoggedIn == null) {
			isLoggedIn = AccountManager.hasSession();
		}
		return isLoggedIn;
	}
	
	public final void addItems(List<?> content) {
		if (content != null) {
			List<ContentItemCallback> items = null;
			for (Object o : content) {
				// may not be items in each set that require further loading
				if (o instanceof ContentItemCallback) {
					if (this.items == null) {
						this.items = new ArrayList<ContentItemCallback>();
						pending = new ArrayList<List<ContentItemCallback>>();
						// The first callback item also creates pending and registers for
						// member-content change notices, once per presenter.
						MemberContentRequest.addListener(this);
					}
					if (items == null) {
						items = new ArrayList<ContentItemCallback>();
					}
					items.add((ContentItemCallback) o);
				}
			}
			if (items != null) {
				this.items.addAll(items);
				// Logged-out items get vote status 0 without any request.
				if (isLoggedIn()) {
					loadDetails(items);
				} else {
					for (ContentItemCallback item : items) {
						item.setVoteStatus(0);
					}
				}
			}
		}
	}
	
	private void loadDetails(List<ContentItemCallback> items) {
		if (items != null && !items.isEmpty()) {
			PendingRequest callback = new PendingRequest();
			callback.pendingItems = items;
			// This dispatch has pendingItems and no details, so it only calls setVoteStatus(-1) on
			// each item.
			dispatch(ITEM_PENDING, null, callback); // indicate that this item is loading its details
			StringBuilder ids = new StringBuilder();
			for (ContentItemCallback item : items) {
				ids.append(item.getContentId());
				ids.append(",");
			}
			// Drops the trailing comma. The list is non-empty here, so at least one ID and comma
			// were appended. Example: IDs 12 and 40 build "12,40," and become "12,40".
			ids.setLength(ids.length() - 1);
			// This second tag carries only the slot index, so the response path reads the items
			// back from pending rather than from the tag.
			callback = new PendingRequest();
			// keep a reference to the items that will be loaded (i.e. every item in the list at this point)
			callback.index = registerPending(items); // store callback with index of this pending request
			if (contentDetailsRequest == null) {
				contentDetailsRequest = new MemberContentRequest(this);
			}
			contentDetailsRequest.fetchDetails(ids.toString(), callback);
		}
	}
	
	/**
	 * Returns the first null slot, or appends when none is free. Example: pending [A, null, C]
	 * puts the batch at index 1; pending [A, C] appends it at index 2.
	 */
	private synchronized int registerPending(List<ContentItemCallback> items) {
		int i = 0;
		for (; i<pending.size(); i++) {
			if (pending.get(i) == null) {
				pending.set(i, items);
				break;
			}
		}
		// no free slot was found, so append
		if (i == pending.size()) {
			pending.add(items);
		}
		return i;
	}
	
	public final void refresh() {
		if (items != null && !items.isEmpty()) {
			for (ContentItemCallback item : items) {
				item.onRefresh();
			}
		}
	}
	
	@Override
	public final void onDetailsLoaded(final SparseIntArray details, Object userTag) {
		// Responses that arrive while logged out are ignored.
		if (isLoggedIn()) {
			final PendingRequest callback = (PendingRequest) userTag;
			dispatch(ITEM_LOADED, details, callback);
		}
	}
	
	@Override
	public final void onDetailsFailed(Object userTag) {
		if (isLoggedIn()) {
			dispatch(ITEM_FAILED, null, (PendingRequest) userTag);
		}
	}
	
	/**
	 * The case is chosen in this order: details for a single item; details for a pending slot; no
	 * details with pendingItems set, which is the loading marker; or no details for a single item
	 * or slot, which passes the result code (-2 on failure). Every case ends by refreshing the
	 * adapter and the item listener on the main thread.
	 */
	private void dispatch(final int result, final SparseIntArray details, final PendingRequest callback) {
		AppUtils.postToMainThread(new Runnable() {
			@Override
			public final void run() {
				List<ContentItemCallback> pendingItems;
				if (details != null) {
					if (callback.item != null) {
						// SparseIntArray.get returns 0 for an ID the response did not include, so
						// such items receive 0.
						callback.item.onDetailsResult(details.get(callback.item.getContentId()));
					} else {
						pendingItems = pending.get(callback.index);
						for (ContentItemCallback item : pendingItems) {
							item.onDetailsResult(details.get(item.getContentId()));
						}
						pending.set(callback.index, null);
					}
				} else if (callback.pendingItems != null) {
					for (ContentItemCallback item : callback.pendingItems) {
						item.setVoteStatus(result);
					}
				} else if (callback.item != null) {
					callback.item.onDetailsResult(result);
				} else {
					pendingItems = pending.get(callback.index);
					for (ContentItemCallback item : pendingItems) {
						item.onDetailsResult(result);
					}
					pending.set(callback.index, null);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				if (itemListener != null) {
					itemListener.onItemChanged();
				}
			}
		});
	}
	
	@Override
	public final void onLoginStateChanged(boolean isLoggedIn) {
		// Stored before any reload, so isLoggedIn() checks in later callbacks use the new state.
		this.isLoggedIn = isLoggedIn;
		if (items != null && !items.isEmpty()) {
			if (isLoggedIn) {
				// A copy is passed so that the pending batch is not changed when later addItems
				// calls grow items.
				loadDetails(new ArrayList<ContentItemCallback>(items));
			} else {
				AppUtils.postToMainThread(new Runnable() {
					@Override
					public final void run() {
						for (ContentItemCallback item : items) {
							item.onLoggedOut();
						}
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						if (itemListener != null) {
							itemListener.onItemChanged();
						}
					}
				});
			}
		}
	}
	
	@Override
	public final void onChanged() {
		// reload the items whose details are not loaded yet
		if (isLoggedIn() && items != null) {
			ArrayList<ContentItemCallback> copies = new ArrayList<ContentItemCallback>();
			for (ContentItemCallback item : items) {
				if (!item.isDetailsLoaded()) {
					copies.add(item);
				}
			}
			// Only items still lacking details are requested. If all are loaded, the empty list
			// makes loadDetails do nothing.
			loadDetails(copies);
		}
	}
	
	/**
	 * A tag for one dispatch. pendingItems marks a batch as loading, item targets a single
	 * callback, and index names a slot in pending.
	 */
	private static final class PendingRequest {
		public List<ContentItemCallback> pendingItems;
		public ContentItemCallback item;
		public int index;
	}
	
	/**
	 * dispatch and the logout path call onDetailsResult and onLoggedOut on the main thread.
	 */
	public interface ContentItemCallback {
		int getContentId();
		boolean isDetailsLoaded();
		/**
		 * @param votes the value returned for this content ID, or -2 if the request failed
		 */
		@UiThread
		void onDetailsResult(int votes);
		@UiThread
		void onLoggedOut();
		void onRefresh();
		void setVoteStatus(int status);
	}

}
