/*
 * Runs the detail screen for one piece of catalog content. It merges fields from the arguments
 * bundle and from loaded content into header views, loads comments and related items over the
 * network, and arranges the panels one way for tablets and another for phones. On activity
 * creation, the restored auto-player and an optional "jsonContent" argument supply the id, type
 * and labels. loadContent then requests the detail or related list, and the network callbacks post
 * UI work through runOnUi, rechecking rootView because the views may be gone by then. At the end
 * of the content, a five-second next-item countdown and a rate or share prompt may appear;
 * subclasses supply playNext, onFinished and onRelatedClicked.
 */
package com.sellalia.common.catalog.contentdetails;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sellalia.common.analytics2.ContainerManager;
import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.CommentSupport;
import com.sellalia.common.catalog.activity.FeedAutoPlayer;
import com.sellalia.common.catalog.activity.PageHeaderHolder;
import com.sellalia.common.catalog.activity.TabToggleController;
import com.sellalia.common.catalog.activity.adapters.CommentListAdapter;
import com.sellalia.common.catalog.activity.adapters.CommentPostTask;
import com.sellalia.common.catalog.activity.adapters.ShareAppsAdapter;
import com.sellalia.common.catalog.activity.adapters.ThumbnailGridAdapter;
import com.sellalia.common.catalog.content.CatalogContent;
import com.sellalia.common.catalog.content.Comment;
import com.sellalia.common.catalog.content.ContentItem;
import com.sellalia.common.catalog.feed.ChannelPage;
import com.sellalia.common.catalog.feed.CurrentContentResponse;
import com.sellalia.common.catalog.json.ContentApiClient;
import com.sellalia.common.catalog.tracking.DailyTracker;
import com.sellalia.common.catalog.util.CatalogPrefs;
import com.sellalia.common.catalog.util.CatalogUtils;
import com.sellalia.common.catalog.view.Countdown;
import com.sellalia.common.catalog.view.ScrollingTextView;
import com.sellalia.common.network.ads.AdFrame;
import com.sellalia.common.network.content.Content;
import com.sellalia.common.network.content.ContentBase;
import com.sellalia.common.network.content.ContentManager;
import com.sellalia.common.network.content.PageModule;
import com.sellalia.common.network.content.SlugContent;
import com.sellalia.common.util.AppUtils;
import com.sellalia.common.util.DebugLog;
import com.sellalia.common.util.PopupDialog;
import com.sellalia.common.util.ThemedDialog;
import com.sellalia.common.view.LinearDialogFrame;
import com.sellalia.common.view.image.AnimationImageView;
import com.sellalia.common.view.thumbnail.ThumbnailContent;
import com.google.android.gms.tagmanager.Container;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentDetailsFragment extends BaseCatalogFragment implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, View.OnClickListener, Animation.AnimationListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, CommentListAdapter.CommentListListener, ShareAppsAdapter.ShareTrackingListener, FeedAutoPlayer.FeedNextListener, ContentApiClient.ContentListener, Content.DisplayLabels, ContentBase.ModuleListener, ThemedDialog.DialogConfigurer, AppUtils.ShareFilter {
    /**
     * Two when debug logging is on and ten otherwise; public, so other classes read it as the rate
     * end-screen threshold, with shareEndScreenThreshold as its share counterpart.
     */
    public static final int rateEndScreenThreshold = DebugLog.debugEnabled ? 2 : 10;
    public static final int shareEndScreenThreshold = DebugLog.debugEnabled ? 2 : 10;
    /**
     * Created during field initialization, before any constructor body, so init can register the
     * fragment with it. The tablet holder or phone toggle controller is fixed for the life of the
     * instance. Tablet-only methods cast it to PageHeaderHolder and rely on the tablet branch
     * having been taken.
     */
    protected final CommentSupport commentSupport = createCommentSupport();
    /**
     * Holds the channel, item list, index, current content and next content restored from the
     * arguments bundle. This fragment reads and writes those fields directly and hears of advances
     * through onNext.
     */
    protected final FeedAutoPlayer autoPlayer = new FeedAutoPlayer(this, activity);
    /**
     * Set when a rate or share dialog is shown. While it is set, setupCountdown hides the overlay
     * instead of counting; replay clears it.
     */
    protected boolean promptShown;
    /**
     * Zero means no content yet. bindContent fills it only while it is zero, and loadContent
     * treats zero as nothing to load.
     */
    protected int contentId;
    /**
     * Once this is GALLERY, bindContent only takes a new id and type from another gallery item.
     */
    protected Content.ContentType2 contentType;
    protected String title;
    protected String seriesName;
  	protected String description;
    protected Date publishDate;
	protected int viewCount;
    protected String shareUrl;
    protected LinearDialogFrame dialogFrame;
    protected int siteId;
    protected CatalogContent currentContent;
    /**
     * Minus one while comments load or after a failed load, as set through onTotalChanged(-1);
     * zero means an empty list, which opens comment entry.
     */
    protected int commentCount;
    protected CommentListAdapter commentAdapter;
    public EditText commentBox;
	/**
	 * Thumbnail size for the related list in pixels. Zero means not yet computed;
	 * computeRelatedSize fills both values once.
	 */
	int relatedThumbWidth = 0;
	int relatedThumbHeight = 0;
    AnimationImageView commentLoading;
    AnimationImageView relatedLoading;
    protected View commentsRetry;
    View commentsRetryButton;
    protected Bundle arguments;
    protected Content content;
    private View relatedRetryButton;
    /**
     * The page the comment adapter pages through. The gallery and retry paths hand it back to a
     * new adapter.
     */
    private CatalogContent commentContent;
	private AdFrame adFrame;
	protected ViewGroup contentContainer;
    private View detailsFrame;
	private View commentsRoot;
	private View relatedRoot;
	private ViewGroup controlsFrame;
	private TextView postCommentLink;
	private String commentsLabel;
	/**
	 * True while the comment entry box is open. setPostingState changes it, and the margin
	 * animation end reads it.
	 */
	private boolean posting;
    /**
     * Swapped and cleared only inside synchronized(this), so that setPostingState and
     * onAnimationEnd agree on which animator is current.
     */
    private ValueAnimator topMarginAnimator;
    private PopupDialog sharePopup;
	/**
	 * True right after a tap that closed the share popup, so the next tap at the same anchor
	 * reopens it instead of closing again.
	 */
	private boolean shareOpenedRecently;
	private GestureDetector gestureDetector;
    /**
     * Set by gestureListener on a rightward horizontal swipe. The details frame touch listener
     * reads it once and then resets it.
     */
    private boolean swipedAway;
	private List<ImageView> ratingStars;

	// Countdown box and player behavior
	private boolean promptChecked;
	/**
	 * Countdown time left in milliseconds. It can go negative by one tick's overshoot before the
	 * runnable finishes.
	 */
	private int remainingMillis;
	/**
	 * The next whole-second boundary in milliseconds; the label changes each time remainingMillis
	 * falls to or below it.
	 */
	private int nextTickMillis;
    private Runnable countdownRunnable;
	/**
	 * Once set, the countdown stops at its next tick and setupCountdown will not start a new one
	 * until replay clears the flag.
	 */
	private boolean countdownCancelled = false;
	/**
	 * Memo of autoPlayer.nextContent as a CatalogContent. onNext clears and refills it.
	 */
	private CatalogContent cachedContent;

	/**
	 * Content id whose related list adjustForPanel last requested, so reopening the panel for the
	 * same content does not reload it.
	 */
	private int lastRelatedId;
    private int layoutId;
    private String trackingName;
    private String channelName;
	private View commentEntryButton;
    private ListView commentList;
	private AdapterView<ListAdapter> relatedList;
	private ArrayAdapter<ThumbnailContent> relatedAdapter;
    private ArrayList<CatalogContent> relatedItems;

    /**
     * Same as the six-argument form with freshLaunch false.
     */
    static public Bundle createArguments(Content item, ChannelPage channel, ContentManager.ContentList<? extends Content> items, ArrayList<? extends Content> history, int index) {
        return createArguments(item, channel, items, history, index, false);
    }

    /**
     * The bundle is built by FeedAutoPlayer; onActivityCreated reads it back through
     * autoPlayer.restoreState. The item goes in as the current content.
     */
    static public Bundle createArguments(Content item, ChannelPage channel, ContentManager.ContentList<? extends Content> items, ArrayList<? extends Content> history, int index, boolean freshLaunch) {
        return FeedAutoPlayer.createArguments(channel, items, history, index, freshLaunch, item);
    }

    /**
     * Leaves layoutId at zero and both names null. The implicit superclass constructor runs, not
     * the one given the ad layout id.
     */
    public ContentDetailsFragment() {
	    init(0, null, null);
    }

    public ContentDetailsFragment(int layoutId, String trackingName, String channelName) {
        super(R.id.adLayout);
        init(layoutId, trackingName, channelName);
    }

    /**
     * Shared by both constructors so that every instance registers itself with commentSupport.
     */
    private void init(int layoutId, String trackingName, String channelName) {
	    this.layoutId = layoutId;
	    this.trackingName = trackingName;
	    this.channelName = channelName;
	    commentSupport.setFragment(this);
	}

    /**
     * Static because it runs from a field initializer, before the instance is set up. The choice
     * depends only on the device class.
     */
    private static CommentSupport createCommentSupport() {
	    return CatalogUtils.isTabletDevice() ? new PageHeaderHolder() : new TabToggleController();
    }

	public final CommentSupport getCommentSupport() {
		return commentSupport;
	}
	@Override
	protected final int getLayoutId() {
		// Tablet configurations always get R.layout.content whatever layout id the constructor was
		// given. With no activity, the constructor's id is used.
		if (activity != null &&
		    CatalogUtils.getDeviceType(activity.getResources().getConfiguration()) == AppUtils.DeviceType.TABLET) {
			return R.layout.content;
		} else {
			return layoutId;
		}
	}
	public final int getContentId() {
    	return contentId;
	}
	public final void addComment(Comment comment) {
		// Runs on a background thread named "CommentPost". The task captures the adapter current
		// at this moment, so a later recreateCommentAdapter does not redirect it.
		CatalogUtils.runInBackground(new CommentPostTask(commentAdapter, comment), "CommentPost");
	}
	public final void runOnUi(Runnable toRun) {
		// Work posted while the fragment is detached is dropped. The posted runnables also check
		// rootView, because the view can be destroyed between posting and running.
		if (activity != null) {
			activity.runOnUiThread(toRun);
		}
	}
    @Override
    public void setDialogFrame(LinearDialogFrame baseLayout) {
        // Kept until onDestroyView clears it.
        this.dialogFrame = baseLayout;
    }

	protected void bindContent(Content item) {
		// Merges item into the fields instead of replacing them. Nulls and zeros never overwrite,
		// so a sparse item keeps earlier values. Example: with contentType GALLERY and a VIDEO
		// item, the id and type stay as they are, but a non-null title still replaces the old one.
		if ((contentType != Content.ContentType2.GALLERY) || (item.type == Content.ContentType2.GALLERY)) {
			if (contentId == 0) {
				contentId = item.id;
			}
			if (item.type != null) {
				contentType = item.type;
			}
		}
		if (item.title != null) {
			title = item.title;
		}
		if (item.viewCount != 0) {
			viewCount = item.viewCount;
		}
		if (item instanceof CatalogContent) {
			CatalogContent catalog = (CatalogContent) item;
			// Overwritten for every CatalogContent, including a zero siteId, unlike the guarded
			// fields around it.
			siteId = catalog.siteId;
			if (catalog.description != null) {
				description = catalog.description;
			}
			if (catalog.publishDate != null) {
				publishDate = catalog.publishDate;
			}
			if (catalog.seriesName2 != null) {
				seriesName = catalog.seriesName2;
			}
			// Resolved with the contentId field, which can differ from item.id when an earlier
			// bind already set it.
			shareUrl = CatalogUtils.resolveContentUrl(item.shareUrl, contentId);
		}
        commentSupport.updateBusy(item);
		// updateHeader does nothing until rootView exists, so binds before the view is built only
		// fill fields.
		updateHeader();
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // A fragment whose content was already loaded only runs the superclass setup; argument
        // parsing and loading are skipped.
        if (contentLoaded) {
            super.onActivityCreated(savedInstanceState);
            return;
        }
        this.arguments = getArguments();
        int loadId = 0;
        if (this.arguments == null) {
            // Without arguments the fragment removes itself through a transaction and returns
            // before super.onActivityCreated.
            getFragmentManager().beginTransaction().remove(this).commit();
            DebugLog.log(fragmentClass, "No bundle data passed to content activity");
	        return;
        }

        if (content == null) {
            // content is null only on first setup. The player state comes from the arguments, and
            // an exhausted list asks for the next feed before content is read.
            autoPlayer.restoreState(arguments);
            if (autoPlayer.isExhausted()) {
                autoPlayer.requestNextFeed();
            }
            content = autoPlayer.content;
            if (content != null) {
                loadId = content.id;
                bindContent(content);
            }
            // A "jsonContent" argument overrides the id, type and share URL bound from the
            // auto-player content.
            ContentItem jsonContent = arguments.getParcelable("jsonContent");
            if (jsonContent != null) {
                contentId = jsonContent.contentId;
                contentType = jsonContent.type;
                if (jsonContent instanceof ThumbnailContent) {
                    ThumbnailContent gridItem = (ThumbnailContent) jsonContent;
	                title = gridItem.getTitle();
	                description = gridItem.getDescription();
                }
	            shareUrl = CatalogUtils.resolveContentUrl(jsonContent.shareUrl, contentId);
                loadId = contentId;
            }
            DebugLog.logTrace(fragmentClass,
                            "Content ID: " + loadId + " Title: " + title);
        }
        super.onActivityCreated(savedInstanceState);
        // Runs after the superclass setup. A zero id, with no player content and no jsonContent,
        // loads nothing.
        if (contentId != 0) {
            loadContent(contentId, contentType);
        }
    }

	@Override
	protected void setupTabletLayout() {
        // The detector feeds gestureListener, which only sets swipedAway; the details frame touch
        // listener below acts on that flag.
        gestureDetector = new GestureDetector(activity, gestureListener);

		Resources res = activity.getResources();
        contentContainer = (ViewGroup) rootView.findViewById(R.id.content_window);
		detailsFrame = rootView.findViewById(R.id.content_details_frame);
		detailsFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Every event reaches the detector first. Normally the frame consumes the event by
				// returning true; right after a swipe it calls activity.allowTouch, clears the
				// flag and returns false so the event goes on.
				gestureDetector.onTouchEvent(motionEvent);
				boolean result = false;

				if (swipedAway) {
					activity.allowTouch();
					swipedAway = false;
				} else {
					result = true;
				}
				return result;
			}
		});
		ViewGroup panel = (ViewGroup) rootView.findViewById(R.id.lists_portrait);
		final TextView commentsText = (TextView) panel.findViewById(R.id.comments_text);
		ViewGroup commentsFrame = (ViewGroup) panel.findViewById(R.id.comments_frame);
		TextView relatedText = (TextView) panel.findViewById(R.id.related_text);
		ViewGroup relatedFrame = (ViewGroup) panel.findViewById(R.id.related_frame);
		ViewGroup adFrame = (ViewGroup) panel.findViewById(R.id.ad_frame);

		DisplayMetrics metrics = res.getDisplayMetrics();
		// The shorter screen side, which is the portrait width whatever the current orientation.
		final int width = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Force-size the comment panel
		if (CatalogUtils.isTabletDevice()) {
			ViewGroup layoutChild = (ViewGroup)commentsText.getParent();
			LinearLayout.LayoutParams commentsParams =
					(LinearLayout.LayoutParams) layoutChild.getLayoutParams();
			int commentDefault = res.getDimensionPixelSize(R.dimen.content_comment_portrait_min_width);
			// A zero dimension for this configuration falls back to the right drawer width.
			if (commentDefault == 0) {
				commentDefault = res.getDimensionPixelSize(R.dimen.side_drawer_width_right);
			}
			commentsParams.width = commentDefault;
			// A fixed width with zero weight keeps the comments column from sharing leftover space
			// with its siblings.
			commentsParams.weight = 0;
			layoutChild.setLayoutParams(commentsParams);
			// Related thumbnails are sized here only in portrait. In landscape, computeRelatedSize
			// runs with zero arguments from updateOrientation, if the orientation changes.
			if (!CatalogUtils.isLandscape(activity)) {
				computeRelatedSize(width, commentsParams.width, res);
			}
		}
		PageHeaderHolder.HeaderViews header =
				new PageHeaderHolder.HeaderViews(PageHeaderHolder.Orientation.PORTRAIT, panel, commentsFrame, commentsText,
				                                    relatedFrame, relatedText, adFrame);
		// The portrait set of header views is registered first. The comment, related and ad views
		// found below live in the landscape panel and are moved by updateOrientation.
		commentSupport.display(header);
		final String relatedLabel = getString(R.string.content_details_tab_related, channelName);
		relatedText.setText(relatedLabel);

		// Get landscape mode views
		panel = (ViewGroup) rootView.findViewById(R.id.lists_landscape);
		commentsFrame = (ViewGroup) panel.findViewById(R.id.comments_frame);
		TextView titleView = (TextView) commentsFrame.findViewById(R.id.title_text);
		commentBox = (EditText) commentsFrame.findViewById(R.id.comment_entry_box);
		// Any touch in the comment box stops the next-item countdown. Returning false lets the box
		// still take focus and text.
		commentBox.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                cancelCountdown();
                return false;
            }
        });
		commentEntryButton = commentsFrame.findViewById(R.id.comment_entry_button);
		commentList = (ListView) commentsFrame.findViewById(R.id.expandable_item_content);
		commentsRetry = ((View) commentList.getParent()).findViewById(R.id.requestRetry);
		commentsRetry.setOnClickListener(this);
		// The comments root is three parents up from the list. That whole subtree is what
		// updateOrientation detaches and re-adds.
		commentsRoot = (View) commentList.getParent().getParent().getParent();
		commentsRetryButton = ((View) commentList.getParent()).findViewById(R.id.content_details_page_comments_retry_btn);
		commentLoading = (AnimationImageView) ((View) commentList.getParent()).findViewById(R.id.loading);

		relatedFrame = (ViewGroup) panel.findViewById(R.id.related_frame);
		relatedText = (TextView) relatedFrame.findViewById(R.id.title_text);
		relatedList = (ListView) relatedFrame.findViewById(R.id.expandable_item_content);
    	((ListView) relatedList).setDividerHeight(0);
    	relatedRoot = (View) relatedList.getParent();
		relatedRetryButton = relatedRoot.findViewById(R.id.content_details_page_related_retry_btn);
		relatedLoading = (AnimationImageView) relatedRoot.findViewById(R.id.loading);
		adFrame = (ViewGroup) panel.findViewById(R.id.ad_frame);
		this.adFrame = (AdFrame) panel.findViewById(R.id.adLayout);
		header =
				new PageHeaderHolder.HeaderViews(PageHeaderHolder.Orientation.LANDSCAPE, panel, commentsFrame, titleView,
				                                    relatedFrame, relatedText, adFrame);
		// After both sets are registered, the landscape set is made current, because the shared
		// views were just found inside it. updateOrientation compares against that current set to
		// decide whether to move them.
		commentSupport.display(header);
		relatedText.setText(relatedLabel);
		((PageHeaderHolder) commentSupport).header = header;
		panel.setVisibility(View.VISIBLE);

		updateOrientation(CatalogUtils.isLandscape(activity));

		// Built with whatever thumbnail size exists so far, which stays zero when
		// computeRelatedSize has not run.
		relatedAdapter = new ThumbnailGridAdapter(activity,R.layout.content_details_related_item, R.dimen.content_details_margin, R.dimen.content_details_space
				, !isTablet);
		((ThumbnailGridAdapter)relatedAdapter).setThumbnailSize(relatedThumbWidth, relatedThumbHeight);
		relatedList.setAdapter(relatedAdapter);
		setupClickListeners();
	}

	private void computeRelatedSize(int screenWidth, int marginWidth, Resources res) {
		// Runs once per fragment, on the first call that finds relatedThumbWidth at zero. Phones
		// never compute it.
		if (relatedThumbWidth > 0 || CatalogUtils.isPhone()) {
			return;
		}
		DisplayMetrics metrics = res.getDisplayMetrics();
		final int width = Math.min(metrics.widthPixels, metrics.heightPixels);
		// A zero screenWidth or marginWidth means "derive it". updateOrientation passes both as
		// zero.
		if (screenWidth == 0) {
			screenWidth = width;
		}
		if (marginWidth == 0) {
			// In landscape no column width is subtracted. In portrait the comment column's minimum
			// width is used, falling back to the drawer width.
			marginWidth = CatalogUtils.isLandscape(BaseApplication.getAppContext()) ? 0
					: res.getDimensionPixelSize(R.dimen.content_comment_portrait_min_width);
			if (marginWidth == 0) {
				marginWidth = res.getDimensionPixelSize(R.dimen.side_drawer_width_right);
			}
		}

		// Subtract the content margin and the thumbnail padding on both sides
		relatedThumbWidth = screenWidth - marginWidth
				- res.getDimensionPixelSize(R.dimen.content_view_margin)
				- res.getDimensionPixelSize(R.dimen.content_related_thumbnail_padding)*2;
		// A 16:9 height by integer division. Example: width 1200, margin 400, view margin 32 and
		// padding 8 give 1200 - 400 - 32 - 16 = 752, and a height of 752 * 9 / 16 = 423.
		relatedThumbHeight = relatedThumbWidth * 9 / 16;
	}

	public final void updateOrientation(boolean landscape) {
		// Tablet only: the cast needs the PageHeaderHolder chosen for tablets.
		PageHeaderHolder holder = (PageHeaderHolder) commentSupport;
		PageHeaderHolder.HeaderViews oldHeader = holder.header;

		// Returns when the current set already matches, for example landscape requested while the
		// landscape set is current. Otherwise the shared views move.
		if (landscape == (oldHeader == commentSupport.fromEnum(PageHeaderHolder.Orientation.LANDSCAPE))) {
			return;
		}
		// The views are removed from the old frames before being added to the new ones, because a
		// View with a parent cannot be added to another group.
		oldHeader.portraitFrame.removeView(commentsRoot);
		oldHeader.subtitleFrame.removeView(relatedRoot);
		oldHeader.actionFrame.removeView(adFrame);
		oldHeader.landscapeFrame.setVisibility(View.GONE);

		Resources res = activity.getResources();
		// Sizes are recomputed only while relatedThumbWidth is still zero; the adapter then gets
		// the current values.
		computeRelatedSize(0, 0, res);
		if (relatedAdapter != null) {
			((ThumbnailGridAdapter)relatedAdapter).setThumbnailSize(
					relatedThumbWidth, relatedThumbHeight);
		}

		int videoHeight, infoHeight;
		// Landscape gets its own video height and lets the details fill the rest. Portrait uses
		// fixed heights for both.
		if (landscape) {
			videoHeight = res.getDimensionPixelSize(R.dimen.content_window_height_landscape);
			infoHeight = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			videoHeight = res.getDimensionPixelSize(R.dimen.content_window_height_portrait);
			infoHeight = res.getDimensionPixelSize(R.dimen.content_details_height);
		}
		// The new set becomes current before the views move, so the next call compares against it.
		PageHeaderHolder.HeaderViews newHeader = holder.findHeader(landscape ?
				                                                      PageHeaderHolder.Orientation.LANDSCAPE : PageHeaderHolder.Orientation.PORTRAIT);
		holder.header = newHeader;
		CatalogUtils.setLayoutSize(contentContainer, -3, videoHeight);
		CatalogUtils.setLayoutSize(detailsFrame, -3, infoHeight);
		newHeader.portraitFrame.addView(commentsRoot);
		newHeader.subtitleFrame.addView(relatedRoot);
		newHeader.actionFrame.addView(adFrame);
		newHeader.landscapeFrame.setVisibility(View.VISIBLE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The popup is dismissed rather than moved. The next showShareDialog call positions the
		// same popup at its new anchor.
		if (sharePopup != null) {
			sharePopup.dismiss();
		}
		// The comment support gets the current label so it can redraw its header for the new
		// configuration.
		commentSupport.onConfigChanged(newConfig, commentsLabel);
		super.onConfigurationChanged(newConfig);
	}

    @Override
	protected void setupPhoneLayout() {
		// Each panel is set up only when its toggle exists in the layout. Each panel gets its own
		// in and out animation pair, whose events reach commentSupport through onAnimationStart
		// and onAnimationEnd.
		controlsFrame = (ViewGroup) rootView.findViewById(R.id.content_details_ctrl);
        adFrame = (AdFrame) rootView.findViewById(R.id.adLayout);
        contentContainer = (ViewGroup) rootView.findViewById(R.id.video_and_playlist_frame);
        Animation inAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_up);
        Animation outAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_down);
        inAnim.setAnimationListener(this);
        outAnim.setAnimationListener(this);

        Animation relatedInAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_up);
        Animation relatedOutAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_down);
        relatedInAnim.setAnimationListener(this);
        relatedOutAnim.setAnimationListener(this);

	    ToggleButton toggle = (ToggleButton) controlsFrame.findViewById(R.id.content_details_tab_comments);
	    if (toggle != null) {
		    toggle.setOnCheckedChangeListener(this);
		    ViewGroup inflateFrame = (ViewGroup) rootView.findViewById(R.id.content_details_page_comments);
			commentsRetry = inflateFrame.findViewById(R.id.requestRetry);
			commentsRetry.setOnClickListener(this);
		    View closeButton = inflateFrame.findViewById(R.id.content_details_page_close_btn);
		    // Close buttons carry their toggle as a tag, and onClick unchecks it.
		    closeButton.setTag(toggle);
		    closeButton.setOnClickListener(this);
            commentsRetryButton = inflateFrame.findViewById(R.id.content_details_page_comments_retry_btn);
			// Fills the zero-count label; when the resource cannot be formatted, the fixed English
			// text is used.
			try {
				commentsLabel = MessageFormat.format(getString(R.string.content_details_comments_label), 0);
			} catch (Exception e) {
				commentsLabel = "0 Comments";
			}
		    TextView titleView = (TextView)
				    inflateFrame.findViewById(R.id.content_details_label);
			postCommentLink = (TextView) inflateFrame.findViewById(R.id.content_details_post_comment);
			postCommentLink.setOnClickListener(this);
			commentBox = (EditText) inflateFrame.findViewById(R.id.comment_entry_box);
			commentEntryButton = inflateFrame.findViewById(R.id.comment_entry_button);
			commentList = (ListView) inflateFrame.findViewById(R.id.content_details_list);
			ViewGroup expandableView = (ViewGroup)commentList.getParent();
		    commentLoading = (AnimationImageView) inflateFrame.findViewById(R.id.loading);
		    // Registers the comments panel with its toggle, animations, retry and loading views,
		    // and its tracking names "Comments" and "list_open".
		    commentSupport.display(new TabToggleController.ToggleEntry(TabToggleController.Tab.COMMENTS, toggle, inflateFrame,
		                                              inAnim, outAnim, commentsRetryButton, commentLoading, "Comments",
		                                              "list_open", titleView, expandableView));
	    }
		toggle = (ToggleButton) controlsFrame.findViewById(R.id.content_details_tab_related);
		// Declared outside the related block, so the title is set only when the related panel
		// exists.
		TextView titleView = null;
		if (toggle != null) {
			String tabLabel = getString(R.string.content_details_tab_related, channelName);
			toggle.setTextOn(tabLabel);
			toggle.setTextOff(tabLabel);
			toggle.setText(tabLabel);
			toggle.setOnCheckedChangeListener(this);
			ViewGroup inflateFrame = (ViewGroup) rootView.findViewById(R.id.content_details_page_related);
			View closeButton = inflateFrame.findViewById(R.id.content_details_page_close_btn);
			closeButton.setTag(toggle);
			closeButton.setOnClickListener(this);
			relatedRetryButton = inflateFrame.findViewById(R.id.content_details_page_related_retry_btn);
			titleView = (TextView)
					inflateFrame.findViewById(R.id.content_details_label);
			relatedList = (AdapterView<ListAdapter>) inflateFrame.findViewById(R.id.content_details_horizontal_list);
			// Touching the related list cancels a running countdown. Returning false leaves
			// scrolling and clicks to the list.
			relatedList.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (countdownRunnable != null) cancelCountdown();
                    return false;
                }
            });
			ViewGroup expandableView = (ViewGroup) relatedList.getParent();
				relatedLoading = (AnimationImageView) inflateFrame.findViewById(R.id.loading);
			// Uses the constructor's trackingName as the panel's tracking category.
			commentSupport.display(new TabToggleController.ToggleEntry(TabToggleController.Tab.RELATED, toggle, inflateFrame,
			                                          relatedInAnim, relatedOutAnim, relatedRetryButton, relatedLoading, trackingName,
			                                          "related_open", titleView, expandableView));
		}
		if (titleView != null) {
			String tabLabel = getString(R.string.content_details_tab_related, channelName);
			titleView.setText(tabLabel);
		}
    	setupClickListeners();
	}

    private void setupClickListeners(){
        // Puts the comments panel into its loading state. onTotalChanged(-1) shows the retry
        // button, and on the UI thread it does so at once. The two lines after it must follow that
        // call so the retry button ends up hidden and the loading animation running.
        if(commentSupport.hasCommentsPanel()){
            commentsRetryButton.setOnClickListener(this);
            commentEntryButton.setOnClickListener(this);
	        onTotalChanged(-1);
            commentsRetryButton.setVisibility(View.GONE);
            commentLoading.showAnimation(true);
        }
        if(commentSupport.hasRelatedPanel()){
            // Clicks on related items reach onItemClick, which hands them to the subclass.
            relatedRetryButton.setOnClickListener(this);
            relatedList.setOnItemClickListener(this);
        }
    }

	protected final void updateHeader() {
		// Does nothing until the view exists. bindContent calls it again once data arrives.
		if (rootView != null) {
			TextView category = null;
			View categoryView = rootView.findViewById(R.id.header_text);
			if (categoryView != null) {
				// header_text may be a plain TextView, which takes the channel's text colors, or a
				// ScrollingTextView, whose inner TextView is used uncolored.
				if (categoryView instanceof TextView) {
					category = (TextView) categoryView;
					ChannelPage channel = autoPlayer.channel;
					ChannelPage.applyTextColor(category, channel != null ? channel.textColors : null);
				} else if (categoryView instanceof ScrollingTextView) {
					category = ((ScrollingTextView)categoryView).getTextView();
				}
			}
			TextView titleText = (TextView) rootView.findViewById(R.id.title);
			if (category != null) {
				// On phones the header shows the auto-player item's title when there is one;
				// tablets always show the bound title.
				String header = !isTablet && content != null && content.title != null ? content.title : title;
				category.setText(header);
			}
			if (titleText != null) {
				titleText.setText(title);
			}
			TextView descriptionView = (TextView) rootView.findViewById(R.id.description);
			if (descriptionView != null) {
				if (description != null) {
					// HTML is stripped first and XML entities are unescaped after, so escaped
					// markup in the text survives as literal characters.
					String text = CatalogUtils.stripHtml(description.trim());
					descriptionView.setText(CatalogUtils.unescapeXml(text));
				} else {
					descriptionView.setText("");
				}
			}
			View dateFrame = rootView.findViewById(R.id.date_frame);
			if (dateFrame != null && (dateFrame instanceof ViewGroup)) {
				if (publishDate != null) {
					TextView dateView = (TextView) dateFrame.findViewById(R.id.date_text);
					// Shows month/day/year without zero padding; with no date the frame is hidden.
					dateView.setText(new SimpleDateFormat("M/d/yyyy").format(publishDate));
					dateFrame.setVisibility(View.VISIBLE);
				} else {
					dateFrame.setVisibility(View.GONE);
				}
			}
			View viewFrame = rootView.findViewById(R.id.views_frame);
			if (viewFrame != null && (viewFrame instanceof ViewGroup)) {
				// A zero view count hides the frame instead of showing 0.
				if (viewCount > 0) {
					TextView viewText = (TextView) viewFrame.findViewById(R.id.views_text);
					viewText.setText(CatalogUtils.formatNumber(viewCount));
					viewFrame.setVisibility(View.VISIBLE);
				} else {
					viewFrame.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Every view reference is dropped so that late callbacks see nulls. That is why posted
		// runnables and handlers check rootView or the field itself before touching views.
		super.onDestroyView();
        dialogFrame = null;
		commentBox = null;
		commentEntryButton = null;
        commentList = null;
	    relatedList = null;
	    commentAdapter = null;
	    relatedAdapter = null;
        commentsRetryButton = null;
        relatedRetryButton = null;
		commentLoading = null;
		relatedLoading = null;
		adFrame = null;
		contentContainer = null;
		detailsFrame = null;
		commentsRoot = null;
		relatedRoot = null;
		controlsFrame = null;
		postCommentLink = null;
	    commentSupport.refresh();
        // Nulling the runnable also stops a running countdown, because its run method checks that
        // it is still the current runnable.
        countdownRunnable = null;
        if (ratingStars != null) {
            ratingStars.clear();
            ratingStars = null;
        }
	}

	@Override
	public void onPause() {
        activity.getWindow().isActive();
		super.onPause();
        // The player's delayed step is cancelled while paused; onResume asks for more items if the
        // list ran out meanwhile.
        autoPlayer.cancelDelayed();
	}

    @Override
    public void onResume() {
        super.onResume();
        // Refills the auto-player list when it was exhausted while the fragment was away.
        autoPlayer.requestMoreIfExhausted();
    }

    @Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Searching cancels the countdown, submitted queries go to activity.searchFor, and the
		// close listener returns false so the view closes in its default way.
		MenuItem action = menu.findItem(R.id.menu_search);
		if (action != null) {
			View actionView = action.getActionView();
			if (actionView != null) {
				SearchView search = (SearchView) actionView;
                search.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelCountdown();
                    }
                });
                search.setOnQueryTextListener(queryListener);
				search.setOnCloseListener(closeListener);
			}
		}
	}

	private final android.support.v7.widget.SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
		@Override
		public boolean onClose() {
			// Returning false lets the SearchView run its default close behaviour.
			return false;
		}
	};

	private final android.support.v7.widget.SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
            activity.searchFor(query);
            // True marks the submit as handled, so the view runs no default action of its own.
            return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			return false;
		}
	};

	public final void reloadComments() {
		// Needs the comment list view. A fresh adapter then pages through commentContent, which
		// may still be null.
		if(commentList != null) {
			recreateCommentAdapter();
			commentAdapter.setPage(commentContent);
		}
	}
	
    public final void setCommentContent(CatalogContent page)
    {
    	// Ignored until the view exists. A null page leaves the panel in its loading state without
    	// creating an adapter.
    	if(rootView != null) {
            commentContent = page;
            onTotalChanged(-1);
            commentsRetryButton.setVisibility(View.GONE);
            commentLoading.showAnimation(true);
            if (page != null) {
                recreateCommentAdapter();
                commentAdapter.setPage(page);
            }
        }

    }

    private void recreateCommentAdapter() {
    	// The old adapter loses its listener so that its late callbacks no longer reach this
    	// fragment.
    	if (commentAdapter != null) {
    		commentAdapter.setListener(null);
            commentAdapter = null;
        }
	    commentAdapter = new CommentListAdapter(activity);
        commentList.setAdapter(commentAdapter);
        commentAdapter.setListener(this);
    }

	public final void notifyTabChanged(Enum item, boolean selected) {
		// Passes the current comment count, which is minus one while loading.
		commentSupport.onEnumChanged(item, selected, commentCount);
	}

	@Override
	public final void onTotalChanged(final int total) {
		// Stores the count and rebuilds both labels off the UI thread, then posts the view
		// changes. The runnable reads the commentsLabel field, so a later call can replace the
		// label before an earlier runnable runs.
		if (activity == null) {
			return;
		}
        commentCount = total;
		String message;
		try {
			message = MessageFormat.format(getString(R.string.content_details_tab_comments), total);
			commentsLabel = MessageFormat.format(getString(R.string.content_details_comments_label), total);
		} catch (Exception e) {
			// Fallback labels when formatting fails. Example: 0 gives "Comment" and "0 Comments";
			// 3 gives "Comments (3)" and "3 Comments".
			message = total == 0 ? "Comment" : "Comments (" + total + ")";
			commentsLabel = total + " Comments";
		}
		// So long as we've got our views, proceed
		if (rootView != null) {
			final boolean emptyList = (total == 0);
			final String tabMessage = message;
			runOnUi(new Runnable() {
				@Override
				public void run() {
					if (rootView != null)
					{
						commentLoading.showAnimation(false);
						// A negative total, the loading or failure marker, shows the retry button;
						// any count from zero up hides it.
						commentsRetryButton.setVisibility(total >= 0 ? View.GONE : View.VISIBLE);
						// An empty list opens the entry box without animation, since there is
						// nothing to read.
						setPostingState(emptyList, false);
						commentSupport.showMessage(commentsLabel, tabMessage, posting);
					}
				}
			});
		}
	}

	@Override
	public final void onLoadingChanged(final boolean loading) {
		// Acts only when loading equals the current retry-row visibility, that is, when the row is
		// in the wrong state. A finished load with no rows shows the full retry button instead of
		// the row.
		if (activity != null && rootView != null && commentsRetry != null && loading == (commentsRetry.getVisibility() == View.VISIBLE)) {
			runOnUi(new Runnable() {
				@Override
				public void run() {
					if(rootView != null) {
						commentLoading.showAnimation(false);
						if (loading) {
							setVisibilityIfChanged(commentsRetry, View.GONE);
						} else if (commentList.getCount() > 0) {
							setVisibilityIfChanged(commentsRetry, View.VISIBLE);
						} else {
							commentsRetryButton.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		}
	}

	static private void setVisibilityIfChanged(View control, int visibility) {
		// Only touches the view when the visibility really changes, and ignores a null control.
		if (control != null && control.getVisibility() != visibility) {
			control.setVisibility(visibility);
		}
	}

    public final void loadContent(int contentId, Content.ContentType2 type)
    {
	    // Offline or with a zero id, nothing is requested. A video still gets onContentChanged;
	    // the related error is shown unless a video is loading inside a playlist screen; the
	    // comments retry button appears.
	    if (!CatalogUtils.isNetworkConnected(activity) || contentId == 0) {
            if (type == Content.ContentType2.VIDEO) {
				onContentChanged();
			}
            if (type != Content.ContentType2.VIDEO || contentType != Content.ContentType2.PLAYLIST) {
		        showRelatedError();
            }
			runOnUi(new Runnable() {
                @Override
                public void run() {
                    if(rootView != null) {
                        commentLoading.showAnimation(false);
                        commentsRetryButton.setVisibility(View.VISIBLE);
                    }
                }
            });
	        return;
        }
        // Videos fetch their detail (VIDEO_DETAIL: bound, played, or the country-restricted
        // dialog); related lists load only on tablets. Playlists and galleries load nothing on
        // phones.
        if (type == Content.ContentType2.VIDEO) {
            fetchContent(type, false);
            if (isTablet) {
                loadRelated(contentId);
            }
        } else if (type == Content.ContentType2.PLAYLIST) {
			if (isTablet) new ContentApiClient().loadVideoRelated(contentId, this);
        } else if (type == Content.ContentType2.GALLERY) {
			if (isTablet) new ContentApiClient().loadGalleryRelated(contentId, this);
	    } else {
		    DebugLog.log(fragmentClass, "Unrecognized content type: " + type);
	    }

    }

	/**
	 * With caching, a SlugContent loads its modules and reports to onLoaded. Without it, the API
	 * client requests the video detail with this fragment as listener.
	 */
	public void fetchContent(Content.ContentType2 type, boolean cacheResults) {
		if (cacheResults) {
			SlugContent slugContent = new SlugContent(type, contentId, title);
			slugContent.loadModules(this, null);
		} else {
			new ContentApiClient().loadVideoDetail(contentId, this, null);
		}
	}

	@Override
    public void onLoaded(ContentBase content, ArrayList<PageModule> results, Object extra) {
        // Only the first CurrentContentResponse among the modules is used. The comments switch to
        // it on the UI thread.
        if (results != null && results.size() > 0) {
            for (PageModule module : results) {
                if (module instanceof CurrentContentResponse) {
                    currentContent = ((CurrentContentResponse) module).currentContent;
                    // The loaded detail is the page the comments tab pages through.
                    final CatalogContent page = currentContent;
                    runOnUi(new Runnable() { public void run() { setCommentContent(page); } });
                    break;
                }
            }
        }
    }

    @Override
    public void onError(ContentBase content, String msg, Object extra) {
        // Module load errors are only logged; the comments stay in their current state.
        DebugLog.log(getClass(), "Error onLoadContentDetailError: " + msg);
    }

    private void loadRelated(int contentId) {
        // Zero and negative ids request nothing.
        if(contentId > 0) {
            new ContentApiClient().loadVideoRelated(contentId, this);
        }
    }

    protected void onContentChanged() {
	    // No-op by default
    }

	protected void onRelatedLoaded(final ArrayList<CatalogContent> items) {
        // When the player advances through related items, a non-empty result replaces its queue
        // from the first item. The UI then lists the items, or marks the related tab empty when
        // there are none.
        if (autoPlayer.useRelatedItems && items != null && !items.isEmpty()) {
            autoPlayer.items = new ArrayList<Content>(items);
            autoPlayer.index = 0;
            autoPlayer.notifyCurrent(false);
        }
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// Skipped after onDestroyView, which nulls the adapter.
				if(rootView != null && relatedAdapter != null) {
					relatedAdapter.clear();
                    relatedItems = items;
                    if (items == null || items.size() == 0) {
                        notifyTabChanged(TabToggleController.Tab.RELATED, false);
                    } else {
                        relatedLoading.showAnimation(false);
                        relatedRetryButton.setVisibility(View.GONE);
                        notifyTabChanged(TabToggleController.Tab.RELATED, true);
                        for (CatalogContent item : items) {
                            relatedAdapter.add(item);
                        }
                        relatedAdapter.notifyDataSetChanged();
                    }
				}
			}
		});
    }
	
	@Override
	public void onSuccess(ContentApiClient.Endpoint endpoint, int itemId, Object data, ContentItem[] items, int total) {
		// Any successful endpoint only stops the related loading animation; the data itself
		// reaches this fragment through other callbacks.
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (relatedLoading != null) {
					relatedLoading.showAnimation(false);
				}
			}
		});
	}

	@Override
	public void onError(ContentApiClient.Endpoint reason, int resultCount, Object key, int responseCode) {
		// Response code 1316 or 1317 from the video detail request shows a country-restriction
		// dialog. Both its OK button and cancel leave the screen through onBackPressed. Every
		// other error shows the related retry button.
		if (ContentApiClient.Endpoint.VIDEO_DETAIL == reason) {
			if (responseCode == 1316 || responseCode == 1317) {
				runOnUi(new Runnable() {
					@Override
					public void run() {
						if (rootView != null) {
							relatedLoading.showAnimation(false);
							ThemedDialog dialog = ThemedDialog.create(activity, null, null).
									setTitle(R.string.country_restricted_title);
							dialog.description = getString(R.string.country_restricted_description);
							ThemedDialog buttons = dialog.addPrimaryButton(android.R.string.ok, "ok");
							buttons.buttonClickFilter = new ThemedDialog.ButtonClickFilter() {
								@Override
								public boolean shouldDismiss(int whichButton) {
									activity.onBackPressed();
									return true;
								}
							};
							buttons.cancelListener = new ThemedDialog.CancelListener() {
								@Override
								public void onCancelled() {
									activity.onBackPressed();
								}
							};
							buttons.show(activity);
						}
					}
				});
				return;
			}
		}
		showRelatedError();
	}

	private void showRelatedError() {
		// Posted, so it works from network threads; skipped when the view is gone.
		runOnUi(new Runnable() {
            @Override
            public void run() {
                if (rootView != null) {
                    relatedLoading.showAnimation(false);
                    relatedRetryButton.setVisibility(View.VISIBLE);
                }
            }
        });
	}

	@Override
	public void onCheckedChanged(CompoundButton toggle, boolean checked) {
        // The current countdown runnable, null when none is running, goes with the toggle event so
        // the controller can act on it.
        commentSupport.onButtonToggled(toggle, checked, countdownRunnable);
    }

    protected final boolean handleEnum(Enum tab) {
		// The comment support reports whether it handled the tab.
		return commentSupport.handleEnum(tab);
    }

	public void adjustForPanel(Enum tab, boolean show) {
		// The toggle is kept in step with the panel. For related items, the adapter is created
		// lazily with a loading animation, and a request is made only for a content id not
		// requested before. Example: reopening the panel for the same id reuses the loaded list.
		if (tab == TabToggleController.Tab.COMMENTS) {
			setCommentsVisible(show);
		} else if (tab == TabToggleController.Tab.RELATED) {
            TabToggleController.ToggleEntry entry = (TabToggleController.ToggleEntry) commentSupport.fromEnum(TabToggleController.Tab.RELATED);
            if (entry == null) return;
            entry.toggle.setChecked(show);
	        if (show) {
		        if (relatedAdapter == null) {
			        ThumbnailGridAdapter adapter = new ThumbnailGridAdapter(activity,R.layout.content_details_related_item, R.dimen.content_details_margin, R.dimen.content_details_space
					        , !isTablet);
			        adapter.setThumbnailSize(relatedThumbWidth, relatedThumbHeight);
			        relatedList.setAdapter(adapter);
			        relatedAdapter = adapter;
			        relatedLoading.showAnimation(true);
		        }
		        if (contentId != lastRelatedId) {
			        lastRelatedId = contentId;
			        // Galleries use their own related endpoint; other types go through
			        // loadRelated, which skips non-positive ids.
			        if (contentType == Content.ContentType2.GALLERY) {
				        new ContentApiClient().loadGalleryRelated(contentId, this);
			        } else {
				        loadRelated(contentId);
			        }
		        }
		        // The list is shown and redrawn only when it was hidden.
		        if (relatedList.getVisibility() != View.VISIBLE) {
			        relatedList.setVisibility(View.VISIBLE);
			        relatedAdapter.notifyDataSetChanged();
		        }
	        }
        }
	}

    protected void setCommentsVisible(boolean show) {
        // Does nothing when the comments tab is not registered. On the first open, reloadComments
        // builds the adapter, which needs commentList. The data source then depends on the type:
        // galleries page through commentContent, videos reload the detail so that onLoaded sets
        // the page, and other types clear it.
        TabToggleController.ToggleEntry entry = (TabToggleController.ToggleEntry) commentSupport.fromEnum(TabToggleController.Tab.COMMENTS);
        if (entry == null) {
            return;
        }
        entry.toggle.setChecked(show);
        if (show) {
            if (commentAdapter == null) {
	            reloadComments();
                commentsRetryButton.setVisibility(View.GONE);
                commentLoading.showAnimation(true);
                if (contentType == Content.ContentType2.GALLERY) {
                    commentAdapter.setPage(commentContent);
                } else if (contentType == Content.ContentType2.VIDEO) {
                    loadContent(contentId, Content.ContentType2.VIDEO);
                } else {
                    setCommentContent(null);
                }
            }
            if (commentList.getVisibility() != View.VISIBLE) {
                commentList.setVisibility(View.VISIBLE);
                commentAdapter.notifyDataSetChanged();
            }
            // An empty comment list opens the entry box at once. Otherwise the posting state is
            // kept and the list jumps to the first comment.
            if (commentCount == 0) {
                setPostingState(true, false);
            } else {
                setPostingState(posting, false);
                commentList.setSelection(0);
            }
        }
    }

    @Override
	public void onClick(View target) {
		// Unchecking a close button's toggle fires onCheckedChanged, which closes the panel
		// through commentSupport.
		final int widgetId = target.getId();
		if (widgetId == R.id.content_details_page_close_btn) {
			CompoundButton toggle = (CompoundButton) target.getTag();
			toggle.setChecked(false);
		} else if (widgetId == R.id.content_details_post_comment) {
			// Toggles the entry box with the animated margin change.
			setPostingState(!posting, true);
		} else if (widgetId == R.id.comment_entry_button) {
			DailyTracker.trackEvent("Comments", "post_click");
			postComment(contentId, siteId);
        } else if (widgetId == R.id.content_details_page_comments_retry_btn) {
            // Retries by the same per-type rule as the first open in setCommentsVisible.
            commentsRetryButton.setVisibility(View.GONE);
            commentLoading.showAnimation(true);
            if (contentType == Content.ContentType2.GALLERY) {
                commentAdapter.setPage(commentContent);
            } else if (contentType == Content.ContentType2.VIDEO) {
                loadContent(contentId, Content.ContentType2.VIDEO);
            } else {
                setCommentContent(null);
            }
        } else if (widgetId == R.id.content_details_page_related_retry_btn) {
            relatedRetryButton.setVisibility(View.GONE);
            relatedLoading.showAnimation(true);
            // Retries the whole loadContent for the current type, which also re-requests the video
            // detail.
            loadContent(contentId, contentType);
        } else if (widgetId == R.id.requestRetry) {
    		// The inline retry row hides itself and asks the adapter to resume appending pages.
    		setVisibilityIfChanged(target, View.GONE);
			commentAdapter.restartAppending();
			commentAdapter.expandList();
		}
	}

	public final void setPostingState(boolean posting, boolean animate) {
		// Sets the header and link texts, then moves the comment container's top margin. The
		// margin is the entry height while posting and zero otherwise. Example: opening with an
		// old margin of 0 and an entry height of 120 px animates 0 to 120 over 400 ms. Without
		// animation, only phones set the margin directly.
		if (activity == null) {
			return;
		}
		this.posting = posting;
		Resources r = activity.getResources();
		TextView header = commentSupport.getTextView();
		header.setText(posting ? getString(R.string.content_details_comments_label_posting) :
				               commentsLabel);
		if (postCommentLink != null) {
			postCommentLink.setText(posting ? R.string.content_details_comments_link_cancel : R.string.content_details_comments_link_post);
		}
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) commentSupport.getContainer().getLayoutParams();
		if (params == null) {
            // A container without layout params gets fresh ones, filling the width with weight
            // 100. Only the phone branch below applies them.
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 100);
        }
        int oldMargin = params.topMargin;
        int newMargin = 0;
		if (posting) {
            if (animate) {
	            DailyTracker.trackEvent("Comments", "post_open");
            }
			newMargin = r.getDimensionPixelOffset(R.dimen.content_details_comment_entry_height);
		}
		if (animate) {
            commentBox.setEnabled(true);
            // Cancelling the old animator ends it, and because the field still points to it,
            // onAnimationEnd runs its end step first. The lock is reentrant, so that nested call
            // on the same thread does not block.
            synchronized (this) {
                if (topMarginAnimator != null) {
                    topMarginAnimator.cancel();
                }
                topMarginAnimator = ValueAnimator.ofInt(oldMargin, newMargin);
            }
            topMarginAnimator.addUpdateListener(this);
            topMarginAnimator.addListener(this);
            topMarginAnimator.setDuration(400);
            topMarginAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            topMarginAnimator.start();
        } else if (!isTablet) {
            // Phones snap to the margin and enable the box only while posting. Tablets keep both
            // unchanged when not animating.
            params.topMargin = newMargin;
            commentSupport.getContainer().setLayoutParams(params);
            commentBox.setEnabled(posting);
        }
	}

	protected void postComment(int contentId, int siteId) {
		// Posting is left to commentSupport, and only while attached.
		if (activity != null) {
            commentSupport.postComment(contentId, siteId);
        }
	}
    
    @Override
    public boolean hasTopContent()
    {
    	// Answers by closing any open panels, so the call itself changes the UI; the result is
    	// whatever commentSupport.closeOpenPanels returns.
    	return commentSupport.closeOpenPanels();
    }

	protected final boolean closeOpenPanels() {
		return commentSupport.closeOpenPanels();
	}

	@Override
    public void setTopContent(boolean isTop)
    {
    	// Ad refresh runs only while this fragment is on top. On tablets, becoming top also passes
    	// the title to the activity.
    	if(adFrame != null)
    	{
	    	if(isTop)
		    	adFrame.resumeRefresh();
		    else
		    	adFrame.pauseRefresh();
    	}
        if (isTop && isTablet) {
            activity.onChannelSelectedNoSub(title);
        }
       	super.setTopContent(isTop);
    }

	@Override
	public void onAnimationStart(Animation animation) {
		// Panel slide animations are forwarded with the root view; the end event also carries the
		// current countdown runnable.
		commentSupport.onAnimationStarted(animation, rootView);
	}

	@Override
    public void onAnimationEnd(Animation animation) {
		commentSupport.onAnimationRun(animation, rootView, countdownRunnable);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

	@Override
	public void onAnimationStart(Animator animator) {
	}
	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
        // Only the margin animator moves the container; each frame writes the animated integer as
        // the top margin.
        if (animation == topMarginAnimator) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) commentSupport.getContainer().getLayoutParams();
            final int margin = (Integer)animation.getAnimatedValue();
            params.topMargin = margin;
            commentSupport.getContainer().setLayoutParams(params);
        }
	}

	@Override
	public void onAnimationEnd(Animator animation) {
        synchronized (this) {
            // Ignores animators that are no longer current. At the end of an opening animation the
            // box takes focus; after a closing one, phones disable it.
            if (animation == topMarginAnimator) {
                topMarginAnimator = null;
                if (posting) {
                    commentBox.requestFocus();
                } else if (!isTablet) {
                    commentBox.setEnabled(false);
                }
            }
        }
	}
	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	protected abstract void onRelatedClicked(ArrayList<CatalogContent> items, int position);

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The clicked position is tracked as text. The subclass gets relatedItems, which is null
        // until a related load has delivered.
        DailyTracker.trackEventWithValue(trackingName, "related_click", Integer.toString(position));
        onRelatedClicked(relatedItems, position);
	}

    public final CatalogContent getCurrentContent() {
        return currentContent;
    }

    public final CatalogContent getCachedContent() {
        // Memoized. A null next item is looked up again on each call, and a plain Content is
        // wrapped in a new CatalogContent.
        if (cachedContent != null) {
            return cachedContent;
        }
        Content cached = autoPlayer.nextContent;
        if (cached == null) {
            cachedContent = null;
        } else if (cached instanceof CatalogContent) {
            cachedContent = (CatalogContent) cached;
        } else {
            cachedContent = new CatalogContent(cached);
        }
        return cachedContent;
    }

    @Override
    public void onNext(Content content, boolean exhausted) {
        // The player moved on, so the memo is dropped and rebuilt from the new next item.
        cachedContent = null;
        getCachedContent();
    }

    public abstract void onFinished();

    public final void setupCountdown(final View overlay) {
        // No countdown when autoplay is off, a prompt was shown, or the countdown was cancelled.
        // The overlay is then hidden: GONE on tablets, INVISIBLE on phones so its space is kept.
        if(!CatalogPrefs.isAutoplayNext(activity) || promptShown || countdownCancelled) {
            overlay.setVisibility(isTablet ? View.GONE : View.INVISIBLE);
            return;
        }
        final TextView label = (TextView) overlay.findViewById(R.id.next_countdown_time);
        final Countdown ring = (Countdown) overlay.findViewById(R.id.next_countdown);
        // Five seconds in total; the ring shows the same span.
        remainingMillis = 5000;
        // Round up to the next second
        nextTickMillis = (remainingMillis + 999) / 1000 * 1000;
        ring.setTotalTime(5000);
        ring.setRemainingTime(5000);
        // Each run subtracts the real elapsed time since the last run, then reposts itself through
        // CatalogUtils.runDelayed until time runs out. Example: the label shows "05" on the first
        // tick at or below 5000, "04" at or below 4000, and so on to "00" at or below 0; then
        // playNext runs and the overlay hides.
        countdownRunnable = new Runnable() {
            long lastTick = SystemClock.elapsedRealtime();
            @Override
            public void run() {
                // A replaced or nulled countdownRunnable, as set by cancelCountdown, stops this
                // chain at its next tick without removing the posted callback.
                if(countdownRunnable == this && !countdownCancelled) {
                    long now = SystemClock.elapsedRealtime();
                    remainingMillis -= (int)(now - lastTick);
                    ring.setRemainingTime(remainingMillis);
                    if (label != null && remainingMillis <= nextTickMillis) {
                        int seconds = nextTickMillis / 1000;
                        // Pads single digits to two characters, for example 5 becomes "05".
                        String text = seconds > 9 ? Integer.toString(seconds) : "0" + seconds;
                        label.setText(text);
                        nextTickMillis = nextTickMillis - 1000;
                    }
                    lastTick = now;
                    if (!countdownCancelled) {
                        if (remainingMillis > 0) {
                            CatalogUtils.runDelayed(this);
                        } else {
                            if (contentType == Content.ContentType2.VIDEO) {
                                DailyTracker.trackEvent("video", "end_countdown_complete");
                            }
                            playNext();
                            // Cleared only if no newer countdown took its place during playNext.
                            if (countdownRunnable == this) {
                                countdownRunnable = null;
                            }
                            overlay.setVisibility(isTablet ? View.GONE : View.INVISIBLE);
                        }
                    }
                }
            }
        };
        // The overlay appears as the first tick is posted.
        CatalogUtils.runDelayed(countdownRunnable);
        overlay.setVisibility(View.VISIBLE);
    }

    public abstract void playNext();

    public void cancelCountdown() {
        // The flag persists until replay clears it, so setupCountdown will not start again for
        // this content.
        countdownCancelled = true;
        countdownRunnable = null;
    }

    /**
     * Stops the next-content countdown; the video detail also hides its countdown frame.
     */
    public void hideNextCountdown() {
        // Subclasses may override this to also hide their countdown view.
        cancelCountdown();
    }

    /**
     * Called by the tab controller before a panel opens while a countdown runs: the countdown
     * stops.
     */
    public final void beforeToggle() {
        // Any open panel ends a running countdown.
        hideNextCountdown();
    }

    /** Opens the login dialog; the comment support hears of the login and adds its pending page. */
    public final void beginLogin() {
        // The comment support is the login listener and receives the login result.
        activity.login(commentSupport);
    }

    public final void setCommentCount(int count) {
        // Stores the count only; no label or view is updated.
        commentCount = count;
    }

    /**
     * Makes item the shown content: it becomes currentContent and its labels fill the header.
     * isHiFi tells whether the item carries its full details.
     */
    public void setContent(Content item, boolean isHiFi) {
        // A plain Content is wrapped so that currentContent is always a CatalogContent;
        // bindContent then merges its fields and redraws the header.
        currentContent = item instanceof CatalogContent ? (CatalogContent) item : new CatalogContent(item);
        bindContent(item);
    }

    /** Hook for a fragment whose content moves between its window and the page. */
    public void setContentWindowed(boolean windowed) {
    }

    /** Stops automatic advancing; here the next-content countdown. */
    public void stopSlideshow() {
        hideNextCountdown();
    }

    /** The end of the content was reached: the rate and share prompts get their chance. */
    protected void onTransitionEnd() {
        // Each end of content tries the prompts; showPrompts itself decides whether one appears.
        showPrompts();
    }

    /** The fragment was hidden or shown again; the ad refreshes only while it is shown. */
    protected void onVisibilityChanged(boolean hidden) {
        // No ad frame, before setup or after onDestroyView, means nothing to pause.
        if (adFrame != null) {
            if (hidden) adFrame.pauseRefresh();
            else adFrame.resumeRefresh();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The platform's hidden flag is passed straight to the overridable hook.
        onVisibilityChanged(hidden);
    }

    /** The fragment is about to be covered: its player stops; here automatic advancing stops. */
    public void releasePlayer() {
        // Here, releasing only stops automatic advancing.
        stopSlideshow();
    }

    /** Called when the share action provider's visibility changes; nothing to do by default. */
    public void onEmptyHook() {
    }

	protected void showPrompts() {
        // Checked at most once until replay resets the flag, and skipped entirely above API level
        // 19. The rate dialog is offered when the rate preference says no but the rate end-screen
        // preference says yes. Otherwise the share dialog is offered when its preference allows.
        if (promptChecked || Build.VERSION.SDK_INT > 19) {
            return;
        }
        promptChecked = true;
		if (!CatalogPrefs.shouldShowRate(activity) && CatalogPrefs.shouldShowRateEndScreen(activity)) {
            String siteName = activity.getString(R.string.page_builder_site_name);
            ContainerManager manager = ContainerManager.getInstance();
            Container container;
            // The rate dialog also needs the tag manager container's "rate_app_enabled" flag. No
            // container holder or container means the rate dialog stays off.
            if (manager.containerHolder != null) {
                container = manager.containerHolder.getContainer();
            } else {
                container = null;
            }
            boolean rateEnabled;
            if (container != null && !TextUtils.isEmpty("rate_app_enabled")) {
                rateEnabled = container.getBoolean("rate_app_enabled");
                if (DebugLog.debugEnabled) {
                    DebugLog.logTrace(manager.logClass, "key: rate_app_enabled, value: " + rateEnabled);
                }
            } else {
                rateEnabled = false;
            }
	        if (rateEnabled) {
		        ThemedDialog dialog = ThemedDialog.create(activity, "Feedback", "rate_app").setTitle(R.string.rate_app_title);
		        dialog.description = activity.getString(R.string.rate_app_decription, siteName);
		        // This fragment's configure method fills in the rating stars when the dialog is
		        // built.
		        dialog.configurer = this;
		        dialog.show(activity);
		        promptShown = true;
		        CatalogPrefs.markRateShown(activity);
	        }
		} else if (CatalogPrefs.shouldShowShareEndScreen(activity)) {
			ThemedDialog dialog = ThemedDialog.create(activity, "Alert", "share_app").setTitle(R.string.share_app_title)
			                                  .setDescription(R.string.share_app_desc);
			dialog.stacked = true;
			ThemedDialog buttons = dialog.addSecondaryButton(R.string.share_app_button_no, "no")
			      .addPrimaryButton(R.string.share_app_button_yes, "yes");
			// Button 0 only records the ShareSuccess flag; button 1 opens the filtered share
			// chooser and then records the same flag. With the activity gone, the dialog stays
			// open.
			buttons.buttonClickFilter = new ThemedDialog.ButtonClickFilter() {
				@Override
				public boolean shouldDismiss(int whichButton) {
					if (activity != null) {
						switch (whichButton) {
						    case 0:
							    CatalogPrefs.setFlag(activity, "ShareSuccess");
							    break;
						    case 1:
							    // This fragment is passed as the filter, so accept can change the
							    // text per target package.
							    CatalogUtils.shareTextFiltered(activity,
							                                   getString(R.string.share_chooser_title),
							                                   getResources().getString(
									                                   R.string.share_app_message_title),
							                                   getResources().getString(
									                                   R.string.share_app_message_body),
							                                   ContentDetailsFragment
									                                   .this);
							    CatalogPrefs.setFlag(activity, "ShareSuccess");
							    break;
						    default:
							    break;
					    }
						return true;
					}
					return false;
				}
			};
			buttons.show(activity);
			promptShown = true;
		}
    }

	@Override
	public final boolean accept(Intent intent, String packageName) {
		// Only packages whose name contains the checked substring get a different message text.
		// The return value tells the filter whether this intent was changed.
		boolean ok = false;
		if (packageName.contains("twitter")) {
			intent.putExtra(Intent.EXTRA_TEXT,
			                getString(R.string.share_app_message_twitter_body));
			ok = true;
		}
		return ok;
	}

	public void replay() {
		// The countdown is cancelled first, then every flag is cleared, so the next end of content
		// can show the countdown and the prompts again.
		cancelCountdown();
        DailyTracker.trackEvent(trackingName, "end_click_replay");
		promptChecked = false;
		promptShown = false;
		countdownCancelled = false;
    }

	public final int getTopPadding() {
		// The bottom edge of the content container; needs the views, which onDestroyView nulls.
		return contentContainer.getBottom();
	}

	public final void showShareDialog(final CatalogContent current, final int x, final int y) {
	    boolean closing = false;
		// The popup is built once and reused. A tap at a new anchor repositions it. A tap at the
		// same anchor within 750 ms of the popup being cancelled, and not right after such a
		// close, is taken as a close: the popup is not reshown and shareOpenedRecently is set, so
		// the next tap opens it again.
		if (sharePopup == null) {
		    sharePopup = new PopupDialog.Builder(activity, R.layout.share_dialog)
			        .setWidth(getResources().getDimensionPixelSize(R.dimen.share_dialog_width))
				    .setArrow(2, R.drawable.share_dialog_flag, R.dimen.share_dialog_flag_padding)
				    .setAnchor(x, y, R.dimen.content_share_overlay_offset)
					.create();
	    } else {
            if (x != sharePopup.anchorX || y != sharePopup.anchorY) {
	            sharePopup.positionAt(x, y, R.dimen.content_share_overlay_offset);
            } else if (!shareOpenedRecently && SystemClock.elapsedRealtime() - sharePopup.cancelTime < 750) {
	            // Close an already open window
	            closing = true;
            }
        }
        if (!closing) {
	        ListView list = (ListView) sharePopup.layout.content;
	        // A new adapter is built for each showing so the list shares the current item.
	        list.setAdapter(new ShareAppsAdapter(activity, list, current, this));
	        sharePopup.show();
        }
        shareOpenedRecently = closing;
    }

	@Override
	public final void onShared(String shareType) {
		// A completed share closes the popup before the event is tracked.
		sharePopup.cancel();
		DailyTracker.trackEventWithValue("Menu", "click", "Share: " + shareType);
	}

	// Used for formatting rating dialog
	@Override
	public final void configure(final Dialog dialog) {
		// Builds the star row from the ImageView children of imageview_root in order and tags each
		// with its index. Touching a star lights every star up to it. Indexes 0 and 1 open a
		// support e-mail; higher ones open the store page and set the RateSuccess flag. Example:
		// touching the third star lights stars 0 to 2 and opens the store.
		if (dialog == null) {
			return;
		}
		View starRoot = dialog.findViewById(R.id.rate_star_root);
		TextView description = (TextView) dialog.findViewById(R.id.description);
		TextView notNow = (TextView) dialog.findViewById(R.id.not_now);
		ratingStars = new ArrayList<>();

		View container = dialog.findViewById(R.id.imageview_root);
		ViewGroup containerGroup = (ViewGroup) container;
		int childCount = containerGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = containerGroup.getChildAt(i);
			if (view != null) {
				if (view instanceof ImageView) {
					ratingStars.add((ImageView) view);
				}
			}
		}

		if (starRoot != null) {
			starRoot.setVisibility(View.VISIBLE);
		}
		if (description != null) {
			description.setGravity(Gravity.CENTER);
		}

		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int idx = (Integer) v.getTag();
					for(ImageView view : ratingStars) {
						int rating = (Integer)view.getTag();
						if(rating <= idx) {
							view.setActivated(true);
						}
					}
					if(idx < 2) {
                        String emailSubject = activity.getString(R.string.email_send_subject);
						CatalogUtils.sendEmailIntent(activity,
						                             getString(R.string.customer_service_email),
						                             emailSubject, "");
						DailyTracker.trackEvent("Feedback", "email_a_suggestion");
					} else {
						try {
							PackageInfo pinfo = CatalogUtils.getAppVersionFallback(activity);
							String packageName = pinfo.packageName;
							CatalogUtils.openMarketPage(activity, packageName);
							DailyTracker.trackEvent("Feedback", "rate_app");
						} catch (PackageManager.NameNotFoundException ex) {
							DebugLog.log(fragmentClass,
							             "Unable to get package name");
						}
	                    CatalogPrefs.setFlag(activity, "RateSuccess");
					}
					dialog.dismiss();
				}
				// Returning false leaves the touch to the view's normal handling after the dialog
				// is dismissed.
				return false;
			}
		};
		View.OnClickListener closeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		// Tags are set here, after the listener is created, and the listener reads them at touch
		// time.
		int size = ratingStars.size();
		for (int i = 0; i < size; i++) {
			ImageView image = ratingStars.get(i);
			image.setOnTouchListener(listener);
			image.setTag(i);
		}
		notNow.setOnClickListener(closeListener);
	}

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// deltaX is the start minus the end, so a negative value means the finger moved right.
			// Example: from (100, 200) to (300, 250), deltaX is -200 and deltaY is -50, so this is
			// a swipe. A swipe only sets swipedAway and reports the gesture unhandled.
			float deltaX = e1.getRawX() - e2.getRawX();
			float deltaY = e1.getRawY() - e2.getRawY();
			boolean handled = false;

			if (deltaX < 0 && Math.abs(deltaX) > Math.abs(deltaY)) {
				swipedAway = true;
			} else {
				handled = super.onFling(e1, e2, velocityX, velocityY);
			}

			return handled;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Uses the same rightward, mostly horizontal test as onFling, so a slow drag counts as
			// a swipe too.
			float deltaX = e1.getRawX() - e2.getRawX();
			float deltaY = e1.getRawY() - e2.getRawY();
			boolean handled = false;

			if (deltaX < 0 && Math.abs(deltaX) > Math.abs(deltaY)) {
				swipedAway = true;
			} else {
				handled = super.onScroll(e1, e2, distanceX, distanceY);
			}

			return handled;
		}
	};

}
