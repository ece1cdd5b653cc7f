/*
 * Walks from the main menu to Blogroll, WebAbout, About and Easter, checking each page's content
 * and what a logo tap does under several touchLogo values; preferences are written before the menu
 * starts.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Blogroll, WebAbout, About and Easter from the main menu; the logo's modes. */
@RunWith(RobolectricTestRunner.class)
public class StaticPagesTest {

	/**
	 * Returns the HTML last handed to the page's WebView through loadDataWithBaseURL.
	 */
	private static String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void pagesOpenFromTheMenuAndTheLogoDoesItsMode() throws Exception {
		TestHost.newProcess();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("fontSize", "L").putBoolean("normalTheme", false).putString("touchLogo", "H").commit();
		MainMenu menu = Steps.start();
		Steps.buttons(menu).get(Steps.BLOGROLL).performClick();
		Blogroll roll = Steps.next(menu, Blogroll.class);
		String html = page(roll);
		// With fontSize L the page carries 1.3em and an inline style block, and the %bodyfontem%
		// placeholder must have been replaced.
		assertTrue(html, html.contains("1.3em") && html.contains("<style>") && !html.contains("%bodyfontem%"));
		String dark = Helper.readAsset(roll, "style_dark.css");
		// normalTheme false inlines the dark stylesheet; only its first 40 characters, or fewer
		// for a shorter asset, are looked for.
		assertTrue(html.contains(dark.substring(0, Math.min(40, dark.length()))));
		roll.findViewById(R.id.logoImage).performClick();
		assertTrue(roll.isFinishing());
		// touchLogo H makes the logo finish the page with result code 999 for the menu.
		assertEquals(999, shadowOf(roll).getResultCode());

		Steps.buttons(menu).get(Steps.ABOUT).performClick();
		WebAbout about = Steps.next(menu, WebAbout.class);
		assertTrue(page(about).contains("1.3em"));
		// Set on the static field directly, without writing preferences; with B the logo finishes
		// with RESULT_CANCELED.
		ArseblogAppPreferences.touchLogo = "B";
		about.findViewById(R.id.logoImage).performClick();
		assertTrue(about.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(about).getResultCode());

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("touchLogo", "T").commit();
		Steps.buttons(menu).get(Steps.ABOUT).performClick();
		about = Steps.next(menu, WebAbout.class);
		about.findViewById(R.id.logoImage).performClick();
		// After T is written to preferences, the logo tap leaves the page open.
		assertFalse(about.isFinishing());

		menu.findViewById(R.id.ImageInfoIcon).performClick();
		About info = Steps.next(menu, About.class);
		assertTrue(((TextView) info.findViewById(R.id.aboutAppName)).getText().toString().endsWith(" V1.0"));
		// Robolectric gives no window focus, so the test calls this itself before checking the
		// logo animation.
		info.onWindowFocusChanged(true);
		assertTrue(info.logoAnimation.isRunning());
		StringBuilder links = new StringBuilder();
		// Joins the link spans' URLs in order, each followed by a space, so the prefix check also
		// fixes their order.
		for (URLSpan l : ((TextView) info.findViewById(R.id.callMeText)).getUrls()) links.append(l.getURL()).append(' ');
		assertTrue(links.toString(), links.toString().startsWith("mailto:hello@appmaker.example http://twitter.com/appmaker "));
		info.findViewById(R.id.caldaliaWeb).performClick();
		assertEquals("http://www.appmaker.example", shadowOf(info).getNextStartedActivity().getDataString());

		Steps.buttons(menu).get(Steps.SETTINGS).performLongClick();
		Easter easter = Steps.next(menu, Easter.class);
		assertEquals("file:///android_asset/info.html", shadowOf(easter.easterWeb).getLastLoadedUrl());
		easter.onBackPressed();
		assertTrue(easter.isFinishing());
	}
}
