/*
 * Applies the app's per-feed theme to activities. onCreate sets the FEED_BLOG theme only when
 * ArseblogAppPreferences reports it is loaded. Subclasses such as BlogList call setAppTheme again
 * with their own feed id after super.onCreate and before setContentView. The static overload lets
 * any Activity share the same choice, which depends on the normalTheme and swearWordFilter flags
 * held in ArseblogAppPreferences.
 */
package com.caldalia.arseblog;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When preferences are not loaded yet, no theme is set here; Blogroll, for one, loads them
        // after super.onCreate and then calls setAppTheme itself.
        if (ArseblogAppPreferences.isLoaded()){
            setAppTheme(AppInfo.FEED_BLOG);
        }
    }
    /**
     * This is a shortcut to the static overload for the current activity. setTheme only affects
     * views inflated afterwards, so callers must run it before setContentView.
     */
    public void setAppTheme(int feedId){
        setAppTheme(this, feedId);
    }
    /**
     * normalTheme picks the Light or the Dark style family, and feedId picks the style within it.
     * Unlisted ids, including FEED_BLOG, fall to the generic style. Its Clean variant is used when
     * swearWordFilter is on.
     */
    public static void setAppTheme(Activity activity, int feedId){
        if (ArseblogAppPreferences.normalTheme) {
            switch(feedId){
            case AppInfo.FEED_ANR:
                activity.setTheme(R.style.Theme_ArseblogLight_ANR);
                break;
            case AppInfo.FEED_GUNNERBLOG:
                activity.setTheme(R.style.Theme_ArseblogLight_Gunnerblog);
                break;
            case AppInfo.FEED_GOONERHOLIC:
                activity.setTheme(R.style.Theme_ArseblogLight_Goonerholic);
                break;
            case AppInfo.FEED_EASTLOWER:
                activity.setTheme(R.style.Theme_ArseblogLight_EastLower);
                break;
            case AppInfo.FEED_GOODPLAYA:
                activity.setTheme(R.style.Theme_ArseblogDark_Goodplaya);
                break;
            case AppInfo.FEED_ARSEBLOG_NEWS:
                activity.setTheme(R.style.Theme_ArseblogLight_ArseblogNews);
                break;
            case AppInfo.FEED_LADYARSE:
                activity.setTheme(R.style.Theme_ArseblogLight_LadyArse);
                break;
            // Example: FEED_BLOG with normalTheme true and swearWordFilter on reaches this branch
            // and gives Theme_ArseblogLight_Clean.
            default:
                if (ArseblogAppPreferences.swearWordFilter)
                    activity.setTheme(R.style.Theme_ArseblogLight_Clean);
                else
                    activity.setTheme(R.style.Theme_ArseblogLight);
                break;
            }
        }else{
            // Dark family. Each case here matches a case of the light switch, so a new feed id
            // needs an entry in both switches or it falls to the generic style.
            switch(feedId){
            case AppInfo.FEED_ANR:
                activity.setTheme(R.style.Theme_ArseblogDark_ANR);
                break;
            case AppInfo.FEED_GUNNERBLOG:
                activity.setTheme(R.style.Theme_ArseblogDark_Gunnerblog);
                break;
            case AppInfo.FEED_GOONERHOLIC:
                activity.setTheme(R.style.Theme_ArseblogDark_Goonerholic);
                break;
            case AppInfo.FEED_EASTLOWER:
                activity.setTheme(R.style.Theme_ArseblogDark_EastLower);
                break;
            case AppInfo.FEED_GOODPLAYA:
                activity.setTheme(R.style.Theme_ArseblogDark_Goodplaya);
                break;
            case AppInfo.FEED_ARSEBLOG_NEWS:
                activity.setTheme(R.style.Theme_ArseblogDark_ArseblogNews);
                break;
            case AppInfo.FEED_LADYARSE:
                activity.setTheme(R.style.Theme_ArseblogDark_LadyArse);
                break;
            default:
                if (ArseblogAppPreferences.swearWordFilter)
                    activity.setTheme(R.style.Theme_ArseblogDark_Clean);
                else
                    activity.setTheme(R.style.Theme_ArseblogDark);
                    break;
            }
    }

    }
    
}
