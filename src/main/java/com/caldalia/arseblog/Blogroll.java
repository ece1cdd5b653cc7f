/*
 * Shows a bundled blogroll page in a WebView, styled to match the app's preferences. onCreate
 * loads preferences, applies rotation and the FEED_BLOG theme, and builds CSS from style.css with
 * the font size filled in. When normalTheme is off it appends the dark stylesheet, then inserts
 * the style block before the page's closing head tag. Logo presses and the back key both end in
 * onBackPressed, whose result tells the caller whether to close too.
 */
package com.caldalia.arseblog;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

public class Blogroll extends BaseActivity {
    private WebView webView;
	private boolean logoTouched=false;

	@Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
         ArseblogAppPreferences.loadPreferences(getBaseContext());
        Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);
         setAppTheme(AppInfo.FEED_BLOG);
         setContentView(R.layout.webabout);
        webView=((WebView)findViewById(R.id.webView));
        String css=Helper.readAsset(this, "style.css");
        // The %bodyfontem% placeholder in the stylesheet becomes the em size for the chosen
        // fontSize.
        css=css.replace("%bodyfontem%", ""+Helper.getFontEm(ArseblogAppPreferences.fontSize));
		if (!ArseblogAppPreferences.normalTheme){
			css+=Helper.readAsset(this, "style_dark.css");
		}
        css="<style>"+css+"</style></head>";
        String content=Helper.readAsset(this, "blogroll.html");
        // Replacing the closing head tag places the style block inside the head. A page without
        // that tag gets no styles.
        content=content.replace("</head>", css);
        webView.loadDataWithBaseURL("http://www.football-blog.example", content, "text/html", "utf-8", null);
        ImageView logo=(ImageView)findViewById(R.id.logoImage);
        logo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				pressedLogo();
			}});
        
        
	}
	private void pressedLogo() {
		// Modes 'H' and 'B' close the page, and mode 'T' scrolls to the top. logoTouched lets
		// onBackPressed tell a logo press apart from the back key.
		if (ArseblogAppPreferences.touchLogoModeIs('H') || ArseblogAppPreferences.touchLogoModeIs('B')){
			logoTouched=true;
			onBackPressed();
		}
		if (ArseblogAppPreferences.touchLogoModeIs('T'))
			webView.pageUp(true);
		
	}
	@Override
	protected void onRestart(){
		super.onRestart();
		 // Preferences may have changed while the activity was stopped, so they and the rotation
		 // mode are applied again. The theme and page styles are not rebuilt.
		 ArseblogAppPreferences.loadPreferences(getBaseContext());
		Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // On DONUT and earlier the platform does not route the back key to onBackPressed, so it is
	    // called here.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
	        if (keyCode == KeyEvent.KEYCODE_BACK
	                && event.getRepeatCount() == 0) {
	            onBackPressed();

	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
		// BACK_TO_HOME asks the caller to finish too, but only after a logo press in 'H' mode.
		setResult((ArseblogAppPreferences.touchLogoModeIs('H') && logoTouched)?AppInfo.BACK_TO_HOME:RESULT_CANCELED);
		finish();
	}

	
}
