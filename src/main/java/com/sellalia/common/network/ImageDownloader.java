/*
 * Loads images into ImageViews from a URL, from a PooledRequest that yields a URL, or from a map
 * of view states to URLs. Cache hits are shown at once; otherwise startDownload cancels any other
 * task bound to the view, records a new DownloadTask under its group key, shows a placeholder and
 * puts the task on the standard or priority queue. At most three tasks run together: startQueued
 * starts from the standard queue and turns to the priority queue only when the standard one is
 * empty. Each started task that finishes or is cancelled frees a slot and starts more. Results are
 * cached and shown only while the view is still bound to the task that produced them.
 */
package com.sellalia.common.network;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.GifDecoder;
import com.sellalia.common.util.ImageCache;
import com.sellalia.common.view.ManagedStateListDrawable;
import com.sellalia.common.view.image.DownloadedImageView;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class ImageDownloader {

	private static final Class<?> logTag = ImageDownloader.class;

	/**
	 * View types accepted when released bitmaps are recycled; startDownload checks against them
	 * only when debug logging is on, and only logs a mismatch.
	 */
	private static final Class<?>[] downloadedImageViewClasses = new Class<?>[] { DownloadedImageView.class };

	/**
	 * Tasks waiting to start, chosen by their priority flag; startQueued polls a task off once it
	 * has started it.
	 */
	static final ConcurrentLinkedQueue<DownloadTask> standardQueue = new ConcurrentLinkedQueue<ImageDownloader.DownloadTask>();

	static final ConcurrentLinkedQueue<DownloadTask> priorityQueue = new ConcurrentLinkedQueue<ImageDownloader.DownloadTask>();

	/**
	 * Group key to the tasks created under it, used by setPriority to move a whole group between
	 * queues; a task leaves its set when it starts or is cancelled, and the key is dropped once
	 * its set is empty.
	 */
	static final HashMap<String, HashSet<DownloadTask>> tasksByGroup = new HashMap<String, HashSet<DownloadTask>>();

	/**
	 * Started tasks not yet finished; startQueued stops starting more at 3, and finishTask lowers
	 * it under the DownloadTask.class lock.
	 */
	static int runningCount = 0;

	/**
	 * Group keys whose tasks are created or switched to priority. Guarded by the tasksByGroup lock.
	 */
	public static final HashSet<String> priorityGroups = new HashSet<String>();

	/**
	 * Called after a result or a cancellation has been applied to the view; withImage is false
	 * when the result was null.
	 */
	public interface ImageDownloadListener {
		public void onImageDownloadComplete(ImageView rv, boolean withImage);
	}

	/**
	 * Views implementing this keep their task themselves; other views are linked to their task
	 * through an AsyncDrawable placeholder.
	 */
	public interface DownloadTarget {
		public void setAutoCancelEnabled(boolean state);

		DownloadTask getImageDownloaderTask();

		void setImageDownloaderTask(DownloadTask task);
	}

	/**
	 * Plain URL load with no priority, listener or placeholder, sample size 1 and no target size,
	 * so no bounds pass is made.
	 */
	public static void loadImage(String url, ImageView iv, String groupKey) {

		startDownload(url, null, null, iv, false, null, 0, groupKey, 1, 0, 0);

	}

	public static void loadImageWithOptions(String url, ImageView iv, boolean priority, ImageDownloadListener listener,
			int placeholderColor, String groupKey, int maxSampleSize, int reqWidth, int reqHeight) {
		startDownload(url, null, null, iv, priority, listener, placeholderColor, groupKey, maxSampleSize, reqWidth, reqHeight);
	}

	/**
	 * The URL comes from source.getKey() only after source.run() on the background thread, so
	 * these loads skip the cache check up front.
	 */
	public static void loadImageFromSource(PooledRequest source, ImageView iv, boolean priority,
			ImageDownloadListener listener, int placeholderColor, String groupKey, int maxSampleSize) {
		startDownload(null, source, null, iv, priority, listener, placeholderColor, groupKey, maxSampleSize, 0, 0);
	}

	/**
	 * Each state's URL is fetched in the background and combined into one StateListDrawable for
	 * the view.
	 */
	public static void loadStateImage(HashMap<int[], String> states, DownloadedImageView iv, boolean priority,
			ImageDownloadListener listener, int placeholderColor, String groupKey, int maxSampleSize) {
		startDownload(null, null, states, iv, priority, listener, placeholderColor, groupKey, maxSampleSize, 0, 0);
	}

	private static void startDownload(String url, PooledRequest source, HashMap<int[], String> states, ImageView iv,
			boolean priority, ImageDownloadListener listener, int placeholderColor, String groupKey, int maxSampleSize,
			int reqWidth, int reqHeight) {
		if (DebugLog.debugEnabled && ImageCache.isRecycleBitmaps()) {
			boolean valid = false;
			for (Class<?> clazz : downloadedImageViewClasses) {
				if (clazz.isInstance(iv)) {
					valid = true;
					break;
				}
			}
			if (!valid) {
				DebugLog.logException(logTag, "ImageView of type " + iv.getClass().getSimpleName()
						+ " passed to download while recycle released images enabled", new IllegalArgumentException());
			}
		}
		ImageCache.refreshTrim();

		// Only plain URL loads can be served from the cache here; request and state loads always
		// go through a task.
		Object cachedData = url == null ? null : ImageCache.get(url);

		if (cachedData != null) {
			// Cancels a different pending task for this view so it cannot later overwrite the
			// cached image.
			cancelExisting(iv, url, source);
			deliverResult(iv, cachedData, listener);
		} else {
			// With nothing to load the view is cleared and no listener is called.
			if (url == null && source == null && states == null) {
				iv.setImageDrawable(null);
			} else if (cancelExisting(iv, url, source)) {
				DownloadTask task;
				synchronized (tasksByGroup) {
					HashSet<DownloadTask> group = tasksByGroup.get(groupKey);
					if (group == null) {
						group = new HashSet<ImageDownloader.DownloadTask>();
						tasksByGroup.put(groupKey, group);
					}
					// The task is created under the tasksByGroup lock, so the priorityGroups
					// lookup in its constructor sees a consistent set.
					task = new DownloadTask(iv, listener, maxSampleSize, groupKey, priority, reqWidth, reqHeight);
					group.add(task);
				}
				if (iv instanceof DownloadTarget) {
					DownloadTarget target = (DownloadTarget) iv;
					// Locked on the view, the same lock deliverResult takes when it clears the
					// bound task.
					synchronized (iv) {
						target.setImageDownloaderTask(task);
					}
					if (placeholderColor != 0) {
						Drawable d = new ColorDrawable(placeholderColor);
						// Auto-cancel is switched off around setting the placeholder so that the
						// drawable change does not cancel the task just bound.
						target.setAutoCancelEnabled(false);
						iv.setImageDrawable(d);
						target.setAutoCancelEnabled(true);
						// getMinimumHeight is only read above JELLY_BEAN; below that the minimum
						// counts as 0 and the fixed minimum height is always applied.
						final int minHeight = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? iv
								.getMinimumHeight() : 0;
						if (minHeight <= 0)
							iv.setMinimumHeight(156);
					} else {
						target.setAutoCancelEnabled(false);
						iv.setImageDrawable(null);
						target.setAutoCancelEnabled(true);
					}
				} else {
					// For plain views the placeholder drawable itself carries a weak reference to
					// the task, which findTask reads back later.
					AsyncDrawable ad = new AsyncDrawable(task, placeholderColor);
					iv.setImageDrawable(ad);
					final int minHeight = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? iv.getMinimumHeight()
							: 0;
					if (minHeight <= 0)
						iv.setMinimumHeight(156);
				}

				// The source, state map or URL is set under the DownloadTask.class lock because
				// applyPriority and cancelTask treat a task with none of them as not yet queued.
				if (source != null) {
					synchronized (DownloadTask.class) {
						if (DebugLog.debugEnabled) {
							if (task.request != null && task.url != null)
								DebugLog.log(logTag,
										"Tried to start the same task multiple times: " + source.getResult());
						}
						task.request = source;
						if (task.priority) {
							priorityQueue.add(task);
						} else {
							standardQueue.add(task);
						}
						// Free slots go to the standard queue first; the priority queue is started
						// only when the standard queue is left empty.
						DownloadTask.startQueued(standardQueue);
						if (standardQueue.isEmpty()) {
							DownloadTask.startQueued(priorityQueue);
						}
					}
				} else if (states != null) {
					synchronized (DownloadTask.class) {
						if (DebugLog.debugEnabled) {
							if (task.stateUrls != null)
								DebugLog.log(logTag,
										"Tried to start the same task multiple times: " + task.url);
						}
						task.stateUrls = states;
						if (task.priority) {
							priorityQueue.add(task);
						} else {
							standardQueue.add(task);
						}
						DownloadTask.startQueued(standardQueue);
						if (standardQueue.isEmpty()) {
							DownloadTask.startQueued(priorityQueue);
						}
					}
				} else {
					synchronized (DownloadTask.class) {
						if (DebugLog.debugEnabled && task.url != null) {
							DebugLog.log(logTag, "Tried to start the same task multiple times: " + url);
						}
						task.url = url;
						if (task.priority) {
							priorityQueue.add(task);
						} else {
							standardQueue.add(task);
						}
						DownloadTask.startQueued(standardQueue);
						if (standardQueue.isEmpty()) {
							DownloadTask.startQueued(priorityQueue);
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the view's bound task before applying the result, so findTask returns null
	 * afterwards. A GifDecoder is applied only to a DownloadedImageView; other views keep their
	 * drawable, yet the listener still gets withImage true.
	 */
	private static void deliverResult(ImageView iv, Object result, ImageDownloadListener listener) {
		synchronized (iv) {
			if (iv instanceof DownloadTarget) {
				((DownloadTarget) iv).setImageDownloaderTask(null);
			}
			if (result == null) {
				iv.setImageBitmap(null);
			} else if (result instanceof Bitmap) {
				iv.setImageBitmap((Bitmap) result);
			} else if (result instanceof GifDecoder) {
				GifDecoder gifDecoder = (GifDecoder) result;
				if (iv instanceof DownloadedImageView) {
					((DownloadedImageView) iv).setGifDecoder(gifDecoder);
				}
			} else if (result instanceof Drawable) {
				iv.setImageDrawable((Drawable) result);
			} else {
				DebugLog.log(logTag, "Unsupported image type: " + result.getClass());
			}
		}
		if (listener != null) {
			listener.onImageDownloadComplete(iv, result != null);
		}

	}

	/**
	 * True only while a task is bound to the view and has not been cancelled.
	 */
	public static boolean isDownloading(ImageView iv) {
		DownloadTask task = findTask(iv);
		return task != null && !task.isCancelled();
	}

	/**
	 * With no URL or request given, cancelExisting cancels whatever task is bound; it returns true
	 * also when none is bound.
	 */
	public static boolean cancelDownload(ImageView iv) {
		return cancelExisting(iv, null, null);
	}

	/**
	 * Does nothing when the group's flag is unchanged. This nests the DownloadTask.class lock
	 * inside the tasksByGroup lock; nesting them the other way round elsewhere could deadlock.
	 */
	public static void setPriority(String groupKey, boolean priority) {
		HashSet<DownloadTask> tasks;
		synchronized (tasksByGroup) {
			// Returns early when the group's flag already matches, so unchanged groups cause no
			// queue moves.
			if (priority == priorityGroups.contains(groupKey)) {
				return;
			}
			if (priority) {
				priorityGroups.add(groupKey);
			} else {
				priorityGroups.remove(groupKey);
			}
			tasks = tasksByGroup.get(groupKey);
			if (tasks == null) {
				return;
			}
			synchronized (DownloadTask.class) {
				for (DownloadTask t : tasks) {
					// Each task ORs this flag with the priority it was created with, so a task
					// asked for priority itself stays on the priority queue when its group is
					// switched off.
					t.applyPriority(priority);
				}
			}
		}
	}

	/**
	 * Returns whether a new download may start, cancelling the bound task when it may. Example: a
	 * view loading "a" asked for "a" keeps its task and returns false; asked for "b" its task is
	 * cancelled and true is returned.
	 */
	private static boolean cancelExisting(ImageView iv, String url, PooledRequest request) {
		boolean canStart = true;
		DownloadTask existingTask = ImageDownloader.findTask(iv);
		if (existingTask != null) {
			if (existingTask == request) {
				canStart = false;
				DebugLog.logInfo(logTag, "Cancel download failed: same URL task being used");
			} else {
				PooledRequest existingRequest = existingTask.request;
				if (url != null || request != null) {
					String existingUrl = existingTask.url;
					// A request-based task has no URL until its background run, so the request's
					// key stands in for the existing URL.
					if (existingUrl == null && existingRequest != null) {
						existingUrl = existingRequest.getKey();
					}
					// Reached only with a non-null request, as the check above requires a URL or a
					// request.
					if (url == null) {
						url = request.getKey();
					}
					if (url != null && TextUtils.equals(existingUrl, url)) {
						canStart = false;
						DebugLog.logInfo(logTag, "Cancel download failed: same URL being download: " + existingUrl);
					} else if (existingRequest != null && request != null
							&& existingRequest.getResult().equals(request.getResult())) {
						canStart = false;
						DebugLog.logInfo(logTag, "Cancel download failed: same URL task ID being used: "
								+ existingRequest.getResult());
					}
				}
			}
			if (canStart) {
				existingTask.cancelTask();
			}
		}
		return canStart;
	}

	/**
	 * The DownloadTarget's stored task wins; otherwise the AsyncDrawable's weak reference is read,
	 * which may give null once the task is collected.
	 */
	private static DownloadTask findTask(ImageView iv) {
		DownloadTask result = null;
		if (iv != null) {
			if (iv instanceof DownloadTarget) {
				result = ((DownloadTarget) iv).getImageDownloaderTask();
			}
			if (result != null) {
				return result;
			}
			Drawable drawable = iv.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).task.get();
			}
		}
		return result;
	}

	/**
	 * Returns the power of two that keeps both halved sides above the requested size. Example:
	 * 4000x3000 with 500x500 gives halves 2000x1500; at 2 they stay above 500, at 4 they are
	 * 500x375, so 4 is returned.
	 */
	private static int calculateSampleSize(BitmapFactory.Options bitmapOptions, int reqWidth, int reqHeight) {
		// Raw height and width of image
		int height = bitmapOptions.outHeight;
		int width = bitmapOptions.outWidth;
		int inSampleSize = 1;

		// An image already within both bounds is decoded at full size, sample size 1.
		if (height > reqHeight || width > reqWidth) {
			// Double the sample size while half the image still exceeds the
			// requested size
			inSampleSize = 2;
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while (halfHeight / inSampleSize > reqHeight || halfWidth / inSampleSize > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Returns a Bitmap, a GifDecoder or the decoder's image, or null on any failure or
	 * cancellation. Each call, including each retry, creates its own HTTP client and shuts it down
	 * in the finally block.
	 */
	private static Object downloadBitmap(String url, int sampleSize, DownloadTask task, int reqWidth, int reqHeight) {
		HttpClient client;
		try {
			client = new DefaultHttpClient();
		} catch (IllegalArgumentException e) {
			DebugLog.logException(logTag, "Error creating Http Client", e);
			return null;
		}
		HttpGet getRequest;
		try {
			getRequest = new HttpGet(url);
		} catch (IllegalArgumentException e) {
			DebugLog.logInfo(logTag, "Error with url: " + url);

			// Rebuilds the URL through the multi-argument URI constructor, which quotes characters
			// that are illegal in each component.
			try {
				URL parsedUrl = new URL(url);
				URI uri = new URI(parsedUrl.getProtocol(), parsedUrl.getUserInfo(), parsedUrl.getHost(), parsedUrl.getPort(), parsedUrl.getPath(),
						parsedUrl.getQuery(), parsedUrl.getRef());

				getRequest = new HttpGet(uri.toURL().toExternalForm());
			} catch (Exception exc) {
				DebugLog.logException(logTag, "Error with url, unable to correct: " + url, e);
				return null;
			}
		}
		boolean startedDecoding = false;
		try {
			// Checks for cancellation before any network work starts.
			if (task != null && task.isCancelled()) {
				return null;
			}
			DebugLog.logTrace(logTag, "Download image: " + url);
			long time = 0;
			if (DebugLog.debugEnabled) {
				time = SystemClock.uptimeMillis();
			}
			HttpResponse response = client.execute(getRequest);
			if (DebugLog.debugEnabled) {
				// 5 second warning
				if (SystemClock.uptimeMillis() - time > 5000) {
					DebugLog.logInfo(logTag, "Warning: image download took "
							+ (SystemClock.uptimeMillis() - time) / 1000f + " seconds");
				}
			}

			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				if (DebugLog.debugEnabled) {
					DebugLog.logInfo(logTag, "Error " + statusCode + " while retrieving image from " + url);
				}
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					// Marks that an out-of-memory error comes from decoding, which is what makes
					// the retry with a larger sample size worthwhile.
					startedDecoding = true;
					if (AppUtils.isGifUrl(url)) {
						GifDecoder result = new GifDecoder();
						final int memoryClass = ImageCache.getMemoryClass();
						final int gifSampleSize;
						// The lower the memory class, the coarser the GIF sampling; for example a
						// memory class of 48 gives a sample size of 4.
						if (memoryClass < 32)
							gifSampleSize = 8;
						else if (memoryClass < 64)
							gifSampleSize = 4;
						else if (memoryClass < 128)
							gifSampleSize = 2;
						else
							gifSampleSize = 1;
						result.read(inputStream, gifSampleSize);
						// On a format error, getImage() is returned instead of the decoder, and
						// deliverResult handles it by its own type.
						if (result.getStatus() == GifDecoder.STATUS_FORMAT_ERROR) {
							return result.getImage();
						} else {
							return result;
						}
					} else {
						BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
						// The bounds pass reads only the image header; the stream cannot be
						// rewound, so it is closed and the same request is executed again for the
						// real decode.
						if (reqWidth > 0 && reqHeight > 0) {
							bitmapOptions.inJustDecodeBounds = true;
							// Decoding goes through SkippingInputStream so that skips on the
							// network stream advance the full count.
							BitmapFactory.decodeStream(new SkippingInputStream(inputStream), null, bitmapOptions);
							inputStream.close();
							response = client.execute(getRequest);
							final int status = response.getStatusLine().getStatusCode();
							if (status != HttpStatus.SC_OK) {
								DebugLog.logInfo(logTag, "Error " + status + " while retrieving image from " + url);
								return null;
							}
							bitmapOptions.inSampleSize = calculateSampleSize(bitmapOptions, reqWidth, reqHeight);
							bitmapOptions.inJustDecodeBounds = false;
							inputStream = response.getEntity().getContent();
						} else {
							// Without a target size the caller's sample size is used as given.
							bitmapOptions.inSampleSize = sampleSize;
						}

						Bitmap result = BitmapFactory.decodeStream(new SkippingInputStream(inputStream), null,
								bitmapOptions);

						// When either decoded side exceeds 2048, the bitmap is dropped and fetched
						// again with the sample size used times ceil(largest side / 2048), and
						// with no requested size. Example: 5000x3000 gives max(3, 2) = 3.
						if (bitmapOptions.outHeight > 2048 || bitmapOptions.outWidth > 2048) {
							int scale = Math.max(bitmapOptions.outWidth % 2048 > 0 ? bitmapOptions.outWidth / 2048 + 1
									: bitmapOptions.outWidth / 2048, bitmapOptions.outHeight % 2048 > 0 ? bitmapOptions.outHeight / 2048 + 1
									: bitmapOptions.outHeight / 2048);
							// The retry passes no target size, so the new sample size is used
							// directly without another bounds pass.
							return downloadBitmap(url, bitmapOptions.inSampleSize * scale, task, 0, 0);
						}

						return result;
					}
				} finally {
					// Runs on every exit from the decode block, including returns, closing the
					// stream and consuming the entity.
					if (inputStream != null) {
						inputStream.close();
					}
					entity.consumeContent();
				}
			}

		} catch (IOException e) {
			// Each error below aborts the request and falls through to return null.
			getRequest.abort();
			DebugLog.logWarn(logTag, "I/O error while retrieving image from " + url);
		} catch (IllegalStateException e) {
			getRequest.abort();
			DebugLog.logInfo(logTag, "Incorrect URL: " + url);
		} catch (Exception e) {
			getRequest.abort();
			DebugLog.logWarn(logTag, "Error while retrieving image from " + url);
		} catch (OutOfMemoryError e) {
			getRequest.abort();
			final String oomExc = "Ran out of memory trying to download image: " + url;
			if (startedDecoding && sampleSize < 8) {
				if (task == null || !task.isCancelled()) {
					DebugLog.logWarn(logTag, oomExc);
					return downloadBitmap(url, sampleSize * 2, task, reqWidth, reqHeight);
				}
			} else {
				DebugLog.logException(logTag, oomExc, e);
			}
		} finally {
			client.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * One load for one view. doInBackground runs on a pool thread; onPostExecute and onCancelled
	 * run on the main thread.
	 */
	public static class DownloadTask extends AsyncTask<Object, Void, Object> {

		/**
		 * Weak, so a pending task does not keep its view alive.
		 */
		private final WeakReference<ImageView> viewRef;

		PooledRequest request;

		String url;

		HashMap<int[], String> stateUrls;

		/**
		 * Chooses the queue; requestedPriority keeps what the caller asked, so a group change
		 * cannot lower it.
		 */
		boolean priority;

		private boolean requestedPriority;

		private final WeakReference<ImageDownloadListener> listenerRef;

		private final int maxSampleSize;

		public String groupKey;

		/**
		 * Taken at construction so hashCode stays fixed while url is filled in during the
		 * background run.
		 */
		private final int viewHash;

		/**
		 * With started, ensures finishTask runs once per started task across onCancelled and
		 * onPostExecute.
		 */
		private boolean finished = false;

		private boolean started;

		private final int reqWidth;

		private final int reqHeight;

		public DownloadTask(ImageView imageView, ImageDownloadListener listener, int maxSampleSize, String groupKey,
				boolean priority, int reqWidth, int reqHeight) {
			super();
			this.viewHash = imageView.hashCode();
			this.viewRef = new WeakReference<ImageView>(imageView);
			if (listener != null) {
				this.listenerRef = new WeakReference<ImageDownloader.ImageDownloadListener>(listener);
			} else {
				this.listenerRef = null;
			}
			this.maxSampleSize = maxSampleSize;
			this.groupKey = groupKey;
			requestedPriority = priority;
			this.reqWidth = reqWidth;
			this.reqHeight = reqHeight;
			this.priority = priority || priorityGroups.contains(groupKey);
		}

		/**
		 * The effective priority is the requested one OR the group's. A task moves only if it is
		 * still waiting in its old queue; a task with no URL, request or state map gets just the
		 * flag.
		 */
		public final void applyPriority(boolean priority) {
			synchronized (DownloadTask.class) {
				priority = requestedPriority || priority;
				if (priority != this.priority) {
					this.priority = priority;
					if (url == null && request == null && stateUrls == null) {
						return;
					}
					if (priority) {
						if (standardQueue.remove(this)) { // will be false if
															// the task is
															// currently being
															// executed
							priorityQueue.add(this);
						}
					} else {
						if (priorityQueue.remove(this)) { // will be false if
															// the task is
															// currently being
															// executed
							standardQueue.add(this);
						}
					}
				}
			}
		}

		/**
		 * cancel(true) may interrupt a running download. The task leaves the queue its flag names,
		 * which does nothing once it has started, and leaves its group.
		 */
		final boolean cancelTask() {
			boolean result = cancel(true);
			synchronized (DownloadTask.class) {
				if (url != null || request != null || stateUrls != null) {
					if (priority) {
						priorityQueue.remove(this);
					} else {
						standardQueue.remove(this);
					}
				}
				removeFromGroup();
			}
			return result;
		}

		/**
		 * Drops the key once its set is empty, so tasksByGroup holds only groups that still have
		 * tasks.
		 */
		private void removeFromGroup() {
			HashSet<DownloadTask> tasks = tasksByGroup.get(groupKey);
			if (tasks != null) {
				tasks.remove(this);
				if (tasks.isEmpty()) {
					tasksByGroup.remove(groupKey);
				}
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			Thread.currentThread().setName("ImageDownloader");
			ImageView iv = viewRef.get();
			// Stops early when the view is gone, is bound to another task, or the task was
			// cancelled; findTask(null) gives null, which fails the identity check.
			if (this != ImageDownloader.findTask(iv) || isCancelled()) {
				return null;
			}

			// Stateful
			if (stateUrls != null) {
				Resources res = iv.getResources();

				StateListDrawable states = new ManagedStateListDrawable();

				// StateListDrawable picks the first state that matches, and the order here follows
				// HashMap iteration, which is unspecified.
				for (Map.Entry<int[], String> state : stateUrls.entrySet()) {
					String url = state.getValue();
					// Each state URL comes from the cache or is downloaded at sample size 1. A
					// failed download, or one that is not a bitmap (a GIF), still adds its state,
					// with a null bitmap.
					Object cached = ImageCache.get(url);
					Bitmap bm = cached instanceof Bitmap ? (Bitmap) cached : null;
					if (bm == null && url != null) {
						Object downloaded = downloadBitmap(url, 1, this, reqWidth, reqHeight);
						bm = downloaded instanceof Bitmap ? (Bitmap) downloaded : null;
						if (bm != null) {
							ImageCache.put(url, bm);
						}
					}
					states.addState(state.getKey(), new BitmapDrawable(res, bm));
				}
				return states;
			} else {
				// Not stateful
				if (request != null) {
					PooledRequest source = request;
					// Runs the request on this background thread; its key becomes the URL for the
					// download and for the cache entry in onPostExecute.
					source.run();
					url = source.getKey();
				}

				if (url != null && !isCancelled()) {

					return downloadBitmap(url, maxSampleSize, this, reqWidth, reqHeight);
				} else {
					return null;
				}
			}
		}

		@Override
		protected void onCancelled() {
			// A started task frees its slot; null is then delivered, which clears the view and
			// tells the listener only if the view is still bound to this task.
			synchronized (this) {
				if (started && !finished) {
					finishTask();
					finished = true;
				}
			}
			deliverResult(null);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Cached under the URL; state tasks have no URL, so their StateListDrawable is not
			// cached.
			if (result != null && url != null) {
				ImageCache.put(url, result);
			}

			boolean cancelled;
			synchronized (this) {
				// A task that was cancelled, or that onCancelled already finished, applies
				// nothing.
				if (isCancelled() || finished) {
					cancelled = true;
				} else {
					cancelled = false;
					finishTask();
					finished = true;
				}
			}
			if (!cancelled) {
				deliverResult(result);
			}
		}

		private void deliverResult(Object result) {
			ImageView imageView = viewRef.get();
			DownloadTask downloadTask = ImageDownloader.findTask(imageView);

			// Applies the result only while the view still exists and is still bound to this task,
			// so a stale task cannot overwrite a newer load.
			if (imageView != null && this == downloadTask) {
				ImageDownloader.deliverResult(imageView, result, listenerRef == null ? null : listenerRef.get());
			}
		}

		private static void finishTask() {
			synchronized (DownloadTask.class) {
				runningCount--;
				// A count below zero is logged and reset to 0 so slots are not lost.
				if (runningCount < 0) {
					DebugLog.log(logTag, "Invalid image downloader thread count: " + runningCount);
					runningCount = 0;
				}
				startQueued(standardQueue);
				if (standardQueue.isEmpty()) {
					// runningCount has capacity but the standard queue is
					// empty: start the top priority downloads instead
					startQueued(priorityQueue);
				}
			}
		}

		/**
		 * Starts head tasks until three run or the queue is empty; callers in this code hold the
		 * DownloadTask.class lock. A head already started is polled only if it is still at the
		 * head; otherwise the loop reads the head again.
		 */
		static void startQueued(ConcurrentLinkedQueue<DownloadTask> queue) {
			while (runningCount < 3 && !queue.isEmpty()) {
				DownloadTask requestToStart = queue.peek();
				try {
					boolean removed = false;
					synchronized (requestToStart) {
						if (!requestToStart.started) {
							// execute() comes before started is set, so if it throws, started
							// stays false and the catch below drops the task.
							requestToStart.execute();
							requestToStart.started = true;
							runningCount++;
							removed = true; // started: take it off the queue
						}
					}
					if (!removed) {
						// Already started: drop it only if it is still the
						// top item
						if (requestToStart == queue.peek()) {
							removed = true;
						} else {
							continue;
						}
					}
					if (removed) {
						// Polls the head, which is the task just handled unless the queue changed
						// meanwhile. Leaving the group stops setPriority from moving a task that
						// has started.
						DownloadTask top = queue.poll();
						if (top != null) {
							top.removeFromGroup();
						}
					}
				} catch (IllegalStateException e) {
					// AsyncTask.execute throws IllegalStateException for a task already running or
					// finished; such a head is dropped so the loop can go on.
					if (requestToStart == queue.peek()) {
						final DownloadTask top = queue.poll();
						if (top != null) {
							top.removeFromGroup();
						}
						DebugLog.logException(logTag,
								"Invalid task state for task with url: " + requestToStart.url, e);
					} else {
						DebugLog.logWarn(logTag, "Unexpected exception while trying to start task");
					}
				} catch (RejectedExecutionException e) {
					DebugLog.logWarn(logTag, "Rejected download task execution");
					// On rejection the loop stops and the task stays queued for the next call.
					break;
				}
			}
		}

		@Override
		public int hashCode() {
			// Tasks for the same view share a hash; equals also compares url and request results.
			return viewHash;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof DownloadTask)) {
				return false;
			}
			final DownloadTask other = (DownloadTask) o;
			boolean result = url == null ? other.url == null : url.equals(other.url);
			result &= request == null ? other.request == null : other.request == null ? false : request.getResult()
					.equals(other.request.getResult());
			return result & viewHash == other.viewHash;
		}

	}

	/**
	 * Draws the placeholder color and links a plain view to its task for findTask, holding the
	 * task weakly.
	 */
	private static final class AsyncDrawable extends ColorDrawable {
		final WeakReference<DownloadTask> task;

		public AsyncDrawable(DownloadTask bitmapDownloaderTask, int placeholderColor) {
			super(placeholderColor);
			task = new WeakReference<DownloadTask>(bitmapDownloaderTask);
		}
	}

	private static final class SkippingInputStream extends FilterInputStream {
		public SkippingInputStream(final InputStream in) {
			super(in);
		}

		@Override
		public final long skip(final long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					final int b = read();
					if (b < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

}
