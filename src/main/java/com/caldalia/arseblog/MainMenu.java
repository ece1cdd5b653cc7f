/*
 * Runs the app's home screen: a two-page ViewPager holding a summary of the latest blog and news
 * articles and a grid of feed buttons built from user preferences, plus an options menu, hidden
 * key and long-press codes, and one-time feature popups. onCreate inflates both pages once and
 * wires the pager. onResume refills the summary from RSSDB and rebuilds the button grid, and
 * onActivityResult rebuilds the grid again when a child screen returns, so unread highlights stay
 * current. Button and summary taps go to launch methods that start child activities with feed ids
 * and list positions as extras. Most launches close the analytics session, onPause closes it too,
 * and onActivityResult reopens it; settings are not opened here, because launchSettings finishes
 * with a result code and the static applySettings handles the return.
 */
package com.caldalia.arseblog;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.caldalia.billing.BuyProduct;

import java.util.List;

public class MainMenu extends RefreshableActivity {
	
	// request codes of activities
	private static final int ACTIVITY_BLOG = 1; 
	private static final int ACTIVITY_TWITTER = 2; 
	private static final int ACTIVITY_ABOUT = 3; 
	private static final int ACTIVITY_ABOUTAB = 4;
	private static final int ACTIVITY_EASTER = 5;
	private static final int ACTIVITY_SETTINGS = 6;
	private static final int ACTIVITY_BLOGROLL = 7;
	private static final int ACTIVITY_HIDDEN_SETTINGS = 10;
	
	// index of the next cell in the row being built
	private int currentRowIdx;
	// the menu table, the row we're building & the max items per row
	private TableLayout tableLayout;
	/**
	 * Null means no row is open. addMenuItem opens a row on demand and sets this back to null once
	 * the row is full and attached, and the blank-filling loop in buildMenuScreen relies on that
	 * to stop.
	 */
	private TableRow currentRow = null;
	/**
	 * Number of icons per row, fixed in onCreate as the display width divided by the blog icon's
	 * width, so every icon is assumed to be that wide.
	 */
	private int currentRowMax;
	
	// typing this code launches the easter egg
	private int easterPos = 0;
	/**
	 * onKeyDown matches typed keys against this one character at a time, and easterPos counts how
	 * many have matched so far.
	 */
	private String easterCode = "examplexxx";
	// for building secret codes
	private String last3chars = "";
	
	/**
	 * Both pages are inflated once in onCreate and reused. The pager adapter adds these same
	 * views, and updateSummary and buildMenuScreen fill them in place.
	 */
	View menu,summary;
	
	/**
	 * Feed id and list index behind each summary slot, set by updateSummary and stored in click
	 * tags so a tap can find the article again. leftFeed is only ever set to the blog feed and
	 * rightFeed to the news feed.
	 */
	int topFeed,topPosition,leftFeed,leftPosition,rightFeed,rightPosition;
	
	/**
	 * Holds the summary as page 0 and the menu as page 1 when the summary is on. page0ind and
	 * page1ind are the two tab labels whose background marks the current page.
	 */
	ViewPager vp;
	TextView page0ind,page1ind;
	/**
	 * Static, so it is shared by all instances and read again from the current theme by getColours
	 * on each onCreate.
	 */
	private static int colourPageIndicatorBackground;
	
	/**
	 * Refresh button and its separator, shown only while page 0 is selected.
	 */
	ImageView refreshImage,refreshSeperator;
	
	/**
	 * Must run after setAppTheme, because obtainStyledAttributes reads the activity's current
	 * theme. recycle hands the TypedArray back once the value has been copied out.
	 */
	private void getColours(){
		TypedArray a = obtainStyledAttributes(R.styleable.ItemColours);
		// Falls back to 0 when the theme doesn't set it.
		colourPageIndicatorBackground = a.getColor(R.styleable.ItemColours_ic15_pageIndicatorBackground, 0);
	    a.recycle();
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Other screens may have changed preferences while this one was stopped, so they are
		// reloaded and the rotation mode is applied again before onResume rebuilds the menu.
		ArseblogAppPreferences.loadPreferences(getBaseContext());
		Helper.setRotateMode(this,ArseblogAppPreferences.rotateMode);
		
	}
	
	@Override
	protected void onDestroy() {
		// Sends queued analytics before the activity goes away; onPause has already closed the
		// session by this point.
		Helper.localyticsUpload(getApplicationContext());
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Each pause closes the analytics session, and onCreate or onActivityResult opens it
		// again.
		Helper.localyticsClose(getApplicationContext());
		super.onPause();
	}
	
	/**
	 * add an item to the menu
	 * 
	 * @param ctx			context used to create the image view
	 * @param idImage		background drawable of the item
	 * @param highlight		whether to overlay the highlight image
	 * @return				the ImageView so  you can add click listeners
	 */
	private ImageView addMenuItem(Context ctx,int idImage,boolean highlight){
		
		// Opens a fresh row on demand, so the first item after a full row, or after a rebuild,
		// starts a new row at index 0.
		if (currentRow == null){
			currentRow = new TableRow(this);
			currentRow.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			currentRowIdx = 0;
		}
		
		ImageView iv = new ImageView(ctx);
		iv.setBackgroundResource(idImage);
		iv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));		
		iv.setLongClickable(true);

		// The highlight is set as the image over the background icon, so both show at once.
		if (highlight){
			iv.setImageResource( R.drawable.icon_highlight );
		}			
		
		currentRow.addView(iv);
		currentRowIdx++;

		// Once the row holds currentRowMax items it is attached to the table and released. A
		// partly filled row stays detached until more items arrive or buildMenuScreen pads it.
		// Example: with currentRowMax 4, the fourth call attaches the row and the fifth opens a
		// new one. If currentRowMax is 0, every call attaches a one-item row.
		if (currentRowIdx >= currentRowMax){
			tableLayout.addView(currentRow,	new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			currentRow = null;
		}
		
		return iv;
	
	}
	
	
	/**
	 * Screen size read once in onCreate and used for the icons-per-row count and as the size of
	 * announcement popups.
	 */
	int displayHeight,displayWidth;

	@Override
	public void onCreate(Bundle icicle) {		
		
		
		// Feed the widget asked to open, where 0 means none. Only a fresh launch with no saved
		// state reads it, so a recreated activity does not open the feed again.
		int widgetFeed = 0;
		if (icicle == null ){
			AppInfo.initialise();
			Bundle extras = getIntent().getExtras();
			if (extras != null){ 
				widgetFeed = extras.getInt("widget_feed", 0);
			}		
		}
		
		// Preferences and rotation mode are applied before super.onCreate. setAppTheme runs before
		// setContentView and getColours, both of which read styled attributes.
		ArseblogAppPreferences.loadPreferences(getBaseContext());
		Helper.setRotateMode(this,ArseblogAppPreferences.rotateMode);
		
		super.onCreate(icicle);	
		setAppTheme(AppInfo.FEED_BLOG);
		setContentView(R.layout.mainmenu);	
		
		// Both pages are inflated with no parent; MenuPagerAdapter adds them to the pager later.
		menu = View.inflate(this, R.layout.menuitems, null);
		summary = View.inflate(this, R.layout.summary, null);
		
		// define the button container
		tableLayout = (TableLayout) menu.findViewById(R.id.TableLayout01);		
		
		// get the info icon and set its click listener
		ImageView aboutImage = (ImageView) findViewById(R.id.ImageInfoIcon);		
				
		aboutImage.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				launchAbout();
				
			}
		});
	    
		
		refreshImage = (ImageView) findViewById(R.id.ImageRefreshIcon);
		refreshSeperator = (ImageView) findViewById(R.id.seperatorRefresh);
		
		refreshImage.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				launchAbout();
			}
		});
	    
		
	    // getHeight and getWidth give the display size in pixels at creation time, so the row
	    // count follows the orientation at that moment.
	    Display display = getWindowManager().getDefaultDisplay();
		displayHeight = display.getHeight();
		displayWidth = display.getWidth();
		
	    // working out the max amount of items we can have in a menu row
		Resources res;
	    res = getBaseContext().getResources();
	    Drawable buttonImage = res.getDrawable(R.drawable.icon_blog);
	    // Integer division rounds down. A 480-pixel display and a 96-pixel icon give 5 icons per
	    // row, and a 500-pixel display would still give 5.
	    currentRowMax = displayWidth / buttonImage.getIntrinsicWidth();
	    
	    // get our colours	    
	    getColours();
	    
	    // setup the page pager indicator 
		page0ind = (TextView)findViewById(R.id.page0ind);
		page1ind = (TextView)findViewById(R.id.page1ind);
		page0ind.setTypeface(Helper.getTypefaceLight(this));
		page1ind.setTypeface(Helper.getTypefaceLight(this));
		// Page 0 is marked before the pager exists; after that the listener below keeps the
		// indicator in step.
		updatePageIndicator(0);
			
		MenuPagerAdapter pageAdapt = new MenuPagerAdapter();
	    
		vp = (ViewPager) findViewById(R.id.vpViewPager);
		vp.setAdapter(pageAdapt);
		// Only page selection matters here; the two scroll callbacks are left empty.
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int page) {				
				updatePageIndicator(page);			
			}
			
			@Override
			public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	    
	    // localytics
		Helper.localyticsOpen(getApplicationContext());
		
		// Sends any queued analytics right after the session is opened.
		Helper.localyticsUpload(getApplicationContext());
		
		ChangeLog.show(this);
		
		if (!Eula.show(this)){
			Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_EULA);
		}
		
		// Cache integrity is checked only on a fresh start, not when the activity is recreated
		// from saved state.
		if (icicle == null){
			checkCacheIntegrity();	
		}
		
		// launch widget feed
		if (widgetFeed > 0){
			// A widget launch goes straight into that feed with its first article loaded
			// automatically. AppInfo arrays are indexed by this id, so it must be a valid feed
			// index.
			launchBlog(widgetFeed, true);
		}	
		
		RSSDB.getInstance(this).acknowledgeAllArticles();
		
		// show at most one feature announcement
		boolean announced = false;
		
		// Each announceFeature call returns true once its popup is queued, which skips the ones
		// after it. The push offer is only considered while push is off. Each start therefore
		// shows at most the first announcement whose flag is not yet stored.
		if (!ArseblogAppPreferences.pushEnabled){
			announced = announceFeature(ArseblogAppPreferences.PREFERENCES_FEATURE_ANNOUNCE_PUSH,R.drawable.latest_update_3,"no thanks","enable", new OnClickListener() {
					
					public void onClick(View v) {
						
						Intent i = new Intent(MainMenu.this, ChangePushNotification.class);
						// Request code 1000 matches none of the ACTIVITY_ constants, so its result
						// only triggers the menu rebuild in onActivityResult.
						MainMenu.this.startActivityForResult(i, 1000);
						// announceWindow is the window built by MyAnnouncer.run, which has already
						// run by the time this button exists.
						announceWindow.dismiss();
					}
			});			
		}
		
		if (!announced){
			announced = announceFeature(ArseblogAppPreferences.PREFERENCES_FEATURE_ANNOUNCE_MENU_SWIPE,R.drawable.latest_update,null,null,null);
		}
		
		if (!announced){
			announceFeature(ArseblogAppPreferences.PREFERENCES_FEATURE_ANNOUNCE_TITLE_TOUCH,R.drawable.latest_update_2,null,null,null);
		}
		
		setRequiredAttributes(refreshImage,(ImageView)findViewById(R.id.logoImage),null,findViewById(R.id.rootLayout));
		
		setFeed(new Feed(-1,"BN"));
		
	}
	
	/**
	 * Returns true as soon as the popup is queued, before it is shown. If showing it fails, the
	 * flag named by what stays unset, so the same announcement is offered again on the next start.
	 */
	private boolean announceFeature(String what,int drawable,String dismissCaption,String actionCaption,OnClickListener actionClick){
		
		boolean shown = false;		
		
		if (!ArseblogAppPreferences.getBooleanValue(this, what,false)){
			
			// Posting to the menu view defers building the popup until after onCreate has
			// returned.
			menu.post(new MyAnnouncer(what,drawable,dismissCaption,actionCaption,actionClick));
			shown = true;
		}
		
		return shown;		
	}
	
	/**
	 * Builds and shows one announcement popup from the captured image, captions and action. A null
	 * dismiss caption keeps the layout's own text, and a null action caption leaves the action
	 * button untouched and without a listener.
	 */
	private class MyAnnouncer implements Runnable{
		
		String what, dismissCaption,actionCaption;
		OnClickListener actionClick;
		int drawable;
		
		public MyAnnouncer(String what,int drawable,String dismissCaption,String actionCaption, OnClickListener actionClick){
			
			this.what = what;
			this.drawable = drawable;
			this.dismissCaption = dismissCaption;
			this.actionCaption = actionCaption;
			this.actionClick = actionClick;
		}

		public void run() {
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.announce_feature,(ViewGroup) findViewById(R.id.popup_layout_root));
		    
		    // Popup sized from the display dimensions read in onCreate, with the last argument
		    // making it focusable. Each run overwrites the field, so only the latest popup can be
		    // dismissed through it.
		    announceWindow = new PopupWindow(layout,displayWidth,displayHeight,true);
			
		    ImageView iv = (ImageView)layout.findViewById(R.id.announceImage);
		  
		    Button btnDismiss = (Button)layout.findViewById(R.id.btnDismiss);
		    Button btnAction  = (Button)layout.findViewById(R.id.btnAction);
		    
		    iv.setImageResource(drawable);
		    
		    if (dismissCaption != null){		    
			    btnDismiss.setText(dismissCaption);
		    }
		    
		    if (actionCaption != null){
		    	btnAction.setText(actionCaption);
		    	btnAction.setVisibility(View.VISIBLE);
		    	btnAction.setOnClickListener(actionClick);
		    }
		    
		    btnDismiss.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					announceWindow.dismiss();				
				}
			});
		    
		    
		    // If showAtLocation throws, the failure is only logged.
		    try{
		   
		    	announceWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
		    	// only remember the announcement once it has actually been shown
		    	ArseblogAppPreferences.commitBoolean(MainMenu.this, what, true);
		    } catch (Exception e) {
		    	Helper.logD("failed to show popup window");
		    }
			
		}
	}
	
	/**
	 * Popup from the most recent MyAnnouncer run, null until one has run.
	 */
	PopupWindow announceWindow;
	
	
	@Override
	protected void onResume() {
		
		// With the summary off, the pagerLayout view is hidden and RSSDB is not read here.
		if (ArseblogAppPreferences.showSummary){
			updateSummary();
		} else {
			findViewById(R.id.pagerLayout).setVisibility(View.GONE);
		}
		
		// pop the buttons in
		buildMenuScreen();
		
				
		super.onResume();
		
	}
	
	/**
	 * Lists replaced by readArticlesFromDB on each updateSummary. Summary click handlers index
	 * into them later, so they must still hold the positions stored in the tags.
	 */
	List<Article> blogArticles,newsArticles;
	
	/**
	 * Fills the three summary slots. The newer of the two feeds' first articles goes on top, and
	 * the next article of each feed fills left and right, so no article appears twice.
	 */
	private void updateSummary(){
		
		readArticlesFromDB();
		
		leftFeed = AppInfo.FEED_BLOG;
		rightFeed = AppInfo.FEED_ARSEBLOG_NEWS;
		
		
		// Positions 0 and 1 of both lists are read below, so a feed with fewer than two articles
		// gets two placeholders.
		if (blogArticles.size() < 2){
			// A feed with one article ends up with three entries: the real one at 0 and
			// placeholders at 1 and 2.
			blogArticles.add(missingContentArticle(AppInfo.FEED_BLOG));
			blogArticles.add(missingContentArticle(AppInfo.FEED_BLOG));
			
		}
		
		if (newsArticles.size() < 2){
			newsArticles.add(missingContentArticle(AppInfo.FEED_ARSEBLOG_NEWS));
			newsArticles.add(missingContentArticle(AppInfo.FEED_ARSEBLOG_NEWS));
			
		}
		
		Article tempAB = blogArticles.get(0);
		Article tempN = newsArticles.get(0);
		
		Article top,left,right;
		
		// The two stamps are compared as strings. A tie, or a blog article that sorts lower, falls
		// to the else branch and puts the news article on top.
		if (Article.getYYYYMMDDHHMMSS(tempAB.pubDate).compareTo(Article.getYYYYMMDDHHMMSS(tempN.pubDate)) > 0){
			
			// the newest blog article goes to the top
			top = tempAB;
			left = blogArticles.get(1);
			right = newsArticles.get(0);
			
			topFeed = leftFeed;
			topPosition = 0;
			leftPosition = 1;
			rightPosition = 0;
			
		} else {
			
			// Mirror case: news on top, the blog's first article on the left and the news feed's
			// second article on the right.
			top = tempN;
			left = blogArticles.get(0);
			right = newsArticles.get(1);
			
			leftPosition = 0;
			rightPosition = 1;
			topFeed = rightFeed;
			topPosition = 0;
		}			
		
		setTopArticle(top);
		setLeftArticle(left);
		setRightArticle(right);
		
	}
	
	/**
	 * Builds the placeholder shown when a feed lacks articles. The null url leaves its slot
	 * unclickable, primaryImage 0 selects the missing-image drawable, and feedId still decides
	 * whether setArticle shows the calendar block.
	 */
	private Article missingContentArticle(int feedId){
		
		Article placeholder = new Article();
		
		placeholder.primaryImage = 0;
		placeholder.title = "refresh to see content";
		placeholder.url = null;
		placeholder.feedId = feedId;
		placeholder.niceDate = "";
		placeholder.articleId = -1;
		placeholder.pubDate = Article.arseblogDateToTwitter(null);
		
		return placeholder;
		
	}
	
	/**
	 * True only when highlighting is enabled and RSSDB reports unread items for the feed; the &&
	 * means the unread count is queried only when the preference is on.
	 */
	private boolean highlightMenu(int feed){
		
		return ArseblogAppPreferences.highlightMenu && RSSDB.getInstance(this).getUnreadCount(feed) > 0;
	}
	
	
	/**
	 * build the menu screen dynamically based on user config
	 */
	private void buildMenuScreen(){
		
		// Resets the row state and empties the table first, because this runs on every resume and
		// every child result; without that, buttons would pile up.
		currentRow = null;
		currentRowIdx = 0;
		tableLayout.removeAllViews();
			
		if (ArseblogAppPreferences.menuArseblog) { 
			// add the arseblog button
		    ImageView btnBlog = addMenuItem(getBaseContext(),R.drawable.icon_blog, highlightMenu(AppInfo.FEED_BLOG));
		    if (btnBlog != null){
		    	btnBlog.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						launchBlog(AppInfo.FEED_BLOG);
					}
				});    	
		    	
		    	// Long-press opens ArticleView directly at position 0 of the blog feed.
		    	btnBlog.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						launchLatestBlog(AppInfo.FEED_BLOG);
						return true;
					}
				});
		    }
		}
		
		if (ArseblogAppPreferences.menuNews) { 	    
			// add the news button
		    ImageView btnNews = addMenuItem(getBaseContext(),R.drawable.icon_news, highlightMenu(AppInfo.FEED_ARSEBLOG_NEWS));
		    if (btnNews != null){
		    	btnNews.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						launchBlog(AppInfo.FEED_ARSEBLOG_NEWS);
					}
				});    	
		    	
		    	// Returning false reports the long press as not handled.
		    	btnNews.setOnLongClickListener(new OnLongClickListener() {
					
					public boolean onLongClick(View v) {
						return false;
					}
				});
		    }
		}
	    
	    if (ArseblogAppPreferences.menuLiveBlog){		
		    ImageView bLiveBlog = addMenuItem(getBaseContext(),R.drawable.icon_liveblog, highlightMenu(AppInfo.FEED_LIVEBLOG));
			if (bLiveBlog != null){
				bLiveBlog.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						launchLiveblog();			
					}
				});
				
			}
	    }
	    
	    if (ArseblogAppPreferences.menuTwitter){	    
		    // add the twitter button
		    ImageView btnTwit = addMenuItem(getBaseContext(),R.drawable.icon_twitter,false);
		    if (btnTwit != null){
		    	btnTwit.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchBlog(AppInfo.FEED_TWITTER);
					}
				});
		    }
	    }
	    
	    if (ArseblogAppPreferences.menuTumblr){	    
		    // add the tumblr button
		    ImageView btnTumblr = addMenuItem(getBaseContext(),R.drawable.icon_tumblr,false);
		    if (btnTumblr != null){
		    	btnTumblr.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchBlog(AppInfo.FEED_TUMBLR);
					}
				});
		    }
	    }
	    
	    if (ArseblogAppPreferences.menuFacebook){	    
		    // add the facebook button
		    ImageView btnFacebook = addMenuItem(getBaseContext(),R.drawable.icon_facebook,false);
		    if (btnFacebook != null){
		    	btnFacebook.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchFacebook();
					}
				});
		    }
	    }
	    
	    
	    if (ArseblogAppPreferences.menuArsecast){	    
		    // add the arsecast button	    
			
		    int iconRes = ArseblogAppPreferences.cacheToSD?
		    		R.drawable.icon_arsecast:R.drawable.icon_arsecast_disabled;
		    
			// The disabled icon only changes the look; the button is still added and its click
			// still reaches launchBlog.
			ImageView btnArsecast = addMenuItem(getBaseContext(),iconRes, highlightMenu(AppInfo.FEED_ARSECAST));
		    if (btnArsecast != null){
		    	btnArsecast.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// if we're not caching to SD card, launchBlog refuses the arsecast feed
						
							launchBlog(AppInfo.FEED_ARSECAST);
						
						
					}
				});
		    }
	    }
	    
	    
	    if (ArseblogAppPreferences.menuColumnist){	    
		    // add the columnist button
		    ImageView bColumnist = addMenuItem(getBaseContext(),R.drawable.icon_columns, highlightMenu(AppInfo.FEED_COLUMNISTS));
		    if (bColumnist != null){
		    	bColumnist.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						launchBlog(AppInfo.FEED_COLUMNISTS);			
					}
				});		    	
		    }
	    }
	    
	    if (ArseblogAppPreferences.menuAnr){	    
		    // add the anr button
		    ImageView bANR = addMenuItem(getBaseContext(),R.drawable.icon_anr, highlightMenu(AppInfo.FEED_ANR));
		    if (bANR != null){
		    	bANR.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchBlog(AppInfo.FEED_ANR);
					}
				});
		    }
	    }
	    
	    if (ArseblogAppPreferences.menuHiddenGunnerblog){	    
		    // add the g-blog button
		    ImageView bGBlog = addMenuItem(getBaseContext(),R.drawable.icon_gunnerblog, highlightMenu(AppInfo.FEED_GUNNERBLOG));
		    if (bGBlog != null){
		    	bGBlog.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchBlog(AppInfo.FEED_GUNNERBLOG);			
					}
				});
		    }
	    }
	    
	    if (ArseblogAppPreferences.menuHiddenGoonerholic){	    
		    // add the g-holic  button
		    ImageView bGoonerholic = addMenuItem(getBaseContext(),R.drawable.icon_goonerholic, highlightMenu(AppInfo.FEED_GOONERHOLIC));
		    if (bGoonerholic != null){
		    	bGoonerholic.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchBlog(AppInfo.FEED_GOONERHOLIC);			
					}
				});
		    }
	    }
	    if (ArseblogAppPreferences.menuHiddenGoodplaya){	    
		    // add the what about the goodplaya  button
		    ImageView bGoodplaya = addMenuItem(getBaseContext(),R.drawable.icon_goodplaya, highlightMenu(AppInfo.FEED_GOODPLAYA));
		    if (bGoodplaya != null){
		    	bGoodplaya.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchBlog(AppInfo.FEED_GOODPLAYA);			
					}
				});
		    }
	    }
	    if (ArseblogAppPreferences.menuHiddenEastLower){	    
		    // add the eastlower button
		    ImageView bEastLower = addMenuItem(getBaseContext(),R.drawable.icon_eastlower, highlightMenu(AppInfo.FEED_EASTLOWER));
		    if (bEastLower != null){
		    	bEastLower.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchBlog(AppInfo.FEED_EASTLOWER);			
					}
				});
		    }
	    }
	    if (ArseblogAppPreferences.menuHiddenLadyArse){	    
		    // add the lady arse button
		    ImageView bLadyArse = addMenuItem(getBaseContext(),R.drawable.icon_ladyarse, highlightMenu(AppInfo.FEED_LADYARSE));
		    if (bLadyArse != null){
		    	bLadyArse.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchBlog(AppInfo.FEED_LADYARSE);			
					}
				});
		    }
	    }
	    
	    if (ArseblogAppPreferences.menuBlogroll){	    
		    // add the blogroll button
		    ImageView bBlogroll = addMenuItem(getBaseContext(),R.drawable.icon_blogroll,false);
		    if (bBlogroll != null){
		    	bBlogroll.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						launchBlogroll();			
					}
				});
		    	// A long press both opens the debug console and feeds "B" to the secret-code
		    	// buffer.
		    	bBlogroll.setOnLongClickListener(new OnLongClickListener() {
					
					public boolean onLongClick(View v) {
						launchSendDebug();
						checkLast3Chars("B");
						
						return true;
					}
				});
		    	
		    }
	    }
	    
	    
	    if (ArseblogAppPreferences.menuAbout){	    
		    // add the about  button
		    ImageView bAbout = addMenuItem(getBaseContext(),R.drawable.icon_about,false);
		    if (bAbout != null){
		    	bAbout.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						launchAboutWeb();			
					}
				});
		    	// Long-pressing About feeds "A"; three in a row make "AAA" and open the hidden
		    	// settings.
		    	bAbout.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						checkLast3Chars("A");
						return true;
					}
				});		    	
		    }
	    }
	    
	    if (ArseblogAppPreferences.menuSettings){	    
		    // add the settings button
		    ImageView bSettings = addMenuItem(getBaseContext(),R.drawable.icon_settings,false);
		    if (bSettings != null){
		    	bSettings.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						launchSettings();			
					}
				});
		    	
		    	// Feeds "S" to the code buffer, then opens Easter. If "S" completes "ABS", the ads
		    	// flag is toggled before Easter starts.
		    	bSettings.setOnLongClickListener(new OnLongClickListener() {
					public boolean onLongClick(View v) {
						checkLast3Chars("S");
						launchEaster();
						return true;
					}
					
				});
		    	
		    }
	    }	    
	    
	    // fill the remaining cells of the last row with blanks
	    while ((currentRow != null)){
	    	 // Pads the open row with blank icons until addMenuItem attaches it. Example: 6
	    	 // buttons with 4 per row leave 2 in a second row, so 2 blanks are added. With no open
	    	 // row the loop does nothing.
	    	 addMenuItem(getBaseContext(),R.drawable.icon_blank,false);
	    }
	}
	
	
	void launchAboutWeb(){
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_ABOUTWEB);
		Helper.localyticsClose(getApplicationContext());
		Intent i = new Intent(this, WebAbout.class);
		startActivityForResult(i, 0);
		
	}
	
	/**
	 * Opens ArticleView directly at the first article of feedId, skipping the list. The extras use
	 * the keys "feedid" and "position", not launchBlog's "feed_id".
	 */
	private void launchLatestBlog(int feedId){
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_LATEST_BLOG);
		Helper.localyticsClose(getApplicationContext());
		Intent i = new Intent(this, ArticleView.class);
		i.putExtra("feedid", feedId);
		i.putExtra("position", 0);
		startActivityForResult(i, 0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// getUnicodeChar is 0 for keys with no character, and those still go into the code buffer
		// as a zero character.
		char keyPusshed = (char) event.getUnicodeChar();		
		checkLast3Chars(Character.toString(keyPusshed));
		// Compares the key with the next expected character. A mismatch restarts from the start of
		// the code, and the mismatching key is not tested again as a new first character.
		// Completing the code resets the counter and launches Easter.
		if (easterCode.charAt(easterPos) == event.getUnicodeChar()){
			easterPos++;
			if (easterPos >= easterCode.length()){
				easterPos = 0;
				launchEaster();
			}
		} else {
			easterPos = 0;
		}
		
		// The key is always passed on to super, so the secret codes never swallow normal keys such
		// as Back.
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Keeps only the last three characters received from keys and long presses alike. Example:
	 * "AB" plus "S" gives "ABS", and adding "A" gives "ABSA", trimmed to "BSA". Both codes are
	 * checked after every addition, so a fourth "A" after "AAA" opens the hidden settings again.
	 */
	public void checkLast3Chars(String aChar){
		last3chars += aChar;
		
		if (last3chars.length() > 3){
			last3chars = last3chars.substring(last3chars.length() -3);
		}
		if (last3chars.compareTo("AAA") == 0){
			
			launchHiddenSettings();			
		}
		if (last3chars.compareTo("ABS") == 0){
			
			// Writes the negation of the current disableAds value; the toast then reads disableAds
			// again for its text.
			ArseblogAppPreferences.commitBoolean(this, "disableAds", !ArseblogAppPreferences.disableAds);
			Toast.makeText(getBaseContext(), "ooops Adverts " + (ArseblogAppPreferences.disableAds?"DISABLED"
					:"ENABLED"), Toast.LENGTH_SHORT).show();					
			
		}
				
		
	}
	
	/**
	 * Opens the feed list without auto-loading its first article.
	 */
	void launchBlog(int feedId){
		launchBlog(feedId, false);
	}
	
	/**
	 * feedId indexes AppInfo's url, url2, url3 and title arrays, so it must be a valid index. The
	 * Twitter feed goes to TwitterList with the tweet count appended to each url; every other feed
	 * goes to BlogList.
	 */
	void launchBlog(int feedId, boolean autoLoadFirstArticle){
		
		// The arsecast feed is refused unless media is cached to the SD card.
		if (feedId == AppInfo.FEED_ARSECAST && !ArseblogAppPreferences.cacheToSD){
			
			Toast.makeText(getBaseContext(), "Can't use arsecasts unless you are caching media to SD card", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String url = AppInfo.url[feedId];
		String url2 = AppInfo.url2[feedId];
		String url3 = AppInfo.url3[feedId];
		Intent i;		
		
		if (feedId != AppInfo.FEED_TWITTER){
					
			i = new Intent(this, BlogList.class);		
			
		} else {
			i = new Intent(this, TwitterList.class);				
			// String concatenation appends the decimal text of maxTweets to the end of the url;
			// url2 and url3 get it only when they are not null.
			url += ArseblogAppPreferences.maxTweets;
			
			if (url2 != null){
				url2 += ArseblogAppPreferences.maxTweets;
			}
			
			if (url3 != null){
				url3 += ArseblogAppPreferences.maxTweets;
			}
		}		
		
		i.putExtra("feed_id", feedId);
		i.putExtra("title", AppInfo.title[feedId]);
		i.putExtra("url", url);
		i.putExtra("url2", url2);
		i.putExtra("url3", url3);
		i.putExtra("auto_load_first", autoLoadFirstArticle);
		
		// Every feed uses ACTIVITY_BLOG as its request code, and the analytics tag is the feed's
		// title.
		startActivityForResult(i, ACTIVITY_BLOG);
		
		Helper.localyticsTag(getApplicationContext(), AppInfo.title[feedId]);
	}
	
	
	/**
	 * Opens a fixed web page with ACTION_VIEW. It is started without a result, so coming back does
	 * not rebuild the menu.
	 */
	void launchFacebook(){
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_FACEBOOK);
		
		Intent i = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://m.facebook.com/examplepage"));
							  
		startActivity(i);
	}
	
	
	
	/**
	 * Reached both from the typed code and from long-pressing Settings, with ACTIVITY_EASTER as
	 * the request code.
	 */
	void launchEaster(){
		Intent i = new Intent(this, Easter.class);
		startActivityForResult(i, ACTIVITY_EASTER);
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_EASTER);
	}
	

	/**
	 * Started without a result, so coming back neither rebuilds the menu nor reopens analytics;
	 * unlike most launches it does not close analytics first.
	 */
	void launchLiveblog(){
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_NEW_LIVEBLOG);
		Intent i = new Intent(this, Liveblog.class);
		
		startActivity(i);		
	}
	
	/**
	 * Reached from the info icon and from the help option in the options menu.
	 */
	void launchAbout(){
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_ABOUT);
		Helper.localyticsClose(getApplicationContext());
		Intent i = new Intent(this, About.class);
		
		startActivityForResult(i, ACTIVITY_ABOUT);
	}
	
	void launchBlogroll(){
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_BLOGROLL);
		Helper.localyticsClose(getApplicationContext());
		Intent i = new Intent(this, Blogroll.class);
		
		startActivityForResult(i, ACTIVITY_BLOGROLL);
	}	
	
	private void launchAdFreePurchase() {
        Intent i = new Intent(this, BuyProduct.class);        
        
        startActivityForResult(i, 0);
		
	}
	
	/**
	 * Ends this activity instead of starting a child, so this class's onActivityResult plays no
	 * part in the settings return.
	 */
	void launchSettings(){
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_SETTINGS);
		Helper.localyticsClose(getApplicationContext());
		
		// the caller opens the settings on this result code
		setResult(Launcher.LAUNCH_PREFERENCES);
		finish();
	}
	
	/**
	 * Opened by the "AAA" code in checkLast3Chars.
	 */
	void launchHiddenSettings(){
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_HIDDEN_SETTINGS);
		
		Helper.localyticsClose(getApplicationContext());
		
		Intent i = new Intent(this, HiddenPreferences.class);
		
		startActivityForResult(i, ACTIVITY_HIDDEN_SETTINGS);
	}
	

	/**
	 * Every child started for a result comes back here, whatever its request and result codes.
	 * Only ACTIVITY_SETTINGS triggers applySettings, and the menu is rebuilt in every case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		
		// localytics open when we close sub windows
		Helper.localyticsOpen(getApplicationContext());
		
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == ACTIVITY_SETTINGS){
			applySettings(this);
		}
		
		// if we're come back from one of the blogs, some of the unread counts
		// may have changed, so we need to rebuild the menu screen
		buildMenuScreen();		
	}
	
	
	/**
	 * What a return from the settings changes. Launcher calls it when Preferences closes, before
	 * it reopens the main menu, while ArseblogAppPreferences still holds the old values.
	 */
	static void applySettings(Activity activity){
		
		// performClearCache is read before loadPreferences, so it holds the value from before the
		// reload.
		if (ArseblogAppPreferences.performClearCache){
			trashImageCache(activity);
		}
		
		// check different options in settings
		boolean oldCache = ArseblogAppPreferences.cacheToSD;
		// The old cacheToSD and update interval are captured before the reload so that changes can
		// be detected after it.
		int oldRefresh = ArseblogAppPreferences.updateIntervalMins;
		
		ArseblogAppPreferences.loadPreferences(activity.getBaseContext());
		Helper.setRotateMode(activity,ArseblogAppPreferences.rotateMode);
		
		// reschedule the auto update if necessary
		if (oldRefresh != ArseblogAppPreferences.updateIntervalMins){
			// Rescheduling happens only when the interval changed, for example from 30 to 60
			// minutes; an unchanged value leaves the existing schedule alone.
			BootReceiver.scheduleUpdate(activity.getBaseContext(), ArseblogAppPreferences.updateIntervalMins);
		}
		
		// update the widget
		ComponentName compName = new ComponentName(activity.getApplicationContext(),WidgetProvider.class);
		// The widget views are rebuilt on every settings return, whether anything changed or not.
		AppWidgetManager manager = AppWidgetManager.getInstance(activity.getApplicationContext());
		manager.updateAppWidget(compName, WidgetProvider.buildViews(activity.getApplicationContext()));
		
		Context c = activity.getBaseContext();
		
		
		// Only a switch from on to off clears the image cache; switching on clears nothing.
		if (oldCache != ArseblogAppPreferences.cacheToSD){
			
			// if the user has deselected cache to SD, we will need to clear the image cache
			if (!ArseblogAppPreferences.cacheToSD){
				
				Toast.makeText(c," Image Cache", Toast.LENGTH_SHORT).show();
				
				RSSDB.getInstance(c).clearImageCache();					
			}
		}
	}
	
	
	private void launchSendDebug(){
		Intent i = new Intent(this, DebugConsole.class);
		startActivity(i);
	}
	
	
	private void checkCacheIntegrity(){
		
		RSSDB.getInstance(getBaseContext()).checkImageCacheState();
		
	}

	
	/**
	 * Used by applySettings when performClearCache is set.
	 */
	private static void trashImageCache(Activity activity){
	
		Toast.makeText(activity.getBaseContext(), "Clearing Image Cache", Toast.LENGTH_SHORT).show();
		RSSDB.getInstance(activity.getBaseContext()).clearImageCache();
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The three items carry no ids. onOptionsItemSelected tells them apart by comparing
		// titles, so the strings must stay distinct.
		menu.add(getString(R.string.ic_menu_help))
			.setIcon(R.drawable.ic_menu_help);
		menu.add(getString(R.string.ic_menu_preferences))
			.setIcon(R.drawable.ic_menu_preferences);
		menu.add(getString(R.string.shareapp))
			.setIcon(android.R.drawable.ic_menu_share);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The title checks are separate ifs, and super.onOptionsItemSelected is called for every
		// item, handled or not.
		if (item.getTitle().equals(getString(R.string.ic_menu_help))) {
			launchAbout();
		}
		if (item.getTitle().equals(getString(R.string.ic_menu_preferences))) {
			launchSettings();
		}
		String LINK_GOOGLE_MARKET = "http://bit.ly/exampleapp";
		String LINK_AMAZON_APPSTORE = "http://amzn.to/exampleapp";
		String INSTALL_SOURCE_GOOGLE_MARKET = "com.google.android.feedback";
		if (item.getTitle().equals(getString(R.string.shareapp))) {
			PackageManager pm = getPackageManager();
			// The installer package name can be null; then the default link in liveLink is shared.
			String installationSource = pm.getInstallerPackageName(getPackageName());
			String liveLink = LINK_AMAZON_APPSTORE;
			if(INSTALL_SOURCE_GOOGLE_MARKET.equals(installationSource)) {
				liveLink = LINK_GOOGLE_MARKET;
			}
			// Shares plain text through the system chooser.
			Intent i = new Intent(Intent.ACTION_SEND); 
			i.setType("text/plain"); 
			i.putExtra(Intent.EXTRA_SUBJECT, "Try the Arseblog App for Android"); 
			i.putExtra(Intent.EXTRA_TEXT, "Try the Official Arseblog App for Android " + liveLink); 
			startActivity(Intent.createChooser(i, "Share Arseblog App"));
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Both queries pass the same flag and "2" argument. The lists are replaced on each call, which
	 * changes what existing summary click handlers resolve to.
	 */
	private void readArticlesFromDB(){
		
		// load the articles shown in the summary for the blog & news feeds
		blogArticles = RSSDB.getInstance(getBaseContext()).getArticles(this,AppInfo.FEED_BLOG,true, "2");
		newsArticles = RSSDB.getInstance(getBaseContext()).getArticles(this,AppInfo.FEED_ARSEBLOG_NEWS,true, "2");
	
	}
	
	/**
	 * Looks up the top slot's views across the whole summary view, and labels the slot with the
	 * blog or the news caption depending on topFeed.
	 */
	private void setTopArticle(Article article){
		
		View 	container 	= summary.findViewById(R.id.itemTop);
		View 	calContainer= container.findViewById(R.id.calContainer);
		TextView tTitle    	= (TextView)summary.findViewById(R.id.titleTop);
		TextView	tNiceDate 	= (TextView)summary.findViewById(R.id.whenTop);	
		TextView	tWho 		= (TextView)summary.findViewById(R.id.whatTop);
		ImageView trumbnail	= (ImageView)summary.findViewById(R.id.imageTop);
		
		setArticle(article,container,calContainer,topFeed,topPosition,tTitle,tNiceDate,trumbnail,tWho,(topFeed == AppInfo.FEED_BLOG?getString(R.string.summary_arseblog):getString(R.string.summary_arseblog_news)));
		
	}
	
	private void setLeftArticle(Article article){
		
		View 	container 	= summary.findViewById(R.id.itemLeft);
		View 	calContainer= container.findViewById(R.id.calContainer);
		TextView tTitle    	= (TextView)container.findViewById(R.id.titleLeft);
		TextView	tNiceDate 	= (TextView)container.findViewById(R.id.whenLeft);	
		TextView	tWho 		= (TextView)container.findViewById(R.id.whatLeft);
		ImageView trumbnail	= (ImageView)container.findViewById(R.id.imageLeft);
		
		// A landscape string starting with "T" limits the side titles to one line.
		if (getString(R.string.landscape).startsWith("T")){
			tTitle.setLines(1);
			tTitle.setMaxLines(1);
		}
		
		setArticle(article,container,calContainer,leftFeed,leftPosition,tTitle,tNiceDate,trumbnail,tWho,getString(R.string.summary_arseblog));
	}
	
	
	/**
	 * Uses the same ids as setLeftArticle, but each lookup is scoped to the right container, so it
	 * finds the right slot's own views.
	 */
	private void setRightArticle(Article article){
		
		View 	container 	= summary.findViewById(R.id.itemRight);
		View 	calContainer= container.findViewById(R.id.calContainer);
		TextView tTitle    	= (TextView)container.findViewById(R.id.titleLeft);
		TextView	tNiceDate 	= (TextView)container.findViewById(R.id.whenLeft);	
		TextView	tWho 		= (TextView)container.findViewById(R.id.whatLeft);
		ImageView trumbnail	= (ImageView)container.findViewById(R.id.imageLeft);
		
		
		if (getString(R.string.landscape).startsWith("T")){
			tTitle.setLines(1);
			tTitle.setMaxLines(1);
		}
		
		setArticle(article,container,calContainer,rightFeed,rightPosition,tTitle,tNiceDate,trumbnail,tWho,getString(R.string.summary_arseblog_news));
	}
	
	/**
	 * Tag attached to summary views so their click handlers can recover the feed and list index a
	 * slot stands for.
	 */
	private class ArticleLaunch{
		
		int feedId, position;
		public ArticleLaunch(int feedId,int position){
			
			this.feedId = feedId;
			this.position = position;
			
		}
		
	}
	
	
	/**
	 * Fills one summary slot. The calendar block is shown only for FEED_BLOG articles and hidden
	 * otherwise. The container is clickable only when the article has a url, so placeholders do
	 * nothing when tapped.
	 */
	private void setArticle(Article article,View container,View calContainer,int feedId, int position,TextView title,TextView when,ImageView thumbnail,TextView what,String whatValue){				
		
		// A null container skips the tag, calendar and click wiring, but the text and image views
		// are still filled.
		if (container != null){
			
			
			Helper.logD("Setting onclick for the container " + article.title);
			// The tag is replaced on every update, so an existing click listener reads the new
			// feed and position.
			container.setTag(new ArticleLaunch(feedId,position));
			
			
			// The article's own feed id decides the calendar block, not the slot's feedId.
			if (article.feedId == AppInfo.FEED_BLOG){
		
				TextView calDate = (TextView) calContainer.findViewById(R.id.calDay);
				TextView calMonth = (TextView) calContainer.findViewById(R.id.calMonth);
				calMonth.setText(article.niceDateMMM);
				calDate.setText(article.niceDateD);
				
				calMonth.setTypeface(Helper.getTypefaceCondensedBold(this));
				calDate.setTypeface(Helper.getTypefaceCondensedBold(this));
				calContainer.setVisibility(View.VISIBLE);
				
				
			} else {
				
				calContainer.setVisibility(View.GONE);
				
				
			}
					
			if (article.url != null){
				
				container.setOnClickListener(new OnClickListener() {						
					public void onClick(View v) {						
						
						ArticleLaunch al = (ArticleLaunch)v.getTag();						
						// The article is fetched from the current lists at click time: FEED_BLOG
						// reads blogArticles, any other feed reads newsArticles.
						launchArticle( (al.feedId == AppInfo.FEED_BLOG?blogArticles.get(al.position):newsArticles.get(al.position)),al);
					}				
				});
			}
		}
					
		if (title != null){
			title.setText(article.title);
			title.setTypeface(Helper.getTypefaceCondensedBold(this));
		}
		
		if (when != null){
			when.setText(article.niceDate);	
			when.setTypeface(Helper.getTypefaceLightItalic(this));
		}
		
		
		if (thumbnail != null){
			// A primaryImage above 0 is turned into a URI through ImageProvider; 0, as in
			// placeholders, shows missing_image.
			if (article.primaryImage > 0){
				thumbnail.setImageURI(Uri.parse(ImageProvider.getImageURI(article.primaryImage)));			
			} else {
				thumbnail.setImageResource(R.drawable.missing_image);
			}		
		}
		
		if (what != null){
			
			// The caption opens the whole feed list for the slot's feed, not the article.
			what.setTag(new ArticleLaunch(feedId, position));
			what.setTypeface(Helper.getTypefaceRegulat(this));
			what.setText(whatValue);
			what.setOnClickListener(new OnClickListener() {						
				public void onClick(View v) {
						ArticleLaunch al = (ArticleLaunch)v.getTag();						
						launchBlog(al.feedId);
					}				
			});
		}
			
	}
	
	
	/**
	 * Highlights the selected tab and shows the refresh controls only on page 0, which is the
	 * summary when it is shown and otherwise the menu, the only page.
	 */
	private void updatePageIndicator(int page){
		
		if (page == 0){
			
			page0ind.setBackgroundColor(colourPageIndicatorBackground);
			page1ind.setBackgroundColor(Color.TRANSPARENT);	
			
			setRefreshVisibility(View.VISIBLE);
			
		} else {
			
			page1ind.setBackgroundColor(colourPageIndicatorBackground);
			page0ind.setBackgroundColor(Color.TRANSPARENT);	
			
			setRefreshVisibility(View.GONE);
		}
		
	}
	
	
	private class MenuPagerAdapter extends PagerAdapter{
		
		public MenuPagerAdapter(){

		}

		// two pages if the summary is visible, otherwise only the menu
		
		public int getCount() {
			return ArseblogAppPreferences.showSummary?2:1;
		}

		/**
		 * Position 0 is the summary and position 1 is the menu; with the summary off, the single
		 * page is the menu. The returned key is the page view itself.
		 */
		public Object instantiateItem(View collection, int position) {
			
			View container;
			
			
			if (!ArseblogAppPreferences.showSummary || position == 1){
				((ViewPager) collection).addView(menu, 0);
				container = menu;
			} else {
				((ViewPager) collection).addView(summary,0);
				container = summary;
			}	
			
			return container;
		}
		
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((TextView) view);
		}
		
		
		public void finishUpdate(View arg0) {
		}
		
		
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
		
		
		/**
		 * No pager state is saved, because the pages are always the menu and summary fields.
		 */
		public Parcelable saveState() {
			return null;
		}
		
		
		public void startUpdate(View arg0) {		
		}
		
		
		/**
		 * The identity check works because instantiateItem returns the page view itself as its
		 * key.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
	}
	
	
	/**
	 * The article is used only for the analytics label. ArticleView gets the feed id and list
	 * position, not the article.
	 */
	private void launchArticle(Article article,ArticleLaunch al){
		Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_VIEW_ARTICLE, "article", AppInfo.title[al.feedId] + ": " + article.pubDate + " - " + article.title);
		
		Intent i = new Intent(this, ArticleView.class);
		
		i.putExtra("feedid", al.feedId);     
		i.putExtra("position", al.position);		
		
		startActivityForResult(i, 0);
	}
	
	
	
	/**
	 * Hides or shows both refresh views together; updatePageIndicator calls it on each page
	 * change.
	 */
	public void setRefreshVisibility(int vis){
	
		refreshImage.setVisibility(vis);
		refreshSeperator.setVisibility(vis);
		
	}
	
	
	/**
	 * Returns false, blocking the refresh, when caching to SD is on but getExtFileLocation gives
	 * null.
	 */
	@Override
	boolean refreshStarting() {
		
		boolean ok = false;
		
		// if the external directory is NULL and we are caching to SD card, WARN the user and DON'T refresh
		if (Helper.getExtFileLocation(false) == null && ArseblogAppPreferences.cacheToSD){
			Toast.makeText(getBaseContext(), "Cannot refresh as the SD card is not mounted and cache images to SD is set", Toast.LENGTH_LONG).show();			
		} else {
			ok = true;
		}
		
		return ok;
	}

	
	@Override
	void refreshComplete() {
		// Refills the summary slots from the database after a refresh, even when showSummary is
		// off.
		updateSummary();
		
	}

	
	/**
	 * No per-stage progress is shown on this screen.
	 */
	@Override
	void onStage(int stage) {
		
	}
}
