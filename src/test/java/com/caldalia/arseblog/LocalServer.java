/*
 * Plays the remote hosts in tests. One handler on the HTTP and HTTPS sockets records each request,
 * then replies with whatever answerFor returns, or 404 when it returns null. Tests register bodies
 * with serve and read the traffic back with requestsTo, and subclasses override answerFor to reply
 * per request. close stops both listeners, so a try-with-resources block frees ports 80 and 443
 * for the next test.
 */
package com.caldalia.arseblog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The hosts' part in tests: answers on 127.0.0.1 (HTTP on 80, HTTPS on 443 with the test
 * certificate), where the hosts file sends every host that the code names. Answers are keyed by
 * host + path (without the query); every request is recorded.
 */
public class LocalServer implements AutoCloseable {

	public static class Answer {
		/**
		 * Defaults are 200, the XML content type, no extra headers and an empty body. Tests change
		 * the status on the Answer that serve returns.
		 */
		public int status = 200;
		public String contentType = "text/xml; charset=utf-8";
		/**
		 * Extra response headers. They are set after Content-Type, so an entry here with that name
		 * replaces it.
		 */
		public Map<String, String> headers = new ConcurrentHashMap<>();
		public byte[] body = new byte[0];
	}

	public static class Request {
		public String method, host, path, query;
		public Map<String, List<String>> headers;
		public String body;
	}

	private final Map<String, Answer> answers = new ConcurrentHashMap<>();
	/**
	 * Server threads append to this list while test threads read it. Iterate it only while holding
	 * its lock, as requestsTo does.
	 */
	public final List<Request> requests = java.util.Collections.synchronizedList(new ArrayList<>());
	private final HttpServer http;
	private final HttpsServer https;

	public LocalServer() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		http.start();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		// HTTPS uses the test certificate's key, so clients that trust that certificate can
		// connect.
		https.setHttpsConfigurator(new HttpsConfigurator(testCertificate()));
		https.createContext("/", this::handle);
		https.start();
	}

	/** TLS with the test certificate, which the tests' trust store and res/raw/keystore hold. */
	static SSLContext testCertificate() throws Exception {
		// Loads the PKCS12 store from the classpath root and builds a TLS context with its key.
		// The trust managers and random source are passed as null, so the platform defaults apply.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = LocalServer.class.getResourceAsStream("/server.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	/** Serves body at http(s)://host/path, any query. */
	public Answer serve(String host, String path, String body) {
		Answer a = new Answer();
		a.body = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		// A later serve at the same host + path replaces the earlier answer, which lets a test
		// change a feed between refreshes.
		answers.put(host + path, a);
		return a;
	}

	/**
	 * Same as the String form, but the bytes are used as given, with no charset conversion.
	 */
	public Answer serve(String host, String path, byte[] body) {
		Answer a = new Answer();
		a.body = body;
		answers.put(host + path, a);
		return a;
	}

	/**
	 * Matches host and path exactly and ignores the query. It returns a new list, so callers can
	 * keep it while requests go on arriving.
	 */
	public List<Request> requestsTo(String host, String path) {
		List<Request> found = new ArrayList<>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.host.equals(host) && r.path.equals(path)) found.add(r);
			}
		}
		return found;
	}

	private void handle(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		// The port suffix is dropped, so host:443 is recorded as host. A missing Host header
		// becomes the text null, which matches no served host.
		r.host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		r.path = ex.getRequestURI().getPath();
		r.query = ex.getRequestURI().getRawQuery();
		r.headers = ex.getRequestHeaders();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(body);
		r.body = body.toString("UTF-8");
		// Recording comes before answerFor, so an override already finds the current request in
		// requestsTo; PubnubHost counts polls this way.
		requests.add(r);
		Answer a = answerFor(r);
		if (a == null) {
			a = new Answer();
			a.status = 404;
		}
		ex.getResponseHeaders().set("Content-Type", a.contentType);
		for (Map.Entry<String, String> h : a.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
		// A length of -1 sends no response body when the answer is empty; otherwise the body goes
		// out with a fixed length.
		ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(a.body);
		}
	}

	/** The answer to a request: the one served at its host + path; a test may answer per request. */
	protected Answer answerFor(Request r) {
		return answers.get(r.host + r.path);
	}

	@Override
	public void close() {
		// A delay of 0 stops each server at once, without waiting for open exchanges.
		http.stop(0);
		https.stop(0);
	}
}
