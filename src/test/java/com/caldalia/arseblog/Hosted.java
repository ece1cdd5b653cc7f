/*
 * Gives the Kotlin tests what a host app would: an androidx activity holding a fragment, a reset
 * of process-wide singletons, the Room database, a switch for the reported network, a runner for
 * Room work off the main thread, a looper wait, resource text, and a raw HTTPS server on port 443.
 * newProcess belongs at the start of a test, before db(), since it clears the static instance
 * field AppDatabase holds along with the other singletons.
 */
package com.caldalia.arseblog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.caldalia.arseblog.helper.NotificationHelper;
import com.caldalia.arseblog.helper.PatreonManager;
import com.caldalia.arseblog.room.AppDatabase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part for the Kotlin screens and helpers, as the start example does it. */
public class Hosted {

	/** A plain androidx activity holding the fragment, as the start example hosts one. */
	public static AppCompatActivity host(Fragment fragment) {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
		// Set before setup, so onCreate already runs under this theme; AppCompat widgets need an
		// AppCompat theme.
		controller.get().setTheme(R.style.Theme_Arseblog_Host);
		AppCompatActivity host = controller.setup().get();
		// commitNow adds the fragment before returning, and the idle then runs any work posted to
		// the main looper.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return host;
	}

	/** A new process: the singletons of the last test are dropped. */
	public static void newProcess() throws Exception {
		TestHost.newProcess();
		Field db = AppDatabase.class.getDeclaredField("instance");
		db.setAccessible(true);
		// Clears the static instance field by reflection.
		db.set(null, null);
		PatreonManager.Companion.setInstance(new PatreonManager());
		NotificationHelper.Companion.setDeviceEndpointStatus(NotificationHelper.DeviceEndpointStatus.NOT_GENERATED);
		// Every test starts online; setOnline(false) later reports no network.
		setOnline(true);
	}

	public static AppDatabase db() {
		return AppDatabase.Companion.invoke(RuntimeEnvironment.getApplication());
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online reports a connected Wi-Fi network; offline leaves no active network at all.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Room refuses the main thread, which is the test's. */
	public static <T> T onWorker(Callable<T> work) throws Exception {
		// Slot 0 takes the result and slot 1 anything thrown, since the lambda can't assign
		// locals.
		Object[] result = new Object[2];
		Thread t = new Thread(() -> {
			try {
				result[0] = work.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		});
		t.start();
		t.join(10000);
		// A throw in the worker, an assertion included, fails the test here with it as the cause.
		if (result[1] != null) throw new AssertionError(result[1]);
		@SuppressWarnings("unchecked") T r = (T) result[0];
		return r;
	}

	/** Idles the main looper until the condition holds, for at most 10 s. */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles before the first check, so a condition already true returns after one pass;
			// otherwise it polls every 20 ms.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	public static String resource(String name) throws Exception {
		try (InputStream in = Hosted.class.getResourceAsStream("/hosted/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * HTTPS on 443 that writes response header names as given: the gateway answers the token in
	 * lower-case headers, which the JDK server behind LocalServer capitalises. Answers by path.
	 */
	public static class RawHttps implements AutoCloseable {
		/**
		 * Path to status, header lines and body; concurrent because serve runs on the test thread
		 * while the accept thread reads.
		 */
		private final Map<String, String[]> answers = new ConcurrentHashMap<>();
		/**
		 * Each request's head in arrival order, for tests to inspect.
		 */
		public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
		private final ServerSocket socket;

		public RawHttps() throws Exception {
			// Bound to the loopback address only, with the test certificate's TLS factory and a
			// backlog of 50.
			socket = LocalServer.testCertificate().getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
			Thread accept = new Thread(() -> {
				// close() ends the loop: the blocked accept throws, the catch swallows it and this
				// check sees the socket closed.
				while (!socket.isClosed()) {
					// One request per connection; the socket closes after the answer, matching the
					// Connection: close header.
					try (Socket s = socket.accept()) {
						handle(s);
					} catch (Exception e) {
						// closed, or a client that gave up
					}
				}
			});
			accept.setDaemon(true);
			accept.start();
		}

		/** headers: "name: value\r\n" lines, written as they are. */
		public void serve(String path, int status, String headers, String body) {
			answers.put(path, new String[] { String.valueOf(status), headers, body });
		}

		private void handle(Socket s) throws Exception {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			StringBuilder head = new StringBuilder();
			// Reads header lines up to the blank line; a request body is never read.
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
				head.append(line).append('\n');
			}
			requests.add(head.toString());
			// The request line GET /token?x=1 HTTP/1.1 gives /token?x=1 at index 1, and the query
			// is cut to leave /token.
			String path = head.toString().split(" ")[1].replaceFirst("\\?.*", "");
			// An unserved path gets 404 with no extra headers and an empty body.
			String[] a = answers.getOrDefault(path, new String[] { "404", "", "" });
			byte[] body = a[2].getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			// Content-Length counts UTF-8 bytes, not characters; the given headers go in
			// unchanged, so each must end in CRLF, and the final CRLF ends the head.
			out.write(("HTTP/1.1 " + a[0] + " X\r\nContent-Type: application/json\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n" + a[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}
}
