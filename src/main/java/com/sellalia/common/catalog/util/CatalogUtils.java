package com.sellalia.common.catalog.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.MainActivity;
import com.sellalia.common.network.MembershipManager;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.ImageCache;
import com.sellalia.common.util.ThemedDialog;
import com.sellalia.common.util.YouTubeHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

public class CatalogUtils extends AppUtils {
	
	/**
	 * Built on the first call to getTimeAgo and reused by every later call.
	 */
	private static Calendar pacificCalendar;

	@SuppressLint("StringFormatInvalid")
	public static String resolveContentUrl(String url, int id) {
		if (!isEmptyOrNull(url)) {
			return url.trim();
		}
		return getApiUrl(R.string.content_url, new String[] { Integer.toString(id) });
	}
	
	public static CharSequence getTimeAgo(Date d) {
	
		// An unknown zone id comes back as GMT with raw offset 0, so each id is tried in turn
		// before falling back to a fixed -8 hour offset.
		if (pacificCalendar == null) {
			TimeZone tz = TimeZone.getTimeZone("America/Los_Angeles");;
			if (tz.getRawOffset() == 0) {
				tz = TimeZone.getTimeZone("US/Pacific"); 
				if (tz.getRawOffset() == 0) {
					tz = TimeZone.getTimeZone("GMT-08");
				}
			}
			
			pacificCalendar = new GregorianCalendar(tz);
		}
		TimeZone tz = pacificCalendar.getTimeZone();
		// Cloned so that the shared isoFormat keeps its own time zone.
		SimpleDateFormat fmt = (SimpleDateFormat) isoFormat.clone();
		fmt.setTimeZone(tz);
		String nowStr = fmt.format(new Date());
		Date pacificNow = parseDateAnyFormat(nowStr);
		pacificCalendar.setTimeInMillis(pacificNow.getTime());
		
		String str = null;
		
		Date now = pacificCalendar.getTime();

		// A date in the future gives a negative diff and so "just now".
		long diff = now.getTime() - d.getTime();
		// Boundaries in ms: minute 60000, hour 3600000, day 86400000, week 7 days, month 31 days,
		// year 365 days. A diff of 5400000 (90 minutes) gives "1 hour ago", and 45 days gives "1
		// month ago".
		if (diff < 60000) {
			str = "just now";
		}
		else {
			int n;
			String unit;
			
			if (diff < 3600000) {
				n = (int)(diff / 60000);
				unit = " minute";
			}
			else if (diff < 86400000) {
				n = (int)(diff / 3600000);
				unit = " hour";
			}
			else if (diff < 604800000) {
				n = (int)(diff / 86400000);
				unit = " day";
			}
			else if (diff < 2678400000l) {
				n = (int)(diff / 604800000);
				unit = " week";
			}
			else if (diff < 31536000000l) {
				n = (int)(diff / 2678400000l);
				unit = " month";
			}
			else {
				n = (int)(diff / 31536000000l);
				unit = " year";
			}
				
			str = n + unit;
			// Plural only above 1. n is at least 1 here because each unit starts at its own
			// boundary.
			if (n > 1) str += "s";
			str += " ago";	
		}

		return str;
	}
	
	/**
	 * Call this on the UI thread, since ProgressDialog.show needs a looper thread. The saving runs
	 * on a new thread, and the result dialog is posted back with runOnUiThread.
	 */
	public static void saveImage(
			final Activity activity, String location, String filename, 
			String album, final String title, final String description, Date date) {
		
		if (!activity.isFinishing()) {
			
			if (!isExternalStorageMounted()) {
				
				ThemedDialog dlg = ThemedDialog.create(activity, null, "image_not_saved");
				String message = activity.getResources().getString(R.string.image_not_saved) + 
										activity.getResources().getString(R.string.no_sd_card);
				dlg.description = message;
				dlg.addPrimaryButton(android.R.string.ok, "ok").show();
				
			} else {
		
			try {
				
				// Final copies so that the anonymous Runnable can capture the parameters.
				final String location2 = location;
				
				final String filename2 = filename;
				final String album2 = album;
				final Date date2 = date;
				
				final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Saving...", true);
		
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						boolean success = false;
						
						try {
							
							String filename = filename2;
							// Keeps only the last path segment of filename, then appends
							// location's extension when its last dot comes after its last slash.
							// With location ".../x.png", filename "a/photo" gives "photo.png" and
							// "photo.jpg" gives "photo.jpg.png".
							int slash = filename2.lastIndexOf('/');
							if (slash >= 0) {
								filename = filename.substring(slash + 1);
							}
							
							int dot = location2.lastIndexOf('.');
							if (dot >= 0 && dot > location2.lastIndexOf('/')) {
								String ext = location2.substring(dot);
								filename += ext;
							}
							
							File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album2);
				            mediaStorageDir.mkdirs();
				            
				            File file = null;
				            
				            int dot2 = filename.lastIndexOf('.');
				            String ext;
				            // A name without an extension defaults to .jpg. Otherwise ext keeps
				            // the dot and filename loses it.
				            if (dot2 < 0) {
				            	ext = ".jpg";
				            }
				            else {
				            	ext = filename.substring(dot2);
								filename = filename.substring(0, dot2);
				            }
				            
				            Bitmap.CompressFormat fmt = null;
				            String mime = null;
				            InputStream is = null;
				            ByteArrayBuffer baf = null;

				            Bitmap bm = (Bitmap) ImageCache.get(location2);
				            
				            // A cached bitmap is re-encoded, so anything but .png becomes JPEG
				            // with a .jpg name. Without one the bytes are downloaded as they are
				            // and the MIME type follows the extension; an unknown extension leaves
				            // it unset.
				            if (bm != null) {
				            	if (ext.equalsIgnoreCase(".png")) {
				            		mime = "image/png";
				            		fmt = Bitmap.CompressFormat.PNG;
				            	}
				            	else {
				            		// assume .jpg
				            		ext = ".jpg";
				            		mime = "image/jpeg";
				            		fmt = Bitmap.CompressFormat.JPEG;
				            	}
				            } else {
				            	if (ext.equalsIgnoreCase(".png")) {
				            		mime = "image/png";
				            	}
				            	else if (ext.equalsIgnoreCase(".gif")) {
				            		mime = "image/gif";
				            	}
				            	else if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
				            		mime = "image/jpeg";
				            	}
				            	else {
				            		DebugLog.log(TAG, "Unrecognized image time while saving: " + ext);
				            	}
				            }
				            
				            int i = 0;
				            file = new File(mediaStorageDir, filename + ext);
				            // Picks the first free name: "name.jpg", then "name (1).jpg", "name
				            // (2).jpg" and so on.
				            while (file.exists()) {
				            	file = new File(mediaStorageDir, filename + " (" + (++i) + ")" + ext);
				            }
				            
							ContentValues values = new ContentValues();
							if (title != null) {
								values.put(MediaStore.Images.Media.TITLE, title);
							}
							if (description != null) {
								values.put(MediaStore.Images.Media.DESCRIPTION, description);
							}
				            if (date2 != null) {
				            	values.put(MediaStore.Images.Media.DATE_TAKEN, date2.getTime());
				            }
				            if (mime != null) {
				            	values.put(MediaStore.Images.Media.MIME_TYPE, mime);
				            }
				            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				            
				            Uri uri = null;
				            // If the MediaStore insert throws, the image is written to the plain
				            // file Uri instead and registered through insertImage once written.
				            boolean fileUri = false;
				            try {
				            	uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				            }
				            catch (Exception ex) {
				            	uri = Uri.fromFile(file);
				            	fileUri = true;
				            }
				            
				            DebugLog.logTrace(TAG, "Saving to file: " + file.getAbsolutePath());
				        	
				            // no cached bitmap: download the image
				        	if (bm == null) {
				        		// read the remote resource into a byte array
				            	URL url = new URL(location2);
				            	
								URLConnection ucon = url.openConnection();
							    is = ucon.getInputStream();
							    try {
				            		BufferedInputStream bis = new BufferedInputStream(is);
				            		baf = new ByteArrayBuffer(50);
				            		int current = 0;
				            		while ((current = bis.read()) != -1) {
				            			baf.append((byte)current);
				            		}
							    }
							    finally {
							    	is.close();
							    }
				        	}
				            
				            OutputStream stream = null;
							try {
								stream = activity.getContentResolver().openOutputStream(uri);
								
				            	if (bm != null) {
				            		// compress the bitmap
				            		bm.compress(fmt, 90, stream);
				            	}
				            	else {
				            		// copy the byte array
				            		stream.write(baf.buffer(), 0, baf.length());
				            	}
				            	
				                stream.flush();
				            	
				                success = true;
				            }
							catch (IOException e) {
				            	DebugLog.logException(TAG, "Error", e);
							} 
							finally {
								if (stream != null) {
									try {
										stream.close();
									} catch (IOException e) {
										// ignore
									}
								}
							}
							
							if (success && fileUri) {
								MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), title, description);
							}
							
							// The gallery scan is skipped once the activity is finishing.
							if (success && !activity.isFinishing()) {
								// make the saved image visible to the gallery
								MediaScannerConnection.scanFile(activity, new String[] { file.toString() }, null, null);
							}
						}
						catch (Exception e) {
							
							DebugLog.logWarn(TAG, "Error saving image from network");

						}
						
						// No result dialog once the activity is finishing. The dismiss runs on the
						// UI thread, where it can throw IllegalArgumentException when the dialog's
						// window is already detached.
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try {
									progressDialog.dismiss();
								}
								catch (IllegalArgumentException e) {
									// ignore
								}
							}
						});
						
						if (!activity.isFinishing()) {
							
							final boolean savedResult = success;
							
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {

									String status;
									
									try {
										
										if (savedResult) {
											status = activity.getString(R.string.image_saved);
										}
										else {
											status = activity.getString(R.string.image_not_saved);
											if (!isExternalStorageMounted()) {
												
												status += activity.getString(R.string.no_sd_card);
											}
										}
										
										ThemedDialog dlg = ThemedDialog.create(activity, null, "image_save_result");
										dlg.description = status;
										dlg.addPrimaryButton(android.R.string.ok, "ok").show();
										
									} 
									catch (Exception e) {
										// window may be gone
									}
								}
							});							
						}
					}
				}).start();
				
			} 
			catch (Exception e) {
				// failed
			}
	
			}
		} // !isFinishing
		
	}
	
	/**
	 * Flags 0 request only basic package info. NameNotFoundException is thrown to callers, which
	 * map it to a fallback.
	 */
	public static PackageInfo getAppVersionFallback(Context context) throws PackageManager.NameNotFoundException {
		
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		int flags = 0;
		PackageInfo info = pm.getPackageInfo(packageName, flags);
		
		return info;
	
	}

	public static void openMarketPage(Activity activity, String packageName) {
		
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		goToMarket.setData(Uri.parse("market://details?id=" + packageName));
		activity.startActivity(goToMarket);

	}

	/**
	 * Groups every three digits with the default locale's separator, so 1234567 gives "1,234,567"
	 * in an English locale.
	 */
	public static String formatNumber(int num) {
		DecimalFormat formatter = new DecimalFormat("#,###");
		return formatter.format(num);
	}
	
	/**
	 * Replaces common XML escape codes with their character equivalent.
	 * @param text - The input String
	 * @return - The String with XML escape codes replaced.
	 */
	public static String unescapeXml(String text) {
		StringBuilder sb = new StringBuilder(text);
		
		// Replace standard XML escape codes
		replaceAll(sb, "&amp;", "&");
		replaceAll(sb, "&lt;", "<");
		replaceAll(sb, "&gt;", ">");
		replaceAll(sb, "&quot;", "\"");
		replaceAll(sb, "&apos;", "'");
		
		return sb.toString();
	}
	
	/**
	 * Searching resumes after the inserted text, so a replacement is not rescanned in the same
	 * pass: "&amp;amp;" becomes "&amp;".
	 */
	private static void replaceAll(StringBuilder text, String search, String replace) {
		int x = text.indexOf(search);
		while (x != -1) {
			text.replace(x, x + search.length(), replace);
			x = text.indexOf(search, x + replace.length());
		}
	}

	/**
	 * Counts full years between the birth date and getServerCalendar(), and returns false for a
	 * null birth date. Checked on day 14 of the birth month 18 years on, a birth on day 15 gives 17.
	 */
	public static boolean isOldEnough(Calendar birthDate, int checkAge) {
		
		boolean atLeastAge = false;

		if (birthDate != null) {
			
			Calendar serverCalendar = getServerCalendar();
			
			int birthYear = birthDate.get(Calendar.YEAR);
			int birthMonth = birthDate.get(Calendar.MONTH);
			int birthDayOfMonth = birthDate.get(Calendar.DAY_OF_MONTH);
			
			int nowYear = serverCalendar.get(Calendar.YEAR);
			int nowMonth = serverCalendar.get(Calendar.MONTH);
			int nowDayOfMonth = serverCalendar.get(Calendar.DAY_OF_MONTH);
			
			int years = nowYear - birthYear;
			if (nowMonth < birthMonth || (nowMonth == birthMonth && nowDayOfMonth < birthDayOfMonth)) {
				// did not hit birthday, so add 1 less year
				years--;
			}
			
			atLeastAge = years >= checkAge;

		}
		
		return atLeastAge;
	}

	/**
	 * Shows the text red and bold until the view first gains focus, then restores the plain text
	 * and removes the listener so this runs once. It replaces any focus listener already set on
	 * the view, and null or empty text does nothing.
	 */
	public static void highlightField(final TextView textView) {
		
		String text = (textView != null) ? textView.getText().toString() : null;
		
		if (!TextUtils.isEmpty(text)) {
	
			Spannable span = new SpannableString(text);
			span.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			span.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), 0);
			
			textView.setText(span);
			final String original = text;
			textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
					if (hasFocus) {
						
						// Clear the highlighted text, then restore the original plain text
						textView.setText(null);
						
						textView.setText(original);
						textView.setOnFocusChangeListener(null);
						
					}
					
				}

			});
			
		}
	
	}


	/**
	 * Tablets show the detail panel inline beside the content; phones open it as a page of its
	 * own, which is handed the shown item's comments.
	 */
	public static boolean isInlineLayout(MainActivity activity) {
		return activity.isTabletLayout();
	}

	/**
	 * A screen of the large size class or bigger (about 640x480 dp and up).
	 */
	public static boolean isLargeScreen(Activity activity) {
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * True when the YouTube app can be had from the Play store on this device, so the install
	 * prompt is offered rather than the browser.
	 */
	public static boolean isYouTubeInstalled(Context context) {
		return YouTubeHelper.isPlayServicesAvailable(context);
	}

	public static boolean isSubscribed(Context context) {
		return MembershipManager.isSubscriber();
	}

	public static boolean isPhone() {
		return !isTabletDevice();
	}

	/**
	 * Content can be opened while the app is not in offline mode.
	 */
	public static boolean canShowContent() {
		return !BaseApplication.isOfflineMode();
	}

	/**
	 * The content layout inflated from the splash's content_screen stub, or null before it is.
	 */
	public static View findContentView(Activity activity) {
		return activity.findViewById(R.id.content_screen);
	}

	/**
	 * Tablets swap their fragments at the root of the screen, so they always stay at root level;
	 * phones stack detail screens above it.
	 */
	public static boolean isAtRootLevel() {
		return isTabletDevice();
	}

	/**
	 * Image downloads are blocked in restricted mode.
	 */
	public static boolean isDownloadBlocked() {
		return BaseApplication.isRestrictedMode();
	}

	/**
	 * Applies the visibility, fading the view in when it becomes visible.
	 */
	public static void startVisibleAnimation(View view, int visibility) {
		if (view == null || view.getVisibility() == visibility) {
			return;
		}
		view.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
			fadeIn.setDuration(300);
			view.startAnimation(fadeIn);
		}
	}

	public static void resetPager(ViewPager pager, int page) {
		pager.setCurrentItem(page, false);
	}

	/**
	 * Runs the task on the main thread after one tick (TICK_MS); the countdowns and the slideshow
	 * re-post themselves with it until they are done.
	 */
	public static void runDelayed(Runnable runnable) {
		if (tickHandler == null) {
			tickHandler = new Handler(Looper.getMainLooper());
		}
		tickHandler.postDelayed(runnable, TICK_MS);
	}

	private static final long TICK_MS = 50;

	private static Handler tickHandler;

}
