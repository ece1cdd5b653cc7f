/*
 * Shows one feed's articles as a list. It reads them from RSSDB into a static list, and the
 * adapter, the context menu and the click handler all index that list by row position. onCreate
 * takes the feed id, title and urls from saved state or from the launching intent, passes the feed
 * to setFeed, applies the theme, reads theme colours and then builds the list. Menu actions,
 * refresh events and returns from ArticleView write flags or trigger reloadArticles, which rereads
 * the list, updates the empty notice and redraws the rows.
 */
package com.caldalia.arseblog;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.List;

public class BlogList extends RefreshableActivity { 
    /**
     * These are menu item ids for the row context menu. onContextItemSelected switches on them, so
     * each value must stay distinct.
     */
    protected static final int CONTEXT_READ=1;
    protected static final int CONTEXT_UNREAD=2;
    protected static final int CONTEXT_KEEP=3;
    protected static final int CONTEXT_UNKEEP=4;
    protected static final int CONTEXT_READ_ALL=5;
    protected static final int CONTEXT_NEWER_UNREAD=6;
    protected static final int CONTEXT_OLDER_READ=7;
	private ListView blogItemList;
    private TextView noContent;
    /**
     * getColours fills these theme colours. They are static so the static adapter can read them,
     * and each new instance overwrites them.
     */
    private static int colourUnread,colourRead,colourUnreadAlt;
    private Feed feed;
    /**
     * The list lives in one static field, so the latest readArticlesFromDB call decides what every
     * adapter shows. Row positions are indexes into this list.
     */
    private static List<Article> articles;
    private static boolean landscapeMode=false;
    private static int newsColourTitleUnread, newsColourSummaryUnread, newsColourBGUnread;
    private static int newsColourTitleRead, newsColourSummaryRead, newsColourBGRead;
    private static int anrTitleReadColour,anrTitleUnreadColour;
                              
    @Override 
    public void onCreate(Bundle icicle) { 
        // Only the intent path sets this flag, so a recreated activity does not reopen the first
        // article.
        boolean autoLoadFirstArticle=false;
       	try {
            super.onCreate(icicle);
            Helper.localyticsOpen(getApplicationContext());
            
            Display d=((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // rotated by 90 or 270 degrees
            landscapeMode=(d.getOrientation()==Surface.ROTATION_90) || (d.getOrientation()==Surface.ROTATION_270);
            feed=new Feed();
            String url;
            // Saved state takes priority over the intent, so after recreation the values stored by
            // onSaveInstanceState are used. url2 and url3 are not saved and are read from the
            // intent on both paths.
            if(icicle!=null) {
            	feed.feedId=icicle.getInt("feed_id");
            	feed.title=icicle.getString("title");
            	url=icicle.getString("url");
            }else{
	            Bundle extras=getIntent().getExtras();
	            feed.feedId=extras.getInt("feed_id");
	            feed.title=extras.getString("title");
	            url=extras.getString("url");
	            autoLoadFirstArticle=extras.getBoolean("auto_load_first",false);
            }
            feed.url=Feed.getUrlForLoadInstance(url);
            feed.url2=Feed.getUrlForLoadInstance(getIntent().getStringExtra("url2"));
            feed.url3=Feed.getUrlForLoadInstance(getIntent().getStringExtra("url3"));
            setFeed(feed);
            // The theme must be set before getColours and setContentView, because both read the
            // theme's attributes.
            setAppTheme(feed.feedId);
            getColours();
            setContentView(R.layout.opt_articles_list); 
            // Articles are read before the adapter is attached, so getCount already sees the list.
            readArticlesFromDB();
            noContent=(TextView)findViewById(R.id.NoContent);
            blogItemList=(ListView)findViewById(R.id.twitterList);
            blogItemList.setAdapter(new EfficientAdapter(this,feed.feedId));
            blogItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
		            // The clicked position is used directly as the article index, matching the
		            // adapter's getItemId.
		            launchArticle(feed.feedId, position);
		            
				} });

            // The labels follow the article's current flags. keep 0 offers Keep, otherwise Unkeep;
            // unread 0 offers Mark Unread, otherwise Mark Read.
            blogItemList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){

				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					menu.setHeaderTitle(articles.get(info.position).title);
					if (articles.get(info.position).keep==0){
						menu.add(0,CONTEXT_KEEP,0,R.string.keep);
					}else{
						menu.add(0,CONTEXT_UNKEEP,0,R.string.unkeep);
					}
					if (articles.get(info.position).unread==0){
						menu.add(0,CONTEXT_UNREAD,0,R.string.mark_unread);
					}else{
						menu.add(0,CONTEXT_READ,0,R.string.mark_read);
					}
					menu.add(0,CONTEXT_READ_ALL,0,"Mark All Read");
					menu.add(0,CONTEXT_NEWER_UNREAD,0,"Mark Newer Unread");
					menu.add(0,CONTEXT_OLDER_READ,0,"Mark Older Read");
					
				}});
            
            ImageView refreshImage=(ImageView)findViewById(R.id.ImageRefresh);
            updateNoContent();
            setRequiredAttributes(refreshImage,(ImageView)findViewById(R.id.logoImage), blogItemList, findViewById(R.id.rootLayout));
    	}  catch (MalformedURLException e) {
    		Helper.logE(e.toString());

    	}
    	// This opens the first article straight away when the launcher asked for it and the list
    	// is not empty.
    	if (autoLoadFirstArticle && articles.size()>0){
    		launchArticle(feed.feedId, 0);
    	}
        
    } 
    
    /**
     * Fills the static colour fields from the ItemColours attributes of the current theme, so it
     * must run after setAppTheme. getView then picks among these colours by feed and read state.
     */
    private void getColours(){
    	// 0 is the fallback when an attribute is missing. The two backgrounds are read as resource
    	// ids because they go to setBackgroundResource. The TypedArray must be recycled after
    	// reading.
    	TypedArray ta=obtainStyledAttributes(R.styleable.ItemColours);
    	colourUnread=ta.getColor(R.styleable.ItemColours_ic05_unread, 0);
    	colourRead=ta.getColor(R.styleable.ItemColours_ic06_read, 0);
    	colourUnreadAlt=ta.getColor(R.styleable.ItemColours_ic04_unreadAlt, 0);
    	
    	newsColourTitleUnread=ta.getColor(R.styleable.ItemColours_ic07_newsTitleUnread, 0);
    	newsColourSummaryUnread=ta.getColor(R.styleable.ItemColours_ic08_newsSummaryUnread, 0);
    	newsColourBGUnread=ta.getResourceId(R.styleable.ItemColours_ic09_newsBackgroundUnread, 0);
    	newsColourTitleRead=ta.getColor(R.styleable.ItemColours_ic10_newsTitleRead, 0);
    	newsColourSummaryRead=ta.getColor(R.styleable.ItemColours_ic11_newsSummaryRead, 0);
    	newsColourBGRead=ta.getResourceId(R.styleable.ItemColours_ic12_newsBackgroundRead, 0);
    	anrTitleReadColour=ta.getColor(R.styleable.ItemColours_ic13_otherTitleRead, 0);
    	anrTitleUnreadColour=ta.getColor(R.styleable.ItemColours_ic14_otherTitleUnread, 0);
    	
    	ta.recycle();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // info.position is the row index and also the index into articles.
            int pos=info.position;
            switch (item.getItemId()) {
                    case CONTEXT_READ:
                            RSSDB.getInstance(getBaseContext()).markArticleRead(feed.feedId,articles.get(pos).articleId);
                            break;
                    case CONTEXT_UNREAD:
                            RSSDB.getInstance(getBaseContext()).markArticleUnread(feed.feedId,articles.get(pos).articleId);
                           
                            break;
                    case CONTEXT_KEEP:
                            RSSDB.getInstance(getBaseContext()).markArticleKeep(feed.feedId,articles.get(pos).articleId);
                            break;
                    case CONTEXT_UNKEEP:
                            RSSDB.getInstance(getBaseContext()).markArticleUnkeep(feed.feedId,articles.get(pos).articleId);
                            
                            break;
                    case CONTEXT_READ_ALL:
                            RSSDB.getInstance(getBaseContext()).markAllRead(feed.feedId);
                            break;
                    case CONTEXT_NEWER_UNREAD:
                    	// The loop covers indexes 0 through pos inclusive, which the menu calls
                    	// the newer articles. For example, pos 2 marks indexes 0, 1 and 2 unread.
                    	for(int i=0;i<=pos;i++)
                            RSSDB.getInstance(getBaseContext()).markArticleUnread(feed.feedId,articles.get(i).articleId);
                            break;
                    case CONTEXT_OLDER_READ:
                    	// The loop covers pos through the end of the list. For example, pos 2 in a
                    	// list of 5 marks indexes 2, 3 and 4 read.
                    	for(int i=pos;i<articles.size();i++)
                            RSSDB.getInstance(getBaseContext()).markArticleRead(feed.feedId,articles.get(i).articleId);
                            break;
                    default:
                            return super.onContextItemSelected(item);
            }
            // Every handled action rereads the database, so row colours and menu labels show the
            // new flags.
            reloadArticles();
            return true;
    }
    
    /**
     * Builds rows from the static articles list, choosing the layout by the feed id fixed at
     * construction.
     */
    private static class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context context;
        private int feedId;
    
        public EfficientAdapter(Context context,int id) {
            this.feedId=id;
        	this.context=context;
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }
    
        /**
         * The number of items in the list is the number of loaded articles.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
        	return articles==null?0:articles.size();
        }
    
        /**
         * The position itself is returned as the item.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return position;
        }
    
        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public int getViewTypeCount() {
        	Helper.logD("viewTypeCount "+super.getViewTypeCount());
        	// FEED_BLOG and FEED_ARSEBLOG_NEWS use two layouts: a big first row and normal rows.
        	// Every row still reports type 1, so a recycled view of either layout can arrive, and
        	// getView checks the holder's viewtype itself.
        	return (feedId==AppInfo.FEED_ARSEBLOG_NEWS||feedId==AppInfo.FEED_BLOG)?2:super.getViewTypeCount();
        	
        }
        
        @Override
        public int getItemViewType(int position) {
        	return (feedId==AppInfo.FEED_ARSEBLOG_NEWS||feedId==AppInfo.FEED_BLOG)?1:super.getItemViewType(position);
        	
        }
    
    
        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder=null;
            // A recycled view is kept only if its layout fits the position. viewtype 0 is the big
            // first-row layout and fits only position 0; viewtype 1 fits only the other positions.
            // Example: a news_row_big view offered for position 5 is dropped, and news_row is
            // inflated instead. A view with no holder is dropped too.
            if (convertView!=null){
            	holder = (ViewHolder) convertView.getTag();
            	if (holder!=null){
            		if (holder.viewtype==0)
            			{if (position!=0) convertView=null;}
	            	else
	            		{if (position==0) convertView=null;}
            	}else
            		convertView=null;
            }
            if (convertView == null){
            	
                holder = new ViewHolder();
                switch(feedId){
                case AppInfo.FEED_BLOG:
                case AppInfo.FEED_ARSEBLOG_NEWS:
	                if (position==0){
	                    convertView = mInflater.inflate(R.layout.news_row_big, null);
	                    holder.viewtype=0;
	                }else{
	                    convertView = mInflater.inflate(R.layout.news_row, null);
	                    holder.viewtype=1;
	                }
	                break;
                case AppInfo.FEED_ARSECAST:
                case AppInfo.FEED_COLUMNISTS:
                    convertView = mInflater.inflate(R.layout.opt_blog_row, null);
                    break;
                case AppInfo.FEED_TUMBLR:
                    convertView = mInflater.inflate(R.layout.tumblr_row, null);
                    break;

                 default:
                    convertView = mInflater.inflate(R.layout.anr_row, null);
                    break;
                }
                // Each layout holds only some of these child views, so the lookups may return
                // null. Code below checks the optional ones before use.
                holder.blogSummary = (TextView) convertView.findViewById(R.id.BlogSummary);
                holder.image = (ImageView) convertView.findViewById(R.id.BlogImage);
                holder.blogTitle = (TextView) convertView.findViewById(R.id.BlogTitle);
                holder.blogCategory = (TextView) convertView.findViewById(R.id.BlogCategory);
                holder.keep = (ImageView) convertView.findViewById(R.id.BlogKeep);
                holder.blogBG = (ImageView) convertView.findViewById(R.id.Background);
                holder.blogContent = (WebView) convertView.findViewById(R.id.BlogContent);
                if (holder.blogTitle!=null && holder.blogTitle.getBackground()!=null)
                	holder.blogTitle.getBackground().setDither(true);
                holder.blogDateContainer = (LinearLayout) convertView.findViewById(R.id.BlogDateContainer);
                holder.blogDate = (TextView) convertView.findViewById(R.id.BlogDate);
                holder.blogMonth = (TextView) convertView.findViewById(R.id.BlogMonth);
                // FEED_BLOG rows hide the category and show the date block. Other feeds make the
                // date block INVISIBLE, so it keeps its space.
                if (feedId==AppInfo.FEED_BLOG && holder.blogCategory!=null)
                	holder.blogCategory.setVisibility(View.GONE);
                if (holder.blogDateContainer!=null)
                	holder.blogDateContainer.setVisibility((feedId==AppInfo.FEED_BLOG)?View.VISIBLE:View.INVISIBLE);
                // Fonts are set once, when the row is built, because recycled rows keep them.
                holder.setFonts(context);
            } 
            
            	// From here on the code runs for both new and recycled rows, so each flag must set
            	// its view state in both of its branches.
            	if (holder.keep!=null){
            		if (articles.get(position).keep==0)
            			holder.keep.setVisibility(View.INVISIBLE);
            		else
            			holder.keep.setVisibility(View.VISIBLE);
            	}
            switch(feedId){
            case AppInfo.FEED_BLOG:
            case AppInfo.FEED_ARSEBLOG_NEWS:
	            if (holder.blogCategory!=null){
	            	holder.blogCategory.setText(articles.get(position).category);
	            }
	            // unread 0 means read. News rows take the title colour, the title background (a
	            // resource id) and the summary colour from the theme.
	            if (articles.get(position).unread==0){
	            	holder.blogTitle.setTextColor(newsColourTitleRead);
	            	holder.blogTitle.setBackgroundResource(newsColourBGRead);
	                if (holder.blogSummary!=null)
	                	holder.blogSummary.setTextColor(newsColourSummaryRead);
	            	
	            }else{
	            	holder.blogTitle.setTextColor(newsColourTitleUnread);
	            	holder.blogTitle.setBackgroundResource(newsColourBGUnread);
	                if (holder.blogSummary!=null)
	                	holder.blogSummary.setTextColor(newsColourSummaryUnread);
	            }
	            // Only row 0 shows the full primary image; other rows use the article's thumbnail.
	            // When thumbExists is false, a bundled placeholder is shown instead.
	            if (articles.get(position).thumbExists){
	            	if (position==0)
	            		holder.image.setImageURI(Uri.parse(ImageProvider.getImageURI(articles.get(position).primaryImage)));
	            	else
	            		holder.image.setImageURI(Uri.parse(ImageProvider.getThumbURI(articles.get(position).articleId)));
	            }else{
	            	holder.image.setImageResource(R.drawable.missing_thumb);
	            }
	            break;

            case AppInfo.FEED_ARSECAST:
            case AppInfo.FEED_COLUMNISTS:
	            if (articles.get(position).unread==0){
	            	// These layouts must contain the Background view, because blogBG is used
	            	// without a null check. Read rows get blog_old and unread rows get blog_new.
	            	holder.blogBG.setBackgroundResource(R.drawable.blog_old);
	                holder.blogTitle.setTextColor(colourRead);
	                if (holder.blogSummary!=null)
	                	holder.blogSummary.setTextColor(colourRead);
	            	
	            }else{
	            	holder.blogBG.setBackgroundResource(R.drawable.blog_new);
	                holder.blogTitle.setTextColor(colourUnread);
	                if (holder.blogSummary!=null)
	                	holder.blogSummary.setTextColor(colourUnread);
	            }
				break;
            default:
                // Other feeds only change the title colour by read state.
                if (articles.get(position).unread==0){
                    holder.blogTitle.setTextColor(anrTitleReadColour);
                }else{
                    holder.blogTitle.setTextColor(anrTitleUnreadColour);
                }
                break;
              
            }
            // There is no null check on blogTitle, so every layout chosen above must contain a
            // BlogTitle view.
            holder.blogTitle.setText(articles.get(position).title);
            if (holder.blogSummary!=null)
            	holder.blogSummary.setText(articles.get(position).textOnly);
            if (holder.blogContent!=null){
            	// Img tags are rewritten to carry a 100% width, and relative links resolve against
            	// the article's url.
            	holder.blogContent.loadDataWithBaseURL(articles.get(position).url.toString(), articles.get(position).article.replace("<img ", "<img width=\"100%\""), "text/html", "UTF-8", null);
            }
            // Layouts with a BlogMonth view get the day and month as separate texts. Layouts with
            // only BlogDate get the single niceDate text.
            if (holder.blogMonth!=null){
            	holder.blogDate.setText(articles.get(position).niceDateD);
            	holder.blogMonth.setText(articles.get(position).niceDateMMM);
            }else if (holder.blogDate!=null){
            	holder.blogDate.setText(articles.get(position).niceDate);
            }
            return convertView;
        }
    
        /**
         * Caches one row's child views. A field stays null when the row's layout lacks that view,
         * and viewtype tells getView which news layout the row holds.
         */
        static class ViewHolder {
            TextView blogTitle;
            TextView blogDate;
            TextView blogMonth;
            TextView blogCategory;
            LinearLayout blogDateContainer;
            ImageView image;
            ImageView keep;
            ImageView blogBG;
            WebView blogContent;
            TextView blogSummary;
            int viewtype;
            public void setFonts(Context ctx){
            	if (blogSummary!=null)
            		blogSummary.setTypeface(Helper.getTypefaceLight(ctx));
            	if (blogTitle!=null)
            		blogTitle.setTypeface(Helper.getTypefaceCondensedBold(ctx));
            	if (blogDate!=null)
            		blogDate.setTypeface(Helper.getTypefaceCondensedBold(ctx));
            	if (blogMonth!=null)
            		blogMonth.setTypeface(Helper.getTypefaceCondensedBold(ctx));
            	if (blogCategory!=null)
            		blogCategory.setTypeface(Helper.getTypefaceRegulat(ctx));
            }
        }
    }

    /**
     * Once the base class reports that a refresh has finished, the list is rebuilt from the
     * database.
     */
    @Override public void refreshComplete() {
    	reloadArticles();
    	
    }
    
    /**
     * Stage MSG_PROGRESS_RSS_DOWNLOADED reloads the list before the refresh completes. All other
     * stages are ignored.
     */
    @Override void onStage(int stage) {
		switch(stage){
		case UpdateService.MSG_PROGRESS_RSS_DOWNLOADED:
			reloadArticles();
			break;
		}
	}
     /**
      * Replaces the static list with this feed's articles. updateNoContent and getView call
      * methods on the result without a null check, so they need a non-null list.
      */
     private void readArticlesFromDB(){
         articles = RSSDB.getInstance(getBaseContext()).getArticles(this,feed.feedId,true,"");
    	 if (articles==null) {
    	 }
    }
    /**
     * The list is reread before the notice and the redraw so that both see the new data.
     * invalidateViews redraws the visible rows with the existing adapter.
     */
    private void reloadArticles(){
    	readArticlesFromDB();
		updateNoContent();
		blogItemList.invalidateViews();
    }
    private void updateNoContent(){
		if (articles.size()==0){
			noContent.setText("No Content Loaded\nPress Refresh\nThis may take some time to cache all the images the first time so be patient");
			noContent.setVisibility(View.VISIBLE);
		}else{
			noContent.setVisibility(View.INVISIBLE);
			
		}
}
    /*
     * Refuses to refresh when images are to be cached to an SD card that is not mounted
     */
    
    @Override boolean refreshStarting() {
    	boolean run=false;
        if (Helper.getExtFileLocation(false)==null && ArseblogAppPreferences.cacheToSD)
        	Toast.makeText(getBaseContext(), "Cannot refresh as the SD card is not mounted and cache images to SD is set", Toast.LENGTH_LONG).show();
        else
        	run=true;
		return run;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
          // These keys must match the ones read in onCreate. The url goes through
          // getUrlForSaveInstance here and back through getUrlForLoadInstance on restore.
          outState.putInt("feed_id", feed.feedId);
          outState.putString("title", feed.title);
          outState.putString("url",Feed.getUrlForSaveInstance(feed.url));
    }
    private void launchArticle(int feedId,int position){
    	// Records a tagged event through Helper with the feed title, publication date and article
    	// title before ArticleView starts.
    	Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_VIEW_ARTICLE, "article", AppInfo.title[feedId]+": "+articles.get(position).pubDate+" - "+articles.get(position).title);
        Intent i=new Intent(BlogList.this, ArticleView.class); 
        // ArticleView receives only the feed id and a position, so it relies on the same article
        // order. Request code 0 is not checked in onActivityResult.
        i.putExtra("feedid", feedId);
        i.putExtra("position", position);
        startActivityForResult(i,0);
    }
	/**
	 * Returns the text between the first occurrence of tag and the next terminatingTag after it,
	 * or an empty string when tag is absent. Example: tag "[", terminatingTag "]" and page
	 * "a[xy]b" give tagstart 2 and end 4, which returns "xy".
	 */
	public String getTagContents(String tag, String terminatingTag, String page) {
		int tagstart=page.indexOf(tag);
		if (tagstart>=0){
			tagstart+=tag.length();
			int end=page.indexOf(terminatingTag,tagstart);
			return page.substring(tagstart, end);
		}
		return "";
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// BACK_TO_HOME closes this list as well, for example when Blogroll returns after a logo
		// press in 'H' mode. BACK_TO_REFRESH_BLOG reloads and then starts an update. Any other
		// result reloads so that flags changed elsewhere show.
		switch (resultCode){
		case AppInfo.BACK_TO_HOME:
			finish();
			break;
		case AppInfo.BACK_TO_REFRESH_BLOG:
			reloadArticles();
			performUpdating();
			break;
		default:
			reloadArticles();
			break;
		}
		
	}
	@Override
	protected void onDestroy() {
		// Uploads the Helper session that onCreate opened.
		Helper.localyticsUpload(getApplicationContext());
		super.onDestroy();
	}
	@Override
	protected void onPause(){
		// Closes the Helper session that onCreate opened; this runs on every pause.
		Helper.localyticsClose(getApplicationContext());
		super.onPause();
	}
   
}
