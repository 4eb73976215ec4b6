/*
 * Tests HttpUtil against an in-process HTTP server on loopback that echoes each request back as
 * text: a first line of method and URI, three header lines, then the raw body. The server and its
 * URL are static and shared by all tests. The tests read this echo to see how HttpUtil builds
 * queries, headers, form and multipart bodies, and how it reports status codes and file results.
 */
package com.renvavan.portal.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpUtilTest {

	private static HttpServer server;

	private static String url;

	/** Echoes the request back: method, uri, the headers of interest, then the body. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back after start; backlog 0
		// leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				// The URI keeps the query string, so tests can compare the exact encoding HttpUtil
				// produced.
				buf.write((ex.getRequestMethod() + " " + ex.getRequestURI() + "\n").getBytes("UTF-8"));
				for (String h : new String[] {"Authorization", "Host", "Content-Type"}) {
					// getFirst gives null for an absent header, so the echo prints "Authorization:
					// null" when none was sent.
					buf.write((h + ": " + ex.getRequestHeaders().getFirst(h) + "\n").getBytes("UTF-8"));
				}
				InputStream in = ex.getRequestBody();
				byte[] b = new byte[4096];
				// read returns -1 at end of stream, which ends the loop.
				for (int n; (n = in.read(b)) > 0;) {
					buf.write(b, 0, n);
				}
				ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
				// Only /missing answers 404, so a test can see a non-200 code come back in the
				// result; the length is known because the whole echo is buffered first.
				ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, buf.size());
				OutputStream os = ex.getResponseBody();
				buf.writeTo(os);
				os.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void getSendsQueryListAuthAndHost() {
		Map<String, Object> query = new LinkedHashMap<String, Object>();
		// A LinkedHashMap fixes the parameter order. The list value is expected to expand into
		// repeated id pairs after the existing page=1, with the space sent as +.
		query.put("id", Arrays.asList(1, 2));
		query.put("q", "a b");
		HttpStringResult result = HttpUtil.doGetString(url + "/list?page=1", query, "user", "pass", "portal.test");
		assertEquals(200, result.getCode());
		assertTrue(result.getContent(), result.getContent().startsWith("GET /list?page=1&id=1&id=2&q=a+b\n"));
		assertTrue(result.getContent().contains("Authorization: Basic dXNlcjpwYXNz\n"));
		assertTrue(result.getContent().contains("Host: portal.test\n"));

		// With no credentials or host, no Authorization header is expected, and the 404 is
		// expected as a result code rather than an exception.
		result = HttpUtil.doGetString(url + "/missing", null);
		assertEquals(404, result.getCode());
		assertTrue(result.getContent().contains("Authorization: null\n"));
	}

	@Test
	public void postSendsUtf8FormOrMultipartWithFile() throws Exception {
		Map<String, Object> query = new HashMap<String, Object>();
		query.put("name", "中文");
		HttpStringResult result = HttpUtil.doPostString(url + "/form", query);
		assertTrue(result.getContent().contains("Content-Type: application/x-www-form-urlencoded; charset=UTF-8\n"));
		// The expected body is the UTF-8 percent-encoding of the Chinese value, so any other
		// charset fails.
		assertTrue(result.getContent().endsWith("\nname=" + URLEncoder.encode("中文", "UTF-8")));

		File file = File.createTempFile("upload", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "file bytes".getBytes("UTF-8"));
		// Adding a File value switches the expected body to multipart. HashMap order is unknown,
		// so only contains checks are used.
		query.put("file", file);
		result = HttpUtil.doPostString(url + "/form", query);
		assertTrue(result.getContent().contains("Content-Type: multipart/form-data; boundary="));
		assertTrue(result.getContent().contains("name=\"name\"\r\n\r\n中文\r\n"));
		assertTrue(result.getContent().contains("filename=\"" + file.getName() + "\""));
		assertTrue(result.getContent().contains("\r\n\r\nfile bytes\r\n"));
	}

	@Test
	public void getAndPostFileSaveTheBodyUnderTmpdir() throws Exception {
		HttpFileResult get = HttpUtil.doGetFile(url + "/file", null);
		HttpFileResult post = HttpUtil.doPostFile(url + "/file", null);
		for (HttpFileResult result : new HttpFileResult[] {get, post}) {
			assertEquals(200, result.getCode());
			// Both results are expected as files directly in java.io.tmpdir that hold the echoed
			// body.
			assertEquals(new File(System.getProperty("java.io.tmpdir")), result.getContent().getParentFile());
			result.getContent().deleteOnExit();
		}
		assertTrue(new String(Files.readAllBytes(get.getContent().toPath()), "UTF-8").startsWith("GET /file\n"));
		assertTrue(new String(Files.readAllBytes(post.getContent().toPath()), "UTF-8").startsWith("POST /file\n"));
	}

	@Test
	public void requestsWorkWithPoolAndLocalClients() {
		try {
			// The client choice is set through static calls and so outlives this test; finally
			// restores the local client so later tests are unaffected. Three requests go through
			// the pool one after another.
			HttpUtil.setPoolHttpClient(1, 1);
			for (int i = 0; i < 3; i++) {
				assertEquals(200, HttpUtil.doGetString(url + "/pool", null).getCode());
			}
		} finally {
			HttpUtil.setLocalHttpClient();
		}
		assertEquals(200, HttpUtil.doPostString(url + "/local", null).getCode());
	}
}
