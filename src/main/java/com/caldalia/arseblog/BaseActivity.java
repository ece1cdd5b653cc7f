package com.caldalia.arseblog;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme must be applied before a subclass calls setContentView. Until preferences are
        // loaded this is skipped, and the subclass sets the theme itself once it knows the feed.
        if (ArseblogAppPreferences.isLoaded()){
            setAppTheme(1);
        }
    }
    public void setAppTheme(int feedId){
        setAppTheme(this, feedId);
    }
    /**
     * normalTheme picks the Light or the Dark style family, and feedId picks the style within it.
     * Unlisted ids, including 1, fall to the generic style. Its Clean variant is used when
     * swearWordFilter is on.
     */
    public static void setAppTheme(Activity activity, int feedId){
        if (ArseblogAppPreferences.normalTheme) {
            switch(feedId){
            case 3:
                activity.setTheme(R.style.Theme_ArseblogLight_ANR);
                break;
            case 7:
                activity.setTheme(R.style.Theme_ArseblogLight_Gunnerblog);
                break;
            case 8:
                activity.setTheme(R.style.Theme_ArseblogLight_Goonerholic);
                break;
            case 9:
                activity.setTheme(R.style.Theme_ArseblogLight_EastLower);
                break;
            case 10:
                activity.setTheme(R.style.Theme_ArseblogDark_Goodplaya);
                break;
            case 11:
                activity.setTheme(R.style.Theme_ArseblogLight_ArseblogNews);
                break;
            case 12:
                activity.setTheme(R.style.Theme_ArseblogLight_LadyArse);
                break;
            default:
                if (ArseblogAppPreferences.swearWordFilter)
                    activity.setTheme(R.style.Theme_ArseblogLight_Clean);
                else
                    activity.setTheme(R.style.Theme_ArseblogLight);
                break;
            }
        }else{
            switch(feedId){
            case 3:
                activity.setTheme(R.style.Theme_ArseblogDark_ANR);
                break;
            case 7:
                activity.setTheme(R.style.Theme_ArseblogDark_Gunnerblog);
                break;
            case 8:
                activity.setTheme(R.style.Theme_ArseblogDark_Goonerholic);
                break;
            case 9:
                activity.setTheme(R.style.Theme_ArseblogDark_EastLower);
                break;
            case 10:
                activity.setTheme(R.style.Theme_ArseblogDark_Goodplaya);
                break;
            case 11:
                activity.setTheme(R.style.Theme_ArseblogDark_ArseblogNews);
                break;
            case 12:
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
