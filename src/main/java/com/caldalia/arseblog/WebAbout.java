package com.caldalia.arseblog;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

/**
 * Activity to display the about html page.
 * 
 */
public class WebAbout extends BaseActivity {

	private WebView webView;
    private boolean logoTouched = false;
	
	/* ----------------------------------------------------------------------- */
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
    	
    	super.onCreate(icicle);
    	
    	ArseblogAppPreferences.loadPreferences(getBaseContext());
		setAppTheme(AppInfo.FEED_BLOG);
		Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);
		
        setContentView(R.layout.webabout);

        // JavaScript is enabled for the about page loaded below.
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        // -----------------------------------------------------------------------
        // Gather the CSS (and overrides)
        String css = Helper.readAsset(this, "style.css");
		
		// Fill in the parameters
		css=css.replace("%bodyfontem%", ""+Helper.getFontEm(ArseblogAppPreferences.fontSize));
		
		// The dark stylesheet is appended after the base one, so its rules win where both set the
		// same property.
		if (! ArseblogAppPreferences.normalTheme) {
			
			css += Helper.readAsset(this, "style_dark.css");
			
		} // if

		// Pickup the html text
        String content = Helper.readAsset(this, "about.html");
        
		// Paste to-gether the result
		content = content.replace("</head>", "<style>" + css + "</style></head>");

		// Display the about page
		webView.loadDataWithBaseURL("http://www.matchday.example", content, "text/html", "utf-8", null);
        
		ImageView logo = (ImageView) findViewById(R.id.logoImage);
		logo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				pressedLogo();
				
			} // onClick
			
		});
    	
    } // onCreate
    
    private void pressedLogo() {

		// Modes 'H' and 'B' close the page. Only 'H' later turns that into BACK_TO_HOME.
		if (ArseblogAppPreferences.touchLogoModeIs('H') 
				||
			ArseblogAppPreferences.touchLogoModeIs('B')
				) {
			
			logoTouched = true;
			this.onBackPressed();
			
		} // if
		// Checked separately from the close modes. pageUp(true) scrolls to the top of the page.
		if (ArseblogAppPreferences.touchLogoModeIs('T')) {
			
			webView.pageUp(true);
			
		} // if
    	
    } // pressedLogo
    
    @Override
    protected void onRestart() {

    	super.onRestart();

    	// Reloads preferences on return, so rotation follows any change made on another screen.
    	ArseblogAppPreferences.loadPreferences(getBaseContext());
		Helper.setRotateMode(this, ArseblogAppPreferences.rotateMode);
		
    } // onRestart

    /* ----------------------------------------------------------------------- */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Interpret hardware back button presses for api <5 phones
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) { // 04
    		// On API 4 and below back presses are routed here by hand. Repeat count 0 ignores
    		// auto-repeat events from a held key.
    		if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                	
                	this.onBackPressed();
                	
                } // if
            } // if
    	} // if
    	
		return super.onKeyDown(keyCode, event);
		
	} // onKeyDown
	
	public void onBackPressed() {
		
		// Returns BACK_TO_HOME only when the page was closed by a logo tap in mode 'H'. Every other
		// exit returns RESULT_CANCELED.
		setResult((ArseblogAppPreferences.touchLogoModeIs('H') && logoTouched)
				? AppInfo.BACK_TO_HOME : RESULT_CANCELED);
		finish();
		
	} // onBackPressed

} // WebAbout
