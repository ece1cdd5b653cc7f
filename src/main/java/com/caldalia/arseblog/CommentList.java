/*
 * Shows the comments of one feed in a list and lets the user post a comment, quote a row,
 * highlight or hide commenters, and search the rows. onCreate reads the feed id, title and URL
 * from saved state or intent extras, looks up the parent feed id, loads the rows from RSSDB into
 * the static articles list and wires up the views. The static EfficientAdapter draws each row
 * straight from that list. Posting builds an HttpPost for one of two forms, hands it to
 * UpdateService and starts a refresh. When the refresh ends, refreshComplete reloads the rows, may
 * offer to go back and refresh the blog, and moves the selection to the row before the first read
 * one.
 */
package com.caldalia.arseblog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class CommentList extends RefreshableActivity{
	private Feed feed;
	/**
	 * Id of the feed this one belongs to, read from RSSDB in onCreate. It decides which post form
	 * is built and whether posting is offered at all.
	 */
	private int parentFeed;
	LinearLayout commentView;
	LinearLayout searchView;
	EditText yourName,yourWebsite,yourEmail,yourMessage,txtSearch;
	Button btnCommentPost,btnCommentCancel;
	private ListView commentItemList;
	private TextView noContent;
	/**
	 * commentIdx of the row being quoted. The blog form sends it as the reply id, and it is reset
	 * to empty on cancel and before a fresh compose.
	 */
	private String quotedArticle="";
	/**
	 * Supplied by the caller. reloadArticles offers to refresh the blog only when this is true.
	 */
	private boolean commentingOnMostRecentBlog;
	/**
	 * Drawn at the right of rows whose text ends with the Android marker. Its bounds are fixed
	 * once in onCreate.
	 */
	private static Drawable androidIcon;
	/**
	 * Static so the static EfficientAdapter can read it. onCreate and reloadArticles replace the
	 * whole list, and every adapter call reads whichever list is current.
	 */
	private static List<Article> articles;
	/**
	 * Row background colours, read from resources on the first getView. bgMe still being -1 means
	 * they have not been loaded yet.
	 */
	private static int bgMe=-1,bgUnread=-1,bgRead=-1,bgHighlight1=-1,bgHighlight2=-1,bgHighlight3=-1,bgHighlight4=-1,bgBlocked=-1,bgReplyToMe=-1,bgBlogs=-1;
	/**
	 * Menu item ids. The note ids come from the message field's menu and the rest from the row
	 * menu. Highlight and unhighlight ids for slot n are 100+n and 200+n.
	 */
	protected static final int CONTEXT_QUOTE = 1;
	protected static final int CONTEXT_UNHIDE = 5;
	protected static final int CONTEXT_HIDE = 6;
	protected static final int CONTEXT_NOTE_QUARTER = 7;
	protected static final int CONTEXT_NOTE_EIGHTH = 8;
	protected static final int CONTEXT_NOTE_BEAMED_SIXTEENTH = 9;
	protected static final int CONTEXT_HIGHLIGHT_1 = 101;
	protected static final int CONTEXT_HIGHLIGHT_2 = 102;
	protected static final int CONTEXT_HIGHLIGHT_3 = 103;
	protected static final int CONTEXT_HIGHLIGHT_4 = 104;
	protected static final int CONTEXT_UNHIGHLIGHT_1 = 201;
	protected static final int CONTEXT_UNHIGHLIGHT_2 = 202;
	protected static final int CONTEXT_UNHIGHLIGHT_3 = 203;
	protected static final int CONTEXT_UNHIGHLIGHT_4 = 204;
	
	/**
	 * Category whose rows get the blogs background when colour coding is on.
	 */
	private static final String BLOGS_ARSE_PRINT = "b10g5";

	@Override
	boolean refreshStarting() {
		// Marks every row of this feed read as a refresh starts. positionFirstUnread and
		// newBlogIndicated later read these unread flags.
		RSSDB.getInstance(this.getBaseContext()).markAllRead(this.feed.feedId);
		return true;
	}
	
	/** If the list's empty, tell the user */
	private void updateNoContent(){
		// INVISIBLE rather than GONE keeps the message's space in the layout.
		if (articles.size()==0){
			// Show a message when we have no items
			noContent.setText("No Comments Loaded\nPress Refresh");
			noContent.setVisibility(View.VISIBLE);
		}else{
			noContent.setVisibility(View.INVISIBLE);
		}		
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		try{
	        super.onCreate(icicle);
	    	this.setContentView(R.layout.comments_list);
	    	ImageView spacerCompose = (ImageView) findViewById(R.id.spacerCompose);
	    	ImageView imageCompose = (ImageView) findViewById(R.id.ImageCompose);
	    	spacerCompose.setVisibility(View.VISIBLE); 
	    	imageCompose.setVisibility(View.VISIBLE); 	        
			this.feed = new Feed();
			// A saved state takes precedence over the launching intent. Both carry the same four
			// keys that onSaveInstanceState writes.
			if (icicle!=null){
				this.feed.feedId = icicle.getInt("feed_id");
				this.feed.title = icicle.getString("title");
				this.feed.url = Feed.getUrlForLoadInstance(icicle.getString("url"));
				this.commentingOnMostRecentBlog = icicle.getBoolean("commentingOnMostRecentBlog");
			}else{
				Bundle extras = getIntent().getExtras(); 
				this.feed.feedId = extras.getInt("feed_id");
				this.feed.title = extras.getString("title");
				this.feed.url = Feed.getUrlForLoadInstance(extras.getString("url"));
				this.commentingOnMostRecentBlog = extras.getBoolean("commentingOnMostRecentBlog");
			}
			this.parentFeed=RSSDB.getInstance(this).getParentFeedId(this.feed.feedId);

			yourName=(EditText)findViewById(R.id.txtYourName);
			yourWebsite=(EditText)findViewById(R.id.txtYourWebsite);
			yourEmail=(EditText)findViewById(R.id.txtYourEmail);
			yourMessage=(EditText)findViewById(R.id.yourMessage);
			txtSearch=(EditText)findViewById(R.id.txtSearch);
			Button btnNotes4 = (Button)findViewById(R.id.btnNotes4);
			Button btnNotes8 = (Button)findViewById(R.id.btnNotes8);
			Button btnNotes16 = (Button)findViewById(R.id.btnNotes16);
			btnNotes4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					insertAtCursor(getString(R.string.note_1_4));
				}
			});
			btnNotes8.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					insertAtCursor(getString(R.string.note_1_8));
				}
			});
			btnNotes16.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					insertAtCursor(getString(R.string.note_beamed_1_16));
				}
			});
	        // Long-pressing the message field offers the same three note inserts as the buttons.
	        // onContextItemSelected handles these ids before any row action.
	        yourMessage.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					menu.add(Menu.NONE, CONTEXT_NOTE_QUARTER, Menu.NONE, "Insert 1/4 Note");
					menu.add(Menu.NONE, CONTEXT_NOTE_EIGHTH, Menu.NONE, "Insert 1/8 Note");
					menu.add(Menu.NONE, CONTEXT_NOTE_BEAMED_SIXTEENTH, Menu.NONE, "Insert Beamed 1/16 Note");
				}
	        });
			androidIcon=this.getBaseContext().getResources().getDrawable(R.drawable.android);
			// setCompoundDrawables, used in getView, draws a drawable only within bounds already
			// set, so the bounds are fixed here.
			androidIcon.setBounds(0, 0, 13, 42);

			this.noContent = (TextView) this.findViewById(R.id.NoContent);
			// The list must be loaded before the adapter is attached, because getCount reads it.
			CommentList.articles = RSSDB.getInstance(this.getBaseContext()).getArticles(this, this.feed.feedId, false,"");
			this.setFeed(feed);
			this.commentItemList = (ListView) this.findViewById(R.id.twitterList);
			commentItemList.setAdapter(new EfficientAdapter(this));				
			commentItemList.setOnCreateContextMenuListener(new OnCreateContextMenuListener(){
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					// For each of the four slots, a row whose category equals the saved user is
					// offered unhighlight; otherwise, or when the slot is null, it is offered
					// highlight. Hide and unhide follow the same rule with the single hidden user.
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
					menu.add(Menu.NONE, CONTEXT_QUOTE, Menu.NONE, R.string.quote);
					boolean unhighlight;
					unhighlight=false;
					if(ArseblogAppPreferences.highlightUser1!=null){
						if(articles.get(info.position).category.equals(ArseblogAppPreferences.highlightUser1)){
							unhighlight=true;					
						}
					}
					if(unhighlight){
						menu.add(Menu.NONE, CONTEXT_UNHIGHLIGHT_1, Menu.NONE, getString(R.string.unhighlight_user1));
					}else{
						menu.add(Menu.NONE, CONTEXT_HIGHLIGHT_1, Menu.NONE, getString(R.string.highlight_user1));
					}
					unhighlight=false;
					if(ArseblogAppPreferences.highlightUser2!=null){
						if(articles.get(info.position).category.equals(ArseblogAppPreferences.highlightUser2)){
							unhighlight=true;					
						}
					}
					if(unhighlight){
						menu.add(Menu.NONE, CONTEXT_UNHIGHLIGHT_2, Menu.NONE, getString(R.string.unhighlight_user2));
					}else{
						menu.add(Menu.NONE, CONTEXT_HIGHLIGHT_2, Menu.NONE, getString(R.string.highlight_user2));
					}
					unhighlight=false;
					if(ArseblogAppPreferences.highlightUser3!=null){
						if(articles.get(info.position).category.equals(ArseblogAppPreferences.highlightUser3)){
							unhighlight=true;					
						}
					}
					if(unhighlight){
						menu.add(Menu.NONE, CONTEXT_UNHIGHLIGHT_3, Menu.NONE, getString(R.string.unhighlight_user3));
					}else{
						menu.add(Menu.NONE, CONTEXT_HIGHLIGHT_3, Menu.NONE, getString(R.string.highlight_user3));
					}
					unhighlight=false;
					if(ArseblogAppPreferences.highlightUser4!=null){
						if(articles.get(info.position).category.equals(ArseblogAppPreferences.highlightUser4)){
							unhighlight=true;					
						}
					}
					if(unhighlight){
						menu.add(Menu.NONE, CONTEXT_UNHIGHLIGHT_4, Menu.NONE, getString(R.string.unhighlight_user4));
					}else{
						menu.add(Menu.NONE, CONTEXT_HIGHLIGHT_4, Menu.NONE, getString(R.string.highlight_user4));
					}
					if(ArseblogAppPreferences.hideUser!=null){
						if(articles.get(info.position).category.equals(ArseblogAppPreferences.hideUser)){
							menu.add(Menu.NONE, CONTEXT_UNHIDE, Menu.NONE, getString(R.string.unhide_user));
						}else{
							menu.add(Menu.NONE, CONTEXT_HIDE, Menu.NONE, getString(R.string.hide_user));
						}
					}else{
						menu.add(Menu.NONE, CONTEXT_HIDE, Menu.NONE, getString(R.string.hide_user));
					}
				}
	        });
			this.btnCommentPost = (Button) findViewById(R.id.btnPostComment);
			this.btnCommentCancel = (Button) findViewById(R.id.btnCancelComment);
			
			ImageView iconPostComment = (ImageView) findViewById(R.id.ImageCompose);
			ImageView spacerPostComment = (ImageView) findViewById(R.id.spacerCompose);
			boolean disableCommments=false;
			// For a FEED_ANR parent the compose icon and its spacer are removed. composeClicked
			// also refuses that parent, as well as FEED_ARSEBLOG_NEWS.
			if(parentFeed==AppInfo.FEED_ANR){
				disableCommments=true;
			}
		    if (disableCommments){
		    	iconPostComment.setVisibility(View.GONE); 
		    	spacerPostComment.setVisibility(View.GONE); 		    	
		    }else{
				iconPostComment.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						composeClicked();
					}
				});		    	
		    }
			this.btnCommentCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					composeCancel();
				}
			});
			this.btnCommentPost.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					composePost();
				}
			});		    
			this.commentView = (LinearLayout) this.findViewById(R.id.CommentLayout);
			this.searchView = (LinearLayout) this.findViewById(R.id.SearchLayout);
			ImageView iconSearch = (ImageView) findViewById(R.id.Search);
			iconSearch.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					searchSearch();
				}
			});		    
			this.updateNoContent();			
			// Hands the refresh icon, logo, list and progress layout to the base activity.
			this.setRequiredAttributes(
					(ImageView) this.findViewById(R.id.ImageRefresh),
					(ImageView) this.findViewById(R.id.logoImage),
					this.commentItemList,
					this.findViewById(R.id.progressLayout)
			);
		
			
		}catch(MalformedURLException e){
			// The exception is only logged, and every setup step after the failing call is
			// skipped.
			Helper.logE(e.toString());
		}
	}
	/**
	 * Inserts text at the start of the message field's selection without replacing anything, then
	 * gives the field focus.
	 */
	private void insertAtCursor(String text){
		int len;
		Editable str = yourMessage.getText();
		len=text.length();
		str.insert(yourMessage.getSelectionStart(), text, 0, len);
		yourMessage.requestFocus();
	}
	/**
	 * Note ids come from the message field's menu, which carries no adapter info, so they are
	 * handled first. Every other id reads the long-pressed row's position. Only note inserts
	 * return true. Each preference change is followed by invalidateViews so visible rows redraw
	 * with the new colour or hidden state.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		String replace=null;
		switch (item.getItemId()) {
	    case CONTEXT_NOTE_QUARTER:
			replace=getString(R.string.note_1_4);
	    	break;
	    case CONTEXT_NOTE_EIGHTH:
			replace=getString(R.string.note_1_8);
	    	break;
	    case CONTEXT_NOTE_BEAMED_SIXTEENTH:
			replace=getString(R.string.note_beamed_1_16);
	    	break;
	    default:
	    	break;
		}
		boolean consumed=false;
		if(replace!=null){
			int len;
			Editable str = yourMessage.getText();
			len=replace.length();
			str.insert(yourMessage.getSelectionStart(), replace, 0, len);
			consumed=true;
		}else{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			int pos = info.position;
		    switch (item.getItemId()) {
		    case CONTEXT_QUOTE:
		        // Opens compose without going through composeClicked, which would clear
		        // quotedArticle, so the quote survives.
		        this.quotedArticle=articles.get(pos).commentIdx;
		        this.composeCompose();
		        break;
		    case CONTEXT_UNHIDE:
		    	// Committing null clears the saved value, so no row matches it afterwards.
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIDE_USER, null);
		    	this.commentItemList.invalidateViews();
		        break;
		    case CONTEXT_HIDE:
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIDE_USER, articles.get(pos).category);
		    	this.commentItemList.invalidateViews();
		        break;
		    case CONTEXT_HIGHLIGHT_1:
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIGHLIGHT_USER1, articles.get(pos).category);
		    	this.commentItemList.invalidateViews();
		        break;
		    case CONTEXT_HIGHLIGHT_2:
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIGHLIGHT_USER2, articles.get(pos).category);
		    	this.commentItemList.invalidateViews();
		        break;
		    case CONTEXT_HIGHLIGHT_3:
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIGHLIGHT_USER3, articles.get(pos).category);
		    	this.commentItemList.invalidateViews();
		        break;
		    case CONTEXT_HIGHLIGHT_4:
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIGHLIGHT_USER4, articles.get(pos).category);
		    	this.commentItemList.invalidateViews();
		        break;
		    case CONTEXT_UNHIGHLIGHT_1:
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIGHLIGHT_USER1, null);
		    	this.commentItemList.invalidateViews();
		        break;
		    case CONTEXT_UNHIGHLIGHT_2:
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIGHLIGHT_USER2, null);
		    	this.commentItemList.invalidateViews();
		        break;
		    case CONTEXT_UNHIGHLIGHT_3:
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIGHLIGHT_USER3, null);
		    	this.commentItemList.invalidateViews();
		        break;
		    case CONTEXT_UNHIGHLIGHT_4:
		    	ArseblogAppPreferences.commitString(this,ArseblogAppPreferences.HIGHLIGHT_USER4, null);
		    	this.commentItemList.invalidateViews();
		        break;
		    default:
		    	break;
			}				
		}
		return consumed;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The post entry is left out for a FEED_ANR parent. The search entry is always added.
		if(parentFeed!=AppInfo.FEED_ANR){
			MenuItem m = menu.add(this.getString(R.string.post_comment));
			m.setIcon(R.drawable.ic_menu_start_conversation);
			m.setAlphabeticShortcut('C');
		}
		MenuItem m = menu.add(this.getString(R.string.search));
		m.setIcon(R.drawable.search);
		m.setAlphabeticShortcut('S');
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title because both were added without ids.
		if (item.getTitle().equals(this.getString(R.string.post_comment))) {
			this.composeClicked();
		}
		if (item.getTitle().equals(this.getString(R.string.search))) {
			this.onSearchRequested();
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Leaves the panel INVISIBLE, the state composeClicked treats as closed.
	 */
	private void composeCancel(){
		this.hideKeyboard();
		quotedArticle="";
		this.commentView.setVisibility(View.INVISIBLE);
	}
	/**
	 * Returns the text between "b=" and the next "&", or empty when "b=" is absent. The appended
	 * "&" makes sure an end is found even when b is the last parameter: "x?b=42" becomes "x?b=42&"
	 * and yields "42".
	 */
	private String getBlogId(String url){
		url=url+"&";
		String blogId="";
		int start,end;
		String SYMB_BLOG_ID="b=";
		start=url.indexOf(SYMB_BLOG_ID);
		if(start>=0){
			start=start+SYMB_BLOG_ID.length();
			end=url.indexOf("&",start);
			blogId=url.substring(start, end);
		}
		return blogId;
	}
	/**
	 * The blog form needs a name and a message. The other form also needs an email.
	 */
	private boolean validMessage(){
		boolean v;
		if(parentFeed==AppInfo.FEED_BLOG){
			v=validBlogMessage();
		}else{
			v=validWPMessage();
		}
		return v;
	}
	private boolean validBlogMessage(){
		return (!yourName.getText().toString().equals("") && !yourMessage.getText().toString().equals(""));
	}
	private boolean validWPMessage(){
		return (!yourName.getText().toString().equals("") && !yourMessage.getText().toString().equals("") && !yourEmail.getText().toString().equals(""));
	}
	private void composePost(){
		HttpPost httppost;
		// A parent of FEED_BLOG uses the blog form. Every other id uses the comment form, which also
		// requires an email; see validMessage.
		if(this.parentFeed==AppInfo.FEED_BLOG){
			httppost=this.composeBlogPost();
		}else{
			httppost=this.composeWPPost();
		}
		// Name, email and website are saved before composeCancel hides the panel. The message
		// stays in its field, and composeCompose clears it only after UpdateService reports a
		// successful post.
		this.commitComposeFields();
		this.composeCancel();
		this.hideKeyboard();
		// The request is handed to UpdateService and performUpdating starts the refresh.
		// refreshComplete then reloads the list.
		UpdateService.setPreRefreshHTTPPost(httppost);
		this.performUpdating();
	}
	
	/**
	 * Builds the comment form used for every parent other than FEED_BLOG. It sends the post id
	 * from the feed URL's b parameter, author, email, website and message, appending the Android
	 * marker when idAndroid is on. After a toast it returns null if a required field is empty or
	 * the entity cannot be built.
	 */
	private HttpPost composeWPPost(){
		final String WP_COMMENT_URL = "https://news.fanblog.example/wp-comments-post.php";
		HttpPost httppost;
		if (!this.validWPMessage()){
			Toast.makeText(this.getBaseContext(),"Error: You must specify a name, email and a message!",Toast.LENGTH_SHORT).show();
			httppost=null;
		}else{		
			httppost = new HttpPost(WP_COMMENT_URL);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("comment_post_ID", this.getBlogId(this.feed.url.toString())));
				nameValuePairs.add(new BasicNameValuePair("author",yourName.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("email",yourEmail.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("url",yourWebsite.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("comment",yourMessage.getText().toString()+(ArseblogAppPreferences.idAndroid?AppInfo.ANDROID_COMMENT_MARKER:"")));
				nameValuePairs.add(new BasicNameValuePair("submit","submit"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (Exception e) {
				Toast.makeText(this.getBaseContext(),"Failed To Build Comment Post Request",Toast.LENGTH_SHORT).show();
				httppost=null;
			}
		}
		return httppost;
	}
	/**
	 * Builds the blog form with the blog id, the quoted comment id (empty when not replying), the
	 * name and the message. Each note character is replaced by its encoded string before the
	 * marker is appended, and the entity is encoded as UTF-8. After a toast it returns null on an
	 * empty name or message, or on a build failure.
	 */
	private HttpPost composeBlogPost(){
		HttpPost httppost;
		if (!this.validBlogMessage()){
			Toast.makeText(this.getBaseContext(),"Error: You must specify a name and a message!",Toast.LENGTH_SHORT).show();
			httppost=null;
		}else{
			httppost = new HttpPost("https://portal.fanblog.example/index.php/arses/new");
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("blog_id",this.getBlogId(this.feed.url.toString())));
				nameValuePairs.add(new BasicNameValuePair("message_reply_id",this.quotedArticle));
				nameValuePairs.add(new BasicNameValuePair("message_from",yourName.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("message_text",yourMessage.getText().toString()
					.replaceAll(getString(R.string.note_1_4),getString(R.string.note_1_4_enc))
					.replaceAll(getString(R.string.note_1_8),getString(R.string.note_1_8_enc))
					.replaceAll(getString(R.string.note_beamed_1_16),getString(R.string.note_beamed_1_16_enc))
					+(ArseblogAppPreferences.idAndroid?AppInfo.ANDROID_COMMENT_MARKER:"")));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			} catch (Exception e) {
				Toast.makeText(this.getBaseContext(),"Failed To Build Comment Post Request",Toast.LENGTH_SHORT).show();
				httppost=null;
			}
		}
		return httppost;
	}

	private void composeCompose(){
		// Sender fields are prefilled from the values commitComposeFields saved.
		this.yourName.setText(ArseblogAppPreferences.yourName);
		this.yourEmail.setText(ArseblogAppPreferences.yourEmail);
		this.yourWebsite.setText(ArseblogAppPreferences.yourWebsite);
		// The message is cleared only after a successful post, so the text of a failed post is
		// kept for another try.
		if(UpdateService.preRefreshPostSuccessful()){
			this.yourMessage.setText("");
		}
		this.commentView.setVisibility(View.VISIBLE);
		// Focus goes to the name field while it is empty; otherwise it goes straight to the
		// message.
		if (this.yourName.length()==0){
			this.yourName.requestFocus();
		}else{
			this.yourMessage.requestFocus();
		}
		this.showKeyboard();
	}
	private void composeClicked(){
		// Feeds whose parent is FEED_ANR or FEED_ARSEBLOG_NEWS cannot post. For FEED_ANR, onCreate
		// also hides the compose icon and the options menu omits the entry.
		if(parentFeed==AppInfo.FEED_ANR||parentFeed==AppInfo.FEED_ARSEBLOG_NEWS){
			Toast.makeText(this,"posting comments from this section is not supported",Toast.LENGTH_SHORT).show();
		}else{
			// INVISIBLE is the state composeCancel leaves the compose panel in. Any other
			// visibility is treated as open, so a second tap posts or cancels.
			if (this.commentView.getVisibility() == View.INVISIBLE){
				//was invisible, so open the compose view
				quotedArticle="";
				composeCompose();
			}else{
				//already visible
				if (this.validMessage()){
					composePost();
				}else{
					composeCancel();
				}
			}
		}
	}
	/**
	 * Persists name, email and website so composeCompose can prefill them next time.
	 */
	private void commitComposeFields(){
		ArseblogAppPreferences.commitComposeFields(this.getBaseContext(),this.yourName.getText().toString(),this.yourEmail.getText().toString(),this.yourWebsite.getText().toString());
	}
	
	/**
	 * Draws rows straight from the static articles list. getItem and getItemId both return the
	 * position, so callers index articles themselves.
	 */
	static class EfficientAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;
		
		public EfficientAdapter(Context context) {
			this.context=context;
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return articles.size();
		}
	
		public Object getItem(int position) {
			return position;
		}
	
		public long getItemId(int position) {
			return position;
		}
		/**
		 * The first character of the font-size preference picks a base of 9, 12 or 15, or 20 for
		 * anything else, and pcnt scales it. For example, 'M' with 110 gives 12*110/100 = 13.2.
		 */
		private float getFontSize(float pcnt){
			float fontSize=0;
			switch(ArseblogAppPreferences.fontSize.charAt(0)){
			case 'S':
				fontSize=9;
				break;
			case 'M':
				fontSize=12;
				break;
			case 'L':
				fontSize=15;
				break;
			default:
				fontSize=20;
			}
			return (fontSize*pcnt/100);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a fresh row is inflated and sized. Recycled rows keep their sizes and movement
			// method and reuse the ViewHolder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.comment_row_bubble, null);
				holder.commentMessage = (TextView) convertView.findViewById(R.id.commentMessage);
				holder.commentTime = (TextView) convertView.findViewById(R.id.commentTime);
				holder.author= (TextView) convertView.findViewById(R.id.commentAuthor);
				holder.arsePrint= (TextView) convertView.findViewById(R.id.arsePrint);
				holder.commentMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontSize(100));  
				// The row layout may lack arsePrint, so every use of it is guarded.
				if(holder.arsePrint!=null){
					holder.arsePrint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontSize(85));  
				}
				// Makes the links that Linkify adds below respond to taps.
				holder.commentMessage.setMovementMethod(LinkMovementMethod.getInstance());  
				holder.commentTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontSize(100));  
				holder.author.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getFontSize(110));  
				holder.background = (LinearLayout) convertView.findViewById(R.id.CommentsBackground);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if(articles.get(position).category==null){
				//treat a missing category as empty
				articles.get(position).category="";
			}
			
			// The category is non-null from here on, so the equals calls below cannot fail on it.
			boolean blocked;
			blocked=false;
			if(ArseblogAppPreferences.hideUser!=null){
				if(articles.get(position).category.equals(ArseblogAppPreferences.hideUser)){
					blocked=true;
				}
			}
			
			if(bgMe==-1){
				bgMe = context.getResources().getColor(R.color.arsesMeBackground);
				bgHighlight1 = context.getResources().getColor(R.color.arsesHighlightBackground1);
				bgHighlight2 = context.getResources().getColor(R.color.arsesHighlightBackground2);
				bgHighlight3 = context.getResources().getColor(R.color.arsesHighlightBackground3);
				bgHighlight4 = context.getResources().getColor(R.color.arsesHighlightBackground4);
				bgUnread = context.getResources().getColor(R.color.arsesUnreadBackground);
				bgRead = context.getResources().getColor(R.color.arsesReadBackground);
				bgReplyToMe = context.getResources().getColor(R.color.arsesReplyToMeBackground);
				bgBlocked = context.getResources().getColor(R.color.arsesBlockedBackground);
				bgBlogs = context.getResources().getColor(R.color.arsesBlogsBackground);
			}
			// Colour priority, from lowest to highest: read or unread; then the first of highlight
			// slots 1 to 4 that matches; own name; a reply to own name; the blogs category.
			// Blocked comes last and applies even with colour coding off.
			int bgColour;
			bgColour=bgRead;
			if(articles.get(position).unread!=0){
				bgColour=bgUnread;
			}
			if(ArseblogAppPreferences.colourCodeComments){
				// equals against a null slot is false, so an empty slot never matches.
				if(articles.get(position).category.equals(ArseblogAppPreferences.highlightUser1)){
					bgColour=bgHighlight1;
				}else if(articles.get(position).category.equals(ArseblogAppPreferences.highlightUser2)){
					bgColour=bgHighlight2;	
				}else if(articles.get(position).category.equals(ArseblogAppPreferences.highlightUser3)){
					bgColour=bgHighlight3;				
				}else if(articles.get(position).category.equals(ArseblogAppPreferences.highlightUser4)){
					bgColour=bgHighlight4;			
				}
				if(articles.get(position).author.equals(ArseblogAppPreferences.yourName)){
					bgColour=bgMe;
				}
				// Counts as a reply to the user when the text begins with "Reply to " followed by
				// the user's saved name and a colon.
				if(articles.get(position).textOnly.startsWith("Reply to "+ArseblogAppPreferences.yourName+":")){
					bgColour=bgReplyToMe;
				}
				if(articles.get(position).category.equals(BLOGS_ARSE_PRINT)){
					bgColour=bgBlogs;
				}
			}
			if (blocked){
				bgColour=bgBlocked;
			}
			holder.background.setBackgroundColor(bgColour);
			// Rows are recycled, so the icon is cleared explicitly when the marker is absent.
			if(articles.get(position).textOnly.endsWith(AppInfo.ANDROID_COMMENT_MARKER)&&ArseblogAppPreferences.idAndroid){
					holder.commentMessage.setCompoundDrawables(null, null, androidIcon, null);
			}else{
					holder.commentMessage.setCompoundDrawables(null, null, null,null);		
			}	
			// Returning group 1 appends only the captured name, without the leading @ or #, to
			// each base URL.
			Linkify.TransformFilter mentionFilter = new Linkify.TransformFilter() {
				public final String transformUrl(final Matcher match, String url) {
					return match.group(1);
				}
			};
			// The text is set first, because each addLinks call adds spans to the text already in
			// the view.
			holder.commentMessage.setText(Html.fromHtml(articles.get(position).textOnly));
			Linkify.addLinks(holder.commentMessage,Linkify.WEB_URLS);
			Pattern twitterHandle = Pattern.compile("@([A-Za-z0-9_-]+)");
			String twitterHandleUrl = "http://twitter.com/";
			Linkify.addLinks(holder.commentMessage, twitterHandle, twitterHandleUrl, null, mentionFilter);
			Pattern twitterSearch = Pattern.compile("#([A-Za-z0-9_-]+)");
			String twitterSearchUrl = "http://twitter.com/#!/search?q=%23";
			Linkify.addLinks(holder.commentMessage, twitterSearch, twitterSearchUrl, null, mentionFilter);
			holder.commentTime.setText(Article.niceDate(this.context, articles.get(position).pubDate));
			holder.author.setText(articles.get(position).author);
			if(holder.arsePrint!=null){
				holder.arsePrint.setText(articles.get(position).category);
			}
			// A blocked row shows only its prefixed author. The else branch restores the message,
			// since a recycled row may have been hidden.
			if(blocked){
				holder.author.setText("blocked: "+articles.get(position).author);
				holder.commentMessage.setVisibility(View.GONE);
			}else{
				holder.commentMessage.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		static class ViewHolder {
			TextView commentMessage;
			TextView commentTime;
			TextView author;
			LinearLayout background;
			TextView arsePrint;
		}
	}

	@Override
	public void refreshComplete() {
		// Runs once the refresh driven by composePost or the refresh icon has finished.
		this.reloadArticles();
	}
	/**
	 * Selects the row just before the first read one. With unread flags [1,1,0,0] the first read
	 * row is 2, so row 1 is selected. If row 0 is already read, -1 is clamped to 0. With every row
	 * unread, or an empty list, the last index is used, clamped to 0.
	 */
	private void positionFirstUnread(){
		final int lastIndex=articles.size()-1;
		int pos=lastIndex;
		for(int i=0;i<articles.size();i++){
			if(articles.get(i).unread==0){
				pos=i-1;//position the cursor on the comment before the first read one
				break;
			}
		}
		if(pos>=articles.size()){
			pos=lastIndex;
		}
		if(pos<0){
			pos=0;
		}
		this.commentItemList.setSelection(pos);
	}
	private boolean newBlogIndicated(){
		boolean newBlog=false;
		int i;
		if(articles.size()!=0){
			for(i=0;i<articles.size();i++){
				if(articles.get(i).unread==0){
					break;//only look at the unread items before the first read one
				}
				// Only the unread rows before the first read one are checked. A siteowner comment
				// starting and ending with ">>" as shown counts (the stored text is HTML, where it
				// reads "&gt;&gt;"), and ">>" alone satisfies both checks.
				if (articles.get(i).author.equals("siteowner")){
					String text=Html.fromHtml(articles.get(i).textOnly).toString();
					if(text.startsWith(">>") && text.endsWith(">>")){
						newBlog=true;
						break;
					}
				}
			}
		}
		return newBlog;
	}
	/**
	 * Replaces the shared list and updates the empty message. The blog prompt is shown only when
	 * the preference is on, a new blog is indicated and this list is for the most recent blog.
	 */
	private void reloadArticles() {
		CommentList.articles = RSSDB.getInstance(this.getBaseContext()).getArticles(this, this.feed.feedId, false,"");
		this.updateNoContent();
		if(ArseblogAppPreferences.refreshOnBlogsSaySo){
			if(newBlogIndicated()){
					if (this.commentingOnMostRecentBlog){
						askIfShouldRefreshBlog();
					}
			}
		}
		// Posted to the list's queue, so the selection is applied on a later pass of the UI thread
		// rather than during this reload.
		this.commentItemList.post(new Runnable() {
			 public void run() {
					positionFirstUnread();
			 }
		});
	}

	/**
	 * Yes calls doRefreshBlog. No only closes the dialog, and so does cancelling.
	 */
	private void askIfShouldRefreshBlog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.new_blog_available));
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				doRefreshBlog();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.setMessage(R.string.new_blog_avail_refresh);
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Calls setRefreshBlog(true) and then goes back. If search or compose is open, this back press
	 * closes that instead of leaving.
	 */
	private void doRefreshBlog(){
		setRefreshBlog(true);
		this.onBackPressed();
	}
    @Override
    protected void onSaveInstanceState(Bundle outState){
      super.onSaveInstanceState(outState);
      outState.putInt("feed_id", this.feed.feedId);
      outState.putString("title", this.feed.title);
      outState.putString("url", Feed.getUrlForSaveInstance(this.feed.url));
      outState.putBoolean("commentingOnMostRecentBlog", this.commentingOnMostRecentBlog);
    }

    private void hideKeyboard(){
    	InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	mgr.hideSoftInputFromWindow(yourMessage.getWindowToken(), 0);
    }
    private void showKeyboard() {
    	InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	mgr.showSoftInput(yourMessage, InputMethodManager.SHOW_IMPLICIT);
    }
	@Override
	void onStage(int stage) {
	}
	@Override
    public void onBackPressed(){
		if(this.searchVisible()){
			this.searchHide();
		}else{
			if (this.commentView.getVisibility()==View.VISIBLE){
				composeCancel();
			}else{
				super.onBackPressed();
			}			
		}
	}
	private boolean searchVisible(){
		return this.searchView.getVisibility()==View.VISIBLE;
	}
	private void searchShow(){
		this.searchView.setVisibility(View.VISIBLE);
		this.searchView.requestFocus();		
	}
	private void searchHide(){
		this.searchView.setVisibility(View.GONE);
	}
	/**
	 * Searches case-insensitively in author and text, starting after the selected row, or after
	 * the last visible row when nothing is selected, and wrapping to the top. For example, with 5
	 * rows and a start of 3, it tests 4, wraps to 0 (setting fromTopAgain), then tests 1 and 2,
	 * and stops at 3.
	 */
	private void searchFor(String searchString){
		hideKeyboard();
		int pos,startPos;
		pos=startPos=this.commentItemList.getSelectedItemPosition();
		boolean fromTopAgain=false;
		if(pos==-1){
			pos=startPos=this.commentItemList.getLastVisiblePosition();
		}
		searchString=searchString.toLowerCase();
		++pos;
		// The start row itself is never tested, so reaching it again means no match.
		while(pos!=startPos){
			if(pos>=articles.size()){
				pos=0;
				// With a start of 0, or no rows at all, wrapping lands back on the start, so this
				// counts as no match.
				if (pos==startPos || articles.isEmpty()) { pos=startPos; break; }
				fromTopAgain=true;
			}
			if(articles.get(pos).author.toLowerCase().contains(searchString)||articles.get(pos).textOnly.toLowerCase().contains(searchString)){
				break;
			}
			++pos;
		}
		if(pos==startPos){
			Toast.makeText(this.getBaseContext(),"Error: no match found",Toast.LENGTH_SHORT).show();
		}else{
			if(fromTopAgain){
				Toast.makeText(this.getBaseContext(),"Search resumed from top",Toast.LENGTH_SHORT).show();
			}
			this.commentItemList.setSelection(pos);
		}
	}
	private void searchSearch(){
		String searchString;
		searchString=txtSearch.getText().toString();
		if(searchString.equals("")){
			Toast.makeText(this.getBaseContext(),"Error: You must specify a search string",Toast.LENGTH_SHORT).show();
		}else{
			searchFor(searchString);
		}		
	}
	@Override
	public boolean onSearchRequested(){
		if(searchVisible()){
			searchHide();
		}else{
			searchShow();
		}
		return true;
	}
}
