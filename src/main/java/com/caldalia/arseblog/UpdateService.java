package com.caldalia.arseblog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.AndroidRuntimeException;
import android.widget.Toast;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Service for updating stories in the background
 * 
 * Work is done in a subthread(AsynchronousTask) and progress is broadcast back to the
 * listening user interface(activity)
 * 
 * 
 */
public class UpdateService extends Service {

	/**
	 * Used for both the connect timeout and the socket read timeout of the HTTPS client,
	 * multiplied by 1000 because those parameters take milliseconds (30 becomes 30000).
	 */
	private static final int DEFAULT_HTTP_TIMEOUT    = 30; // In Seconds
	
	private static final int DEFAULT_SSL_PORT        = 443;
	
	/**
	 * Passed as a null char array to KeyStore.load, so the bundled keystore is opened without a
	 * password.
	 */
	private static final String KEYSTORE_PASSWORD = null;
	/**
	 * One ID serves posting, replacing and cancelling, so at most one notification from this
	 * service is shown at a time.
	 */
	private int ARSEBLOG_NOTIFICATION_ID = 821825; 

	/**
	 * Set on each run from updateArticles. It is true only for intents whose "why" extra equals
	 * the scheduled string, and it gates both notifications.
	 */
	static boolean notify = false;
    NotificationManager mNM;
    
    /** Messages Sent from UI to Background */
    static final int MSG_REGISTER_CLIENT 			= 1;
	static final int MSG_UNREGISTER_CLIENT			= 2;
	static final int MSG_PERFORM_REFRESH			= 4;						// Request a refresh of a feed
	
	/** Messages Sent from Background To UI */
	static final int MSG_REFRESH_COMPLETE			= 3;						// Refresh has completed
	static final int MSG_PROGRESS_GET_THUMBNAIL     = 6;						// Download of (image) thumbnail(#) starting
	static final int MSG_PROGRESS_GOT_THUMBNAIL     = 7;						// Download of (image) thumbnail(#) completed
	static final int MSG_PROGRESS_GET_IMAGE         = 8;						// Download of image(#) starting
	static final int MSG_PROGRESS_RSS_DOWNLOADING   = 50;						// Refresh process has started
	static final int MSG_PROGRESS_RSS_DOWNLOADED    = 51;						// Refresh process has completed
	static final int MSG_PROGRESS_COMMENT_POSTING   = 52;						// A Comment is being posted to blog
	static final int MSG_PROGRESS_COMMENT_PROCESSING= 53;						// Comment post completed...being analysed
	static final int MSG_PROGRESS_GET_IMAGE_SUB     = 54;						// A generated sub-image(#) is starting
	
	/** Messages received from the UI */
	final Messenger mMessenger = new Messenger(new IncomingHandler());     	// Target we publish for clients to send messages to IncomingHandler.	
	/**
	 * Static, so it is shared by every instance of the service. Dead clients are removed while
	 * sending, and both senders walk the list back to front.
	 */
	static ArrayList<Messenger> mClients = new ArrayList<Messenger>();    	// Keeps track of all current registered clients.
	
	/** The number of unread items returned from the RSS processing */
	public static int totalUnread = 0;
	/**
	 * Summed over every feed in a run and reset in onPreExecute. The notification sound plays only
	 * when this is above zero.
	 */
	public static int totalAdded = 0; 
	
	 /** Static Local Copy Of Context*/
    public static Context ctx;	
    
    /** Final Status Message */
	public static String result = "";
	private Feed feed;
	
	/* ----------------------------------------------------------------------- */
	private static boolean mUpdating = false;
	/**
	 * A non-null value is a post still waiting to succeed. It stays set after a failure, so the
	 * next refresh tries it again.
	 */
	private static HttpPost preRefreshHTTPPost = null;
	
	/* ----------------------------------------------------------------------- */
	/**
	 * Is an update in progress
	 */
	static public boolean isUpdating() {
		
		return mUpdating;
		
	} // isUpdating
	
	/* ----------------------------------------------------------------------- */
	/**
	 * Has the prepost been completed sucessfully
	 */
	public static boolean preRefreshPostSuccessful() {
		
		// Also true when no post was ever set.
		return (preRefreshHTTPPost == null);
		
	} // preRefreshPostSuccessful
	
	/* ----------------------------------------------------------------------- */
	/**
	 * Set the HTTP post to be performed before next refresh
	 */
	public static void setPreRefreshHTTPPost(HttpPost setValue) {
		
		preRefreshHTTPPost = setValue;
		
	} // setPreRefreshHTTPPost
	
    /* ----------------------------------------------------------------------- */
	/**
	 * Are we currently connected to the internet?
	 */
	public boolean isOnline() {
		
	    ConnectivityManager cm = 
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    // getActiveNetworkInfo returns null when there is no active network, so the null check
	    // must come first.
	    return (netInfo != null && netInfo.isConnectedOrConnecting());
	    
	} // isOnline

    /* ----------------------------------------------------------------------- */
    /**
     * When binding to the service, we return an interface to our messenger
     * for sending messages to the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
        
    } // onBind
    
    /* ----------------------------------------------------------------------- */
    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Static because the task, getKeystore and the widget code read it. The service must be
        // created before any of them run.
        ctx = this.getBaseContext();		
        
    } // onCreate
    
    /* ----------------------------------------------------------------------- */
    @Override
    public void onDestroy() {
   		mNM.cancel(ARSEBLOG_NOTIFICATION_ID);
        
    } // onDestroy
    
    /* ----------------------------------------------------------------------- */
    @Override
    public void onStart(Intent intent, int startId) {
    	
    	super.onStart(intent, startId);
		Helper.logD("in on start intent " + ((intent == null) ? "is null" : "not null"));
		
	    // A null intent is ignored and starts no update.
	    if (intent != null) {
	    	
	     	Feed f = new Feed();
	    	Bundle b = intent.getExtras(); // Get the extras
	    	
	    	f.setByBundle(b);
	    	
	    	// A non-null intent must carry extras with the "why" key, or this line throws.
	    	updateArticles(
	    			f, b.getString(ctx.getString(R.string.why)).equals(ctx.getString(R.string.scheduled)) // Is this a scheduled update
	    		);
	    	
		} // if
	    
    } // onStart

    /* ----------------------------------------------------------------------- */
    /**
     * Update all the blogs on this feed, or the main blog
     * @param feed
     * @param isnew
     */
    public void updateArticles(Feed feed, boolean isnew) {

        Helper.logD("in update articles " + ((feed == null) ? "null feed" : "feedid = "+feed.feedId) +
        		", updating = "+isUpdating());
    	
		// A request that arrives while an update runs is dropped, not queued. The new feed and
		// notify values are not stored.
		if (! isUpdating()) {
			
			// The task reads these fields later, so they must be set before execute.
			notify = isnew;
			this.feed = feed;
			
			new DoInBackground().execute();
			
		} // if
		
    } // updateArticles
	
	/* ----------------------------------------------------------------------- */
	private class DoInBackground extends AsyncTask<Void, Integer, Void> implements ProgressCallback {

		private String hadContent = "";
		
		/* ----------------------------------------------------------------------- */
		/**
		 * Pass publish progress onto our internal method
		 */
		public void callbackPublishProgress(int why, int progress, int act, int max) {
			
			this.publishProgress(why, progress, act, max);
			
		} // callbackPublushProgress
		
		/* ----------------------------------------------------------------------- */
		/**
		 * Actually do the update, this broadcasts status to UI at regular intervals
		 */
		@Override
		protected Void doInBackground(Void... unused) {
			
			// The bgRefresh flags and notify options read below come from these statics, so they
			// are reloaded at the start of each run.
			ArseblogAppPreferences.loadPreferences(UpdateService.ctx);
			
	    	Helper.logD("In doinbackround");
	    	
	    	// totalUnread is reset here, while totalAdded is reset in onPreExecute.
	    	totalUnread = 0;
	    	if (! isOnline()) {
	    		
	    		result = "No Network Connection Available";
	    		
	    	} else {
	    	
		    	try {
		    		
		    		// Perform any preRefresh update first
		    		result = null;
		    		
		    		// The pending post runs before any feed. If it fails, result is left set and
		    		// every feed update below is skipped.
		    		if (preRefreshHTTPPost != null) {
		    			
		    			performPost();
		    			
		    		} // if
		    		
		    		// If no failure, continue
		    		if (result == null) {
			    		
		    			// If the first feed is a 'misc' feed then we have targeted a 
		    			// main blog update
		        		if (feed.feedId == -1 && feed.title != null) {
		        			
		    	    		// Each letter in the title adds one blog. The blogs are always updated
		    	    		// in this order, whatever the order of the letters.
		    	    		if (feed.title.contains("B")) {
		    	    			
		    	    			totalUnread += updateSingleBlog(AppInfo.FEED_BLOG);
		    	    			
		        			} // if
		    	    		
		    	    		// Update News Only
		    	    		if (feed.title.contains("N")) {
		    	    			
		    	    			totalUnread += updateSingleBlog(AppInfo.FEED_ARSEBLOG_NEWS);
		        			} // if
		    	    		
		    	    		if (feed.title.contains("A")) {
		    	    			
		    	    			totalUnread += updateSingleBlog(AppInfo.FEED_ARSECAST);
		        			} // if
		    	    		    				        			
		        		} else if (feed.feedId == 0){
		        			
		        			// A feedId of 0 updates every blog whose background-refresh flag is
		        			// on, in the fixed order below.
		        			Helper.logD("Matchday Flag = "+ArseblogAppPreferences.bgRefreshArseblog);
	
		        			// Updating a group of blogs, check each feed Id against preferences
		        			if (ArseblogAppPreferences.bgRefreshArseblog) {
		        				
		        				totalUnread += updateSingleBlog(AppInfo.FEED_BLOG);
		        				
		        			} // if
	
		     	    		if (ArseblogAppPreferences.bgRefreshNews) {
		     	    			
		     	    			totalUnread += updateSingleBlog(AppInfo.FEED_ARSEBLOG_NEWS);
		     	    			
		        			} // if
		     	    		
		        			if (ArseblogAppPreferences.bgRefreshArsecast) {
		     	    			
		     	    			totalUnread += updateSingleBlog(AppInfo.FEED_ARSECAST);
		     	    			
		        			} // if
	
		        			if (ArseblogAppPreferences.bgRefreshTwitter) {
		        				
		        				totalUnread += updateSingleBlog(AppInfo.FEED_TWITTER);
		        				
		        			} // if
		        			
		        			if (ArseblogAppPreferences.bgRefreshColumnist) {
		        				
		        				totalUnread += updateSingleBlog(AppInfo.FEED_COLUMNISTS);
		        				
		        			} // if
		        			
		        			if (ArseblogAppPreferences.bgRefreshAnr) {
		        				
		        				totalUnread += updateSingleBlog(AppInfo.FEED_ANR); 
		        				
		        			} // if
		        			
		        		} else {
		        			
		        			// Update passed in feed
		        			// recordIfUpdates adds this feed's title when it has new items.
		        			hadContent = "";
		        			totalUnread += updateSingleBlog(feed);
		        			
		        		} // if
		        		
		    		} // if
		    		
		    	} catch (Exception err) {
		    		
		    		Helper.logE("Failed in update background task", err);
		    		// Any exception ends the remaining feed updates. The message is shown as a
		    		// toast in onPostExecute.
		    		result = "Failure: " + err.toString();
		    		
		    	} // try

	    	} // if has a network connection
    		
	    	return null;
	    	
		} // doInBackground

		/* ----------------------------------------------------------------------- */
		/**
		 * Pass supplied information back to the UI thread.
		 */
		private void broadcastReply(int msgNo, int pcnt, int act, int max){
			
			Message msg = Message.obtain(null, msgNo);
    		msg.replyTo = mMessenger;
    		Bundle b = new Bundle();
    		b.putInt("pcnt", pcnt);
    		b.putInt("act",act);
    		b.putInt("max",max);
    		
    		msg.setData(b);
    		
    	    // Walking backwards lets remove(i) drop a dead client without skipping the next entry.
    	    for (int i=mClients.size()-1; i>=0; i--) {
    	    	
		        try {
		            // On AndroidRuntimeException the client stays registered and gets later
		            // broadcasts. On RemoteException it is removed.
		            mClients.get(i).send(Message.obtain(msg));
		            
		        } catch (AndroidRuntimeException e) {
		        	
		            // The client is either in the process of being recreated or has been closed
		        	// Ignore and broadcast again later
		        	
		        } catch (RemoteException e) {
		        	
		            // The client is dead.  Remove it from the list;
		            mClients.remove(i);
		            
		        } // try
		        
    	    } // for
			
		} // broadcastReply
		
		/* ----------------------------------------------------------------------- */
		/**
		 * Post the comment associated with the HTTPPost to the blog, setting result
		 * with any response returned from the post.
		 */
		protected void performPost() {

	        HttpClient httpClient;
	        
	        // HTTPS posts use a client built on the bundled keystore. Any other scheme uses a
	        // plain DefaultHttpClient.
	        if (preRefreshHTTPPost.getURI().getScheme().equals("https")) {
                httpClient = getDefaultHttpsClientLocalKeystore();
	        } else {
                httpClient = new DefaultHttpClient();
            }
	        
		    HttpParams params = httpClient.getParams();
	        // Turns off Expect: 100-continue, so the request body is sent without waiting for an
	        // interim reply.
	        params.setParameter("http.protocol.expect-continue", false);
	        
	        try {
	        	
		        progress = 0;
		        publishProgress(MSG_PROGRESS_COMMENT_POSTING, (int) progress, 0, 0);
		        HttpResponse response = httpClient.execute(preRefreshHTTPPost);

		        int sc = response.getStatusLine().getStatusCode();
		        if (sc != HttpStatus.SC_OK) {
		        	
		        	result = "Failed to post comment [HTTP Error " + sc + "]";

		        } else {
		        	
		        	InputStream is = response.getEntity().getContent();
		        	
		        	// A single read fills at most 128 bytes. Only the first byte picks the
		        	// outcome, and the whole buffer is echoed in the unexpected-response message.
		        	byte resultText[] = new byte[128];
		        	
		        	// This marker stays in place when there is no stream, or when read finds end
		        	// of stream and leaves the buffer untouched. Either way the "no response"
		        	// branch is taken.
		        	resultText[0] = 'x';
		        	if (is != null) {
		        		
		        		is.read(resultText);
			        	is.close(); 
			        	
		        	} // if
		        	
	// Case 't' jumps out of the labelled block and leaves result null, which counts as success.
	// Every other case sets a message.
	check: {        	
		        	switch(resultText[0]) {
		        		case 't' : /* Success */
		        			
		        			break check;
		        			
		        		case 'f' : /* Registered name */
		        			
		        			result="You cannot currently post to a registered name using the application";
		        			break;
		        			
		        		case 'x' :
		        			
		        			result="Got no response from Matchday when posting comment";
		        			break;
		        			
		        		default :
		        			
		        			result="Got unexpected response from Matchday when posting comment '"+new String(resultText)+"'";
		        			break;
		        			
			    	} // switch
	        }
		        } // if
		        
		        // Only a null result clears the pending post, and that makes
		        // preRefreshPostSuccessful return true.
		        if (result == null) {
		        	
		        	// Empty this if we have posted
		        	preRefreshHTTPPost = null;
		        	
		        } // if
		        
	        } catch (Exception ex) {
	        	
	        	Helper.logE("Exception In Comment Post ", ex);
	        	// The post is kept after an exception and is retried on the next refresh.
	        	result = "Failed to post comment [ERR:" + ex.getMessage()+"]";
	        	
	        } finally {
	        	
	        	httpClient.getConnectionManager().shutdown();
	        	
	        } // try
	        
		} // performPost
		
		/* ----------------------------------------------------------------------- */
		/** 
		 * Update a specified feed from the RSS Source.  This will picks up changes
		 * from the RSSHandler data.
		 */
		protected int performUpdateFeed(Feed feed) {
			
			// -1 is sent with the downloading and downloaded messages in place of a percentage.
			progress = -1;
			publishProgress(MSG_PROGRESS_RSS_DOWNLOADING, (int) progress, 0, 0);
	    	
			totalAdded += RSSHandler.getInstance().updateArticles(ctx, feed, this);

			publishProgress(MSG_PROGRESS_RSS_DOWNLOADED, (int) progress, 0, 0);
			RSSHandler.getInstance().imageCacher.prepareCacheImages(feed.feedId);
			RSSHandler.getInstance().imageCacher.prepareThumbnailImages(feed.feedId);
			// The extra 1 keeps the count above zero, so there is never a divide by zero, and it
			// keeps the loops below 100. With 3 images and 1 thumbnail: count 5, one unit 20.0,
			// and progress goes 20, 40, 60, 80.
			workUnitCount = 1 + RSSHandler.getInstance().imageCacher.getCacheImageCount() +
				RSSHandler.getInstance().imageCacher.getThumbnailCount();
			workUnitProgress = 0;
			
			double oneWorkUnit=100.0/workUnitCount;
			
			for (int i=0; i<RSSHandler.getInstance().imageCacher.getCacheImageCount(); i++) {
    			workUnitProgress++;
    			progress = (100*workUnitProgress)/workUnitCount;
				publishProgress(MSG_PROGRESS_GET_IMAGE, (int) progress, i+1,
						RSSHandler.getInstance().imageCacher.getCacheImageCount());
				// cacheImage receives the current percentage and the size of one unit, so it can
				// report progress inside the unit.
				RSSHandler.getInstance().imageCacher.cacheImage(feed.feedId,i, this, progress, oneWorkUnit);
			} // for
			
			for (int i=0; i<RSSHandler.getInstance().imageCacher.getThumbnailCount(); i++) {
    			workUnitProgress++;
    			progress = (100*workUnitProgress)/workUnitCount;
				publishProgress(MSG_PROGRESS_GET_THUMBNAIL, (int) progress, i+1,
						RSSHandler.getInstance().imageCacher.getThumbnailCount());
				RSSHandler.getInstance().imageCacher.thumbnail(i);
				publishProgress(MSG_PROGRESS_GOT_THUMBNAIL, (int) progress, i+1,
						RSSHandler.getInstance().imageCacher.getThumbnailCount());
			} // for
			
			// A non-null result from RSSHandler makes updateSingleBlog(int) skip every later blog
			// in this run.
			result = RSSHandler.getInstance().result;
			
			// This returns the unread total stored for the feed, not the number just added.
			return RSSDB.getInstance(UpdateService.ctx).getUnreadCount(feed.feedId);
			
		} // performUpdateFeed
		
		/* ----------------------------------------------------------------------- */
		/**
		 * If the feed has new items, we need to add its blog name to the notification
		 * list.
		 */
		protected void recordIfUpdates(int feedId, boolean hasNewItems) {
			
			if (hasNewItems) {

				// Builds a comma-separated list of blog titles for the notification text.
				if (hadContent.length() != 0) {
					hadContent += ", ";
				}
				hadContent += AppInfo.getTitle(feedId);
				
			} // if
			
		} // recordIfUpdates
		
		/* ----------------------------------------------------------------------- */
		private double progress;
		private double workUnitProgress;
		private double workUnitCount;
		
		/**
		 * Update control progress bar based on selected start
		 */
		protected void onProgressUpdate(Integer... values) {
			
			super.onProgressUpdate(values);
			
			// The four values are, in order, the message number, percent, the item index and the
			// item total.
			broadcastReply(values[0], values[1], values[2], values[3]);

		} // onProgressUpdate

		/* ----------------------------------------------------------------------- */
		
		private void cancelNotify() {
			mNM.cancel(ARSEBLOG_NOTIFICATION_ID);
		}
		/**
		 * Utility method to display simple notification
		 * 
		 * @param content text content 
		 */
		private void notify(String title, String content, int mask, int defMask) {

			Helper.logD("Matchday Notify non = "+ArseblogAppPreferences.notifyOnNew);
			
			// With notifyOnNew off, nothing is posted, including the ongoing "Updating articles"
			// notification.
			if (ArseblogAppPreferences.notifyOnNew){
				Intent intent = new Intent(ctx, NotifyReceiver.class);			
			    Notification notification = new Notification(R.drawable.ic_stat_arseblog, 
			    		title + ": " + content, System.currentTimeMillis());
			    notification.flags |= mask;
			    notification.defaults |= defMask;
			    notification.setLatestEventInfo(ctx, title, content, 
			    		PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			    mNM.notify(ARSEBLOG_NOTIFICATION_ID, notification);
			} // if
			
		} // notify
	
		/* ----------------------------------------------------------------------- */
		/**
		 * All the work is now complete so we can update our state and broadcast a 
		 * complete message to the UI
		 */
		protected void onPostExecute(Void unused) {
		
		 	// A null result means the run succeeded, and then no toast is shown.
		 	if (UpdateService.result != null) {
				
				Toast.makeText(UpdateService.ctx, UpdateService.result, Toast.LENGTH_LONG).show();
				
		 	} // if
		 	
			// The flag is cleared before MSG_REFRESH_COMPLETE, so a client that reacts to it by
			// refreshing is not dropped by updateArticles.
			mUpdating = false;
			broadcastReply(MSG_REFRESH_COMPLETE, 100, 0, 0);
	        
    	    //Update the widget
			ComponentName compName = new ComponentName(UpdateService.ctx, 
	    			WidgetProvider.class);
	    		
	    	AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.ctx);
	    	manager.updateAppWidget(compName,
	    			WidgetProvider.buildViews(UpdateService.ctx));
	    	
			// Reset Alarm
	    	BootReceiver.scheduleUpdate(UpdateService.this.getBaseContext(), ArseblogAppPreferences.updateIntervalMins);
	    	
	    	int notifyUnread = RSSDB.getInstance(ctx).getNotificationUnread();
			// Removes the ongoing notification from onPreExecute, which shares the ID, whether or
			// not a new one follows.
			cancelNotify();
	    	
	    	// Show result as notify / status bar message
	    	if (notify && notifyUnread > 0 && UpdateService.result == null 
	    			&& hadContent.length() > 0) {
	    		
	    		// Example: with notifyUnread 2 and totalUnread 5, the text reads "2 new items in
	    		// <titles>, 3 unread items". If totalUnread is not above notifyUnread, the second
	    		// part is omitted.
	    		String txt = notifyUnread + " new item" + ((notifyUnread > 1) ? "s" : "")
	    				+ " in " + hadContent
	    				+ ((totalUnread > notifyUnread) 
	    					? (", " + (totalUnread - notifyUnread) 
	    						+ " unread item" + (((totalUnread - notifyUnread) > 1) ? "s" : "")) 
	    				   	: "");

	    		// The notification clears itself when tapped. Sound is added only when the
	    		// preference is on and articles were added in this run.
	    		notify("Matchday", txt, Notification.FLAG_AUTO_CANCEL,
	    				((ArseblogAppPreferences.notifySound && totalAdded > 0) ? Notification.DEFAULT_SOUND : 0));
	    		
	    	} // if
	    	    	
	    } // onPostExecute

		/* ----------------------------------------------------------------------- */
		/**
		 * Just about to start so update our status
		 */
		@Override
	    protected void onPreExecute() {
			
			// Set on the UI thread before the background work starts, and cleared in
			// onPostExecute.
			UpdateService.mUpdating = true;
			totalAdded = 0;
			Helper.logD("in Pre Execute with notify = "+notify);
			// If not the main feed
			if (notify && feed.feedId != -1) {
				// A feedId of -1 never gets the ongoing "Updating articles" notification.
				notify("Matchday","Updating articles", Notification.FLAG_ONGOING_EVENT, 0);
			}
			
	    } // onPreExecute
	  
		/* ----------------------------------------------------------------------- */
		private int updateSingleBlog(Feed f) {
			
			int itemsUnread = performUpdateFeed(f);
	        
			// The unannounced count only decides whether this blog's title joins hadContent. The
			// caller's total uses the unread count.
			int itemsUnannounced = RSSDB.getInstance(ctx).getNotificationUnread(f.feedId);
			recordIfUpdates(f.feedId, (itemsUnannounced > 0) );
			
			return itemsUnread;
			
		} // updateSingleBlog
	
		/* ----------------------------------------------------------------------- */
		/**
		 * Start processing a single update thread
		 */
		protected int updateSingleBlog(int feedId){
			
			int returnValue = 0;
			
			// Once a post or earlier feed has set result, each remaining blog is skipped and
			// counts 0.
			if (result != null) {
	    		
	    		returnValue = 0;
	    		
	    	} else {
			
				Feed f = new Feed();
				
				f.feedId = feedId;
				f.title = AppInfo.getTitle(feedId);
				
				try {
					
					// feedId indexes the AppInfo arrays directly. An index out of range throws,
					// the exception is caught in doInBackground, and the run ends.
					f.url = new URL(AppInfo.url[feedId]);
					
				} catch (MalformedURLException e) {
					
					// A malformed address leaves that URL null instead of stopping the update.
					f.url = null;
					
				} // try
	
				try {
					
					f.url2 = new URL(AppInfo.url2[feedId]);
					
				} catch (MalformedURLException e) {
					
					f.url2 = null;
					
				} // try
	
				try {
					
					f.url3 = new URL(AppInfo.url3[feedId]);
					
				} catch (MalformedURLException e) {
					f.url3 = null;
					
				} // try
	    		f.articlePrefix =  AppInfo.prefix[feedId];
	    		f.articlePrefix2 = AppInfo.prefix2[feedId];
	    		f.articlePrefix3 = AppInfo.prefix3[feedId];

	    		returnValue = updateSingleBlog(f);
	    		
	    	} // if
			
			return returnValue;
			
		} // updateSingleBlog
		
	} // class DoInBackground

	/* ----------------------------------------------------------------------- */
	/**
	 * Handler for incoming messages from the UI
	 */
	class IncomingHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			
			Helper.logD("Handling Msg "+msg.what);
		    switch (msg.what) {
		    
		        case MSG_REGISTER_CLIENT:
		            // There is no duplicate check. A client registered twice receives every
		            // broadcast twice.
		            mClients.add(msg.replyTo);
		            break;
		            
		        case MSG_UNREGISTER_CLIENT:
		            mClients.remove(msg.replyTo);
		            break;
		            
		        case MSG_REFRESH_COMPLETE:
		            // Relays completion to every client with both args set to 0 and no data
		            // bundle.
		            for (int i=mClients.size()-1; i>=0; i--) {
		                try {
		                    mClients.get(i).send(Message.obtain(null,
		                    		MSG_REFRESH_COMPLETE, 0, 0));
		                } catch (RemoteException e) {
		                    // The client is dead.  Remove it from the list;
		                    // we are going through the list from back to front
		                    // so this is safe to do inside the loop.
		                    mClients.remove(i);
		                } // try
		            } // for
		            break;
		            
		        case MSG_PERFORM_REFRESH:
		        	
		        	// Refreshes requested by a client always pass isnew false, so they never post
		        	// notifications.
		        	Feed f = new Feed();
		        	f.setByBundle(msg.getData());

		        	// Do the update in the background
		        	updateArticles(f, false);
		        	break;
		            
		        default:
		            super.handleMessage(msg);
		            
		    } // switch
		    
		} // handleMessage
		
	} // class IncomingHandler
	
	
	/* ----------------------------------------------------------------------- */
	public static InputStream getKeystore() {
		// Needs ctx, so it only works after onCreate has run.
		return ctx.getResources().openRawResource(R.raw.keystore);
	} // getKeystore
	
	/** Null when no keystore password is set */
	public static char[] getKeystorePassword() {
		return KEYSTORE_PASSWORD == null ? null : KEYSTORE_PASSWORD.toCharArray();
	} // getKeystorePassword
	
	/* ----------------------------------------------------------------------- */
	private static SSLSocketFactory localKeystoreSslSocketFactory() {
	      try {
	          // The bundled keystore must be in BKS format.
	          final KeyStore keyStore = KeyStore.getInstance("BKS");

	          final InputStream in = getKeystore();
	          try {
	              keyStore.load(in, getKeystorePassword());
	          } finally {
	              // The stream is closed even when load throws.
	              in.close();
	          } // try

	          return new SSLSocketFactory(keyStore);
	      } catch (Exception e) {
	          // Any failure is rethrown as AssertionError. That is an Error, so it passes through
	          // the catch (Exception) blocks in performPost and doInBackground.
	          throw new AssertionError(e);
	      } // try
	} // localKeystoreSslSocketFactory

	/* ----------------------------------------------------------------------- */
	private static HttpClient getDefaultHttpsClientLocalKeystore() {
		
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    HttpParams params = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(params, DEFAULT_HTTP_TIMEOUT * 1000); // In ms
	    HttpConnectionParams.setSoTimeout(params, DEFAULT_HTTP_TIMEOUT * 1000);         // In ms
	    SSLSocketFactory sslSocketFactory = localKeystoreSslSocketFactory(); 
	    sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	    // Only https is registered with this client, so it cannot serve plain http requests.
	    Scheme httpsScheme = new Scheme("https", sslSocketFactory, DEFAULT_SSL_PORT);
	    schemeRegistry.register(httpsScheme);

	    // The thread-safe manager shares these timeouts and this scheme registry.
	    final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

	    HttpClient httpClient = new DefaultHttpClient(cm, params);
	    
	    return httpClient;
	    
	} // getDefaultHttpsClientLocalKeystore
	
} // UpdateService
