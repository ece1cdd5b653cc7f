/*
 * Checks that the image content provider opens cached files by kind and id. It writes an image, a
 * thumbnail and an MP3 for id 7 into the cache directory, reads each back through its content URI
 * and checks the MIME type. Unknown kinds, non-numeric ids and missing files raise
 * FileNotFoundException. With cacheToSD turned off, the same path helpers and URIs use the app's
 * own cache directory.
 */
package com.caldalia.arseblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageProviderTest {

	/** Content URIs open the cached image, thumbnail and MP3 files. */
	@Test
	public void providerServesCachedFilesByKind() throws Exception {
		Feeds.start(true);
		Robolectric.setupContentProvider(ImageProvider.class, ImageProvider.AUTHORITY);
		android.content.Context ctx = RuntimeEnvironment.getApplication();
		new File(ImageProvider.getCacheDir(ctx, true)).mkdirs();
		Files.write(new File(ImageProvider.getImageFilePath(ctx, 7)).toPath(), "image7".getBytes());
		Files.write(new File(ImageProvider.getThumbFilePath(ctx, 7)).toPath(), "thumb7".getBytes());
		Files.write(new File(ImageProvider.getMP3FilePath(ctx, 7)).toPath(), "mp3-7".getBytes());
		ContentResolver r = ctx.getContentResolver();
		// Each case is a URI, the expected file content and the expected MIME type; the MP3 URI is
		// built by hand from CONTENT_URI.
		String[][] cases = {{ImageProvider.getImageURI(7), "image7", "image/jpeg"},
				{ImageProvider.getThumbURI(7), "thumb7", "image/jpeg"}, {ImageProvider.CONTENT_URI + "/mp3/7", "mp3-7", "audio/mpeg"}};
		for (String[] c : cases) {
			try (InputStream in = r.openInputStream(Uri.parse(c[0]))) {
				assertEquals(c[1], new String(in.readAllBytes()));
			}
			assertEquals(c[2], r.getType(Uri.parse(c[0])));
		}
		// An unknown kind, a non-numeric id and an id with no file.
		for (String bad : new String[] {"/video/7", "/image/x", "/image/8"}) {
			try {
				r.openInputStream(Uri.parse(ImageProvider.CONTENT_URI + bad)).close();
				fail(bad);
			} catch (FileNotFoundException expected) {
			}
		}
		// An unknown kind has an empty type rather than null.
		assertEquals("", r.getType(Uri.parse(ImageProvider.CONTENT_URI + "/video/7")));

		// not caching to SD: the app's own cache dir holds them
		Feeds.prefs().edit().putBoolean("cacheToSD", false).commit();
		// Preferences are reloaded so the path helpers see cacheToSD set to false.
		ArseblogAppPreferences.loadPreferences(ctx);
		Files.write(new File(ImageProvider.getImageFilePath(ctx, 9)).toPath(), "image9".getBytes());
		try (InputStream in = r.openInputStream(Uri.parse(ImageProvider.getImageURI(9)))) {
			assertEquals("image9", new String(in.readAllBytes()));
		}
	}
}
