/*
 * Shows one feed's articles as swipeable pages, each a WebView filled with HTML built around the
 * stored article body. onCreate takes the feed id and page from saved state or the launching
 * intent, loads that feed's articles into a static list and attaches ArticlePagerAdapter, which
 * inflates each page, sets its WebView client and renders it through redraw. The field position
 * tracks the current page and is shared by the page listener, redraw's read marking,
 * launchComments and the menu actions, while setPrimaryItem tracks visibleWebView for the toolbar
 * buttons. Result codes from child screens are passed back so a chain of screens can close
 * together.
 */
package com.caldalia.arseblog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class ArticleView extends BaseActivity
{
   private ViewPager vp;
   AdView adBottom; private LinearLayout adBottomContainer;
   /**
    * Set by checkAdVisibility: true only while the display is taller than it is wide.
    */
   private boolean showAds=true;
   Animation fadeInAnimation, fadeOutAnimation;
   /**
    * Filled in onCreate before the adapter is attached; list indexes are the pager positions used
    * everywhere else in this class.
    */
   private static List<Article> articles;
   /**
    * Points at the WebView of the page the pager treats as primary; null until setPrimaryItem
    * first runs.
    */
   private WebView visibleWebView=null;
   View pageIndicatorLayout;
   private String switcherScript=null;
   
   /**
    * position is the index of the current page; it and feedId are saved in onSaveInstanceState.
    */
   private int position, feedId;
   /**
    * Starts from the normalTheme preference and flips with the day/night button; each page
    * rendered later uses the current value.
    */
   private boolean showingInLightMode;
   
   @Override
   protected void onRestart()
   {
      super.onRestart(); 
      // anything the user change in prefs has to be remade - the same way we redraw on a scroll
      ArseblogAppPreferences.loadPreferences(getBaseContext());
      Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);
   }

   /**
    * Request code for the comment list started by launchComments.
    */
   private static final int ACTIVITY_VIEW = 3;
   
   protected static final float LARGE_MOVE = 120;
   protected static final float SMALL_MOVE = 50;

   /**
    * Compares display height with width: an 800-high, 480-wide screen shows the banner, while the
    * same screen turned to 480 by 800 hides it with GONE so it takes no space.
    */
   private void checkAdVisibility()
   {
      if (adBottomContainer != null)
      {
         Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         showAds = display.getHeight()>display.getWidth();
         if (showAds)
         {
            adBottomContainer.setVisibility(View.VISIBLE);
         }
         else
         {
            adBottomContainer.setVisibility(View.GONE);
         }
      }
   }
   
   @Override
   public void onCreate(Bundle icicle)
   {
       super.onCreate(icicle);       
       ArseblogAppPreferences.loadPreferences(getBaseContext());
       showingInLightMode = ArseblogAppPreferences.normalTheme;
       
       // Saved state wins over the intent, so a recreated activity returns to the page the user
       // had reached, not the one it was launched on.
       if (icicle != null)
       {
          feedId = icicle.getInt("feedid");
          position = icicle.getInt("position");
          Helper.logD("from icicle and position = "+position+" in feed "+feedId);
       }
       else
       {
          final Bundle extras = getIntent().getExtras();
          feedId = extras.getInt("feedid");
          position = extras.getInt("position");
          Helper.logD("from extras and position = "+position+" in feed "+feedId);
       }
       // The theme is applied before setContentView, because Android only applies a theme to views
       // inflated after it is set.
       setAppTheme(feedId);
       setContentView(R.layout.articleview);
       Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);
       // setAdapter reads the page count at once, so the articles are loaded first.
       articles = RSSDB.getInstance(getBaseContext()).getArticles(this, feedId, false, "");
       ArticlePagerAdapter pageAdapt = new ArticlePagerAdapter(this);
       vp = (ViewPager) findViewById(R.id.vpViewPager);
       vp.setAdapter(pageAdapt);
       // Keeps up to two pages on each side of the current one alive, so neighbours are built and
       // rendered before the user swipes to them.
       vp.setOffscreenPageLimit(2);
       
       pageIndicatorLayout = findViewById(R.id.pageIndicatorLayout);
       CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById(R.id.pageIndicator);
       pageIndicator.setViewPager(vp);
       pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
          {
         
             public void onPageSelected(int position)
             {
                ArticleView.this.position = position;
                // Neighbours rendered early are not marked by redraw, so an article is marked read
                // here when the user lands on it.
                RSSDB.getInstance(getBaseContext()).markArticleRead(feedId, articles.get(position).articleId);
             }
         
             public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
             {
             }
         
             public void onPageScrollStateChanged(int state)
             {
                switch (state)
                {
                   case ViewPager.SCROLL_STATE_IDLE:
                      break;
                }
         
             }
         });

       adBottomContainer = (LinearLayout) findViewById(R.id.adViewBottom);
       // The banner is added to its container at once; checkAdVisibility then shows or hides the
       // container by orientation.
       adBottom = new AdView(this, AdSize.BANNER, Helper.getAdId());
       adBottomContainer.addView(adBottom);
       checkAdVisibility();
       
       // An empty feed closes the screen with a message, and the rest of the setup is skipped.
       if (articles.size()==0)
       {
          Toast.makeText(this, "Articles Currently Unavailable, Refresh And Try Again", Toast.LENGTH_SHORT).show();
          finish();
       }
       else
       {
          ImageView iconComments = (ImageView) findViewById(R.id.ImageComments);
          iconComments.setOnClickListener(new View.OnClickListener() {        
             public void onClick(View v) {
                launchComments();
             }
          });
    
          ImageView iconDayNight = (ImageView) findViewById(R.id.ImageDayNight);
          iconDayNight.setOnClickListener(new View.OnClickListener() {        
             public void onClick(View v) {
                toggleDayNight(visibleWebView);
             }
          });
          ImageView iconTextResize = (ImageView) findViewById(R.id.ImageTextResize);
          iconTextResize.setOnClickListener(new View.OnClickListener() {        
             public void onClick(View v) {
                setWebViewFontSize(visibleWebView, true);
             }
          });

          
          ImageView logo = (ImageView) findViewById(R.id.logoImage);
          ImageView seperator = (ImageView) findViewById(R.id.separator01);
          
          logo.setOnClickListener(new View.OnClickListener() {        
             public void onClick(View v) {
                pressedLogo();
             }
          });
          
          LinearLayout header = (LinearLayout) findViewById(R.id.HeaderFrame);
          
          // The podcast feed lets the volume keys drive the music stream; the listed feeds hide
          // the comments icon and its separator with INVISIBLE, which keeps their layout space.
          switch (feedId)
          {
             case AppInfo.FEED_ARSECAST:
                this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                break;
             case AppInfo.FEED_GUNNERBLOG:
             case AppInfo.FEED_GOONERHOLIC:
             case AppInfo.FEED_EASTLOWER:
             case AppInfo.FEED_GOODPLAYA:
             case AppInfo.FEED_LADYARSE:
                // feeds without comments
                iconComments.setVisibility(View.INVISIBLE);
                seperator.setVisibility(View.INVISIBLE);
                break;
             default:
                break;
          }
          // The listener is attached first, so moving to a non-zero page lets onPageSelected
          // record and mark it; for page 0 the pager does not move and redraw's own check marks
          // it.
          vp.setCurrentItem(position);
          
          fadeInAnimation = AnimationUtils.loadAnimation(this, R.animator.fade_in);
          fadeOutAnimation = AnimationUtils.loadAnimation(this, R.animator.fade_out);
          RateMe.show(this);
       }
    }
   
   private void setupWebview(final PageHolder ph)
   {
      // Each page gets its own client holding its PageHolder, so onPageFinished reveals the right
      // page's views.
      ph.wvView.setWebViewClient(new BlogWebViewClient(ph));
   }

   private class BlogWebViewClient extends WebViewClient
   {
       PageHolder ph;
       
      public BlogWebViewClient(PageHolder ph)
      {
         this.ph = ph;
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) 
      {
         // Every link leaves the WebView: "arsecast:" links become file: URIs played as audio/mp3
         // by another app, and any other URL is handed to ACTION_VIEW.
         if ( url.startsWith("arsecast:") ) 
            {            
               Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
               Uri data = Uri.parse( url.replace("arsecast:", "file:") );
               intent.setDataAndType(data, "audio/mp3");
               try
               {
                  startActivity(intent);
               }
               catch (ActivityNotFoundException e)
               {
                  // With no app able to handle the link, the error is only logged and the tap does
                  // nothing.
                  e.printStackTrace();
               }            
            }
         else
         {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try
            {
               startActivity(i);
            }
            catch (ActivityNotFoundException e)
            {
               e.printStackTrace();
            }
         }
         // Returning true stops the WebView from navigating itself after the intent is sent.
         return true;
      }
      
      public void onPageFinished(WebView view, String url) 
      {
         // The progress bar and "loading article" text cover the page until loading ends; then the
         // WebView is shown.
         ph.pbProgress.setVisibility(View.GONE);
         ph.tvInfoText.setVisibility(View.GONE);
         ph.wvView.setVisibility(View.VISIBLE);
         
         super.onPageFinished(view, url);
      }
   }

   private void toggleDayNight(WebView webView)
   {
      showingInLightMode = !showingInLightMode;
      // Calls setActiveStyleSheet inside the visible page to switch to the stylesheet titled light
      // or dark; neighbour pages already rendered keep their sheet until they are rendered again.
      webView.loadUrl("javascript:setActiveStyleSheet('"+ (showingInLightMode?"light":"dark") +"');");
   }

   
   private void pressedLogo()
   {
      // The three checks are independent: H closes with BACK_TO_HOME as the result, B just closes,
      // and T scrolls the visible page to the top through post on the view's thread.
      if ( ArseblogAppPreferences.touchLogoModeIs('H') )
      {
         onBackPressedWithResult(AppInfo.BACK_TO_HOME);
      }
      
      if ( ArseblogAppPreferences.touchLogoModeIs('B') )
      {
         onBackPressed();
      }

      if ( ArseblogAppPreferences.touchLogoModeIs('T') )
      {
         visibleWebView.post(new Runnable() 
         {
            @Override
            public void run()
            {
               visibleWebView.scrollTo(0, 0);
            }
         });
      }
   }
   
   private void redraw(PageHolder ph, int position)
   {
      Article article = articles.get(position);
      
      ph.tvInfoText.setText("loading article");

      // mark this as read when it is the page shown; a neighbour is marked once paged to
      if (position == ArticleView.this.position)
         RSSDB.getInstance(getBaseContext()).markArticleRead(feedId, article.articleId); 

      if (switcherScript == null) switcherScript = Helper.readAsset(this, "cssSwitcher.js");
      
      // The title is HTML-escaped so characters such as angle brackets show as text; a null title
      // shows as the word null.
      String titleHtml = htmlText(article.title);
      // The dark and light sheets carry titles so the switcher script can find them, and the one
      // not matching showingInLightMode starts disabled; onLoad applies the em size from
      // getFontSizeAsEm.
      String htmlTop = 
         "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">" +
         "<html xmlns=\"http://www.w3.org/1999/xhtml\" dir=\"ltr\" lang=\"en-US\">" +
         "<head profile=\"http://gmpg.org/xfn/11\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" +
         "<title>"+titleHtml+"</title>" +
         "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style.css\" title=\"\">" +
         "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/fonts.css\" title=\"\">" +
         "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style_dark.css\" title=\"dark\" "+(showingInLightMode?"disabled":"")+">" +
         "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/style_light.css\" title=\"light\" "+(showingInLightMode?"":"disabled")+">" +
         "<script type=\"text/javascript\" charset=\"utf-8\" src=\"file:///android_asset/utility.js\"></script>" +
         "<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=yes' />" +
         "</head>"+
         "<body onLoad=\"setFontSize('"+getFontSizeAsEm()+"');\">" +
         "<h2 class=\"arttitle\" id=\"title\">"+titleHtml+"</h2><div class=\"pubdate\">"+htmlText(Article.niceDate(getBaseContext(), article.pubDate))+
         "</div>" +
         "<div class=\"content\">";
            
      // The author line is added only for FEED_ARSEBLOG_NEWS, with the name HTML-escaped.
      String htmlbot = 
         "</div>"+
         (feedId == AppInfo.FEED_ARSEBLOG_NEWS ? "<div class=\"author\">Author: "+htmlText(article.author)+"</div><br />" : "") +
         "</body></html>";
      
      // Renaming width and height attributes stops fixed image sizes from applying, and the added
      // max-width of 100% then shrinks wide images to the page width; justified text styling is
      // dropped.
      String fudgedArticle = article.article.replaceAll(" width=", " xxxwidth=");
      fudgedArticle = fudgedArticle.replaceAll(" height=", " xxxheight=");
      fudgedArticle = fudgedArticle.replaceAll("<img ", "<img style=\"max-width: 100%\" ");
      fudgedArticle = fudgedArticle.replaceAll("style=\"text-align: justify;\"", "");
   
      if (ArseblogAppPreferences.swearWordFilter)
      {
         // Each word is matched case-insensitively as a regular expression and replaced with that
         // many leading characters of AppInfo.stars, so a four-letter word becomes its first four
         // characters; stars must be at least as long as the longest word.
         for (int i=0; i<AppInfo.swearWords.length;i++) fudgedArticle = fudgedArticle.replaceAll("(?i)"+AppInfo.swearWords[i], AppInfo.stars.substring(0, AppInfo.swearWords[i].length()));
      }
      
      ph.wvView.getSettings().setJavaScriptEnabled(true);
      ph.wvView.getSettings().setAllowFileAccess(true);
      ph.wvView.getSettings().setBuiltInZoomControls(true);
      // The http base URL lets relative links and images in the article body resolve against the
      // site, and the empty last argument sets the history URL.
      ph.wvView.loadDataWithBaseURL(
            "http://www.fanblog.example",
            htmlTop + fudgedArticle + htmlbot, //data
            "text/html", //mimetype
            "utf-8", // encoding
            "");
      
      Helper.loadAds(adBottom);
   }

   private static String htmlText(String text)
   {
      // String.valueOf turns null into "null", so htmlEncode never receives null.
      return TextUtils.htmlEncode(String.valueOf(text));
   }

   @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Orientation may change without a restart here, so the banner's visibility is checked
        // again.
        checkAdVisibility();
    }
    
    
   @Override
   protected void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // Same keys that onCreate reads back from the saved Bundle.
      outState.putInt("feedid", feedId);
      outState.putInt("position", position);
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // On API level DONUT or older the platform does not call onBackPressed for the back key, so
      // the first key press calls it here.
      if ( (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
      {
         onBackPressed();
      }
      return super.onKeyDown(keyCode, event);
   }   

   /*** sets the result and backs out */
   public void onBackPressedWithResult(int resultCode)
   {
      // The result is set before closing so the calling screen receives it in its own
      // onActivityResult.
      setResult(resultCode);
      onBackPressed();
   }   

   /*** overrides the hardware back button */
   @Override
   public void onBackPressed()
   {
      finish();
   }
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      // Home and refresh results from a child screen are passed on to this screen's caller, so
      // every screen in the chain closes in turn.
      if (resultCode == AppInfo.BACK_TO_HOME || resultCode == AppInfo.BACK_TO_REFRESH_BLOG)
      {
         onBackPressedWithResult(resultCode); // keep backing out
      }
   }
   
   void launchComments()
   {
      Intent i = new Intent(this, CommentList.class);
      // The comment feed id is articleId plus COMMENT_FEED_OFFSET, so article 42 is opened under
      // id 42 plus the offset; commentingOnMostRecentBlog is true only for the first page.
      i.putExtra("feed_id", articles.get(position).articleId + AppInfo.COMMENT_FEED_OFFSET);
      i.putExtra("title", "Comments Feed");
      i.putExtra("url", articles.get(position).commentURL);
      i.putExtra("commentingOnMostRecentBlog", (position==0)); 
      startActivityForResult(i, ACTIVITY_VIEW);
      
      Helper.localyticsTag(getApplicationContext(), Helper.LOCALYTICS_COMMENTS);
   }

   @Override
    public boolean onCreateOptionsMenu(Menu menu)
   {
      // The items get no ids, so onOptionsItemSelected matches them by their title strings.
      menu.add(getString(R.string.ic_menu_start_conversation)).setIcon(R.drawable.ic_menu_start_conversation);
      menu.add(getString(R.string.shareblog)).setIcon(android.R.drawable.ic_menu_share);
      menu.add(getString(R.string.view_on_web)).setIcon(android.R.drawable.ic_menu_view);
      return super.onCreateOptionsMenu(menu);
   }
   
   private void launchURL(String url)
   {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      startActivity(browserIntent);
   }
   
   @Override
    public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getTitle().equals(getString(R.string.ic_menu_start_conversation)))
      {
         launchComments();
      }
      if (item.getTitle().equals(getString(R.string.view_on_web)))
      {
         launchURL(articles.get(position).url.toString());
      }
      if (item.getTitle().equals(getString(R.string.shareblog)))
      {
         final Intent theIntent = new Intent(Intent.ACTION_SEND);
         theIntent.setType("text/plain");
         // The shared subject and text come from the current page's article: its title, then its
         // URL, text-only body and a closing promotional line.
         theIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,"Arseblog: "+articles.get(position).title);
         theIntent.putExtra(android.content.Intent.EXTRA_TEXT, articles.get(position).url.toString()+"\n\n"+articles.get(position).textOnly+"\n\nTry the official arseblog app for android http://bit.ly/jwxmOl");
         startActivity(Intent.createChooser(theIntent, "Share Arseblog App"));
      }

      return super.onOptionsItemSelected(item);
    }

   
   /**
    * With incrementSize true the preference first moves one size step; either way the resulting em
    * size is pushed into the page through its setFontSize script.
    */
   private void setWebViewFontSize(WebView wv, boolean incrementSize)
   {
      if (incrementSize)
      {
         toggleConfigFontSize();
      }
      
      wv.loadUrl("javascript:setFontSize('"+ getFontSizeAsEm() +"');");
   }
   
   private void toggleConfigFontSize()
   {
      // just loop through as each is tapped
      String newSize = "M";
      // Each tap moves one step along S, M, L, XL, 2XL and back to S; a stored value outside that
      // set becomes M.
      if (ArseblogAppPreferences.fontSize.equals("S")) newSize="M"; else
      if (ArseblogAppPreferences.fontSize.equals("M")) newSize="L"; else
      if (ArseblogAppPreferences.fontSize.equals("L")) newSize="XL"; else
      if (ArseblogAppPreferences.fontSize.equals("XL")) newSize="2XL";else
      if (ArseblogAppPreferences.fontSize.equals("2XL")) newSize="S";
      ArseblogAppPreferences.setFontSize(this, newSize);
   }

   private String getFontSizeAsEm()
   {
      // Maps the size code to an em factor, so "L" gives "1.1" and "2XL" gives "2.0"; any other
      // value gives "1".
      return (ArseblogAppPreferences.fontSize.equals("S") ? "0.6" : 
         (ArseblogAppPreferences.fontSize.equals("M") ? "0.85" : 
            (ArseblogAppPreferences.fontSize.equals("L") ?  "1.1" : 
               (ArseblogAppPreferences.fontSize.equals("XL") ?  "1.4" : 
                  (ArseblogAppPreferences.fontSize.equals("2XL") ?  "2.0" :
                    "1")))));
   }
   
   /**
    * Holds the views of one page; the holder itself is the key object the pager stores and matches
    * to its view in isViewFromObject.
    */
   private class PageHolder
   {
     public View viewRoot;
     public WebView wvView;
     public ProgressBar pbProgress;
     public TextView tvInfoText;

     public PageHolder(View viewRoot)
     {
       this.viewRoot = viewRoot;
       wvView = (WebView)viewRoot.findViewById(R.id.wvView);
       pbProgress = (ProgressBar)viewRoot.findViewById(R.id.pbProgress);
       tvInfoText = (TextView)viewRoot.findViewById(R.id.tvInfoText);
     }
   }
   
   private class ArticlePagerAdapter extends PagerAdapter
   {
       private LayoutInflater mInflater;
   
       public ArticlePagerAdapter(Context context)
       {
           mInflater = LayoutInflater.from(context);
       }
       
       public int getCount()
       {
           return articles.size();
       }
   
       public Object instantiateItem(View container, int position)
       {
           // Each call inflates a fresh page, sets its client and renders it at once, so every
           // page the pager creates runs redraw and its read check.
           View convertView = mInflater.inflate(R.layout.articleview_page, null);
           PageHolder p = new PageHolder(convertView);
           setupWebview(p);
           redraw(p, position);
           ((ViewPager) container).addView(p.viewRoot, 0);
   
           // The holder, not the view, is returned as the page key; destroyItem and setPrimaryItem
           // cast it back.
           return p;
       }
   
       public void destroyItem(View container, int position, Object object)
       {
           ((ViewPager) container).removeView(((PageHolder) object).viewRoot);
       }
   
       public boolean isViewFromObject(View view, Object object) 
       {
           return view == ((PageHolder) object).viewRoot;
       }
   
       public void finishUpdate(View container) {}
   
       public void restoreState(Parcelable state, ClassLoader loader) {}
   
       public Parcelable saveState() 
       {
           // No adapter state is kept; the current page survives recreation through
           // onSaveInstanceState instead.
           return null;
       }

      @Override
      public void setPrimaryItem(View container, int position, Object object)
      {
         // track the visible page and apply the current font size to it
         visibleWebView = ((PageHolder)object).wvView;
         // Passing false reapplies the stored size without changing the preference, so a page
         // swiped to picks up a size chosen on another page.
         if (visibleWebView!=null)
         {
            setWebViewFontSize(visibleWebView, false);
         }
      }
   }
   
}
