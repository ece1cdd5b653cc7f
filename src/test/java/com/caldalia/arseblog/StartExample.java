/*
 * Starts the app under Robolectric with native graphics, prints each visible non-empty text and
 * writes the window's pixels to a PNG. With start.fragment empty it follows Launcher to the
 * MainMenu that Launcher starts; otherwise it hosts the named fragment in an AppCompatActivity. A
 * showing dialog's texts are printed after the window's.
 */
package com.caldalia.arseblog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the Android host's part only. It opens the app from its launcher activity as a
 * person would (Launcher, then the MainMenu it starts), prints the texts on screen and writes a
 * PNG of the window. With -Dstart.fragment=<class> it hosts that fragment in a plain androidx
 * activity instead.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		String fragment = System.getProperty("start.fragment", "");
		Activity shown;
		if (fragment.isEmpty()) {
			// Binds the real UpdateService before any activity is built, so a bindService from
			// Launcher or MainMenu reaches it.
			TestHost.bindUpdateService();
			Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
			Intent next = shadowOf(launcher).getNextStartedActivity();
			shown = Robolectric.buildActivity(MainMenu.class, next).setup().get();
		} else {
			ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
			// The theme goes on before setup creates the activity, since AppCompatActivity needs
			// an AppCompat theme once its window is set up.
			controller.get().setTheme(R.style.Theme_Arseblog_Host);
			AppCompatActivity host = controller.setup().get();
			shown = host;
			// commitNow adds the fragment at once, before the looper is idled; the named class
			// needs a public no-argument constructor and must be a Fragment, or this throws.
			host.getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, (Fragment) Class.forName(fragment).newInstance()).commitNow();
		}
		// Runs work posted during startup so the texts and the picture show the settled screen.
		ShadowLooper.idleMainLooper();
		View root = shown.getWindow().getDecorView();
		System.out.println("== " + shown.getClass().getSimpleName());
		printTexts(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog");
			printTexts(dialog.getWindow().getDecorView());
		}
		String png = System.getProperty("start.png", "start.png");
		// createBitmap throws if the decor view was never laid out and has a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== window written to " + new java.io.File(png).getAbsolutePath());
	}

	/**
	 * Walks depth-first; an invisible or gone view is skipped with its whole subtree.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
