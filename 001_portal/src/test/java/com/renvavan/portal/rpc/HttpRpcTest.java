/*
 * Runs an embedded Jetty server on loopback with one servlet that answers through ServiceRun, then
 * drives it with HttpRpc.call, so both sides of the RPC are tested together. The tests check three
 * things. One JSON value can be read back as a typed list, an array or a captured type. The body
 * is UTF-8 with a byte-length header. Thrown errors, empty bodies, other statuses and refused
 * connections each end up in a ProcessResult.
 */
package com.renvavan.portal.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvavan.portal.util.JsonTypeReference;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HttpRpc calls a servlet that answers through ServiceRun, so both ends of the RPC meet. */
public class HttpRpcTest {

	/**
	 * A public field, so the JSON name binds without accessors.
	 */
	public static class Foo {
		public String name;
	}

	/** Answers with the value that the "action" parameter names, or throws for "fail". */
	public static class ServiceServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(final HttpServletRequest req, HttpServletResponse resp) {
			final String action = req.getParameter("action");
			if (!"value".equals(action) && !"fail".equals(action)) {
				// "blank" answers 200 with an empty body and anything else answers 404, both
				// without ServiceRun, to test how HttpRpc reads such replies.
				resp.setStatus("blank".equals(action) ? 200 : 404);
				return;
			}
			new ServiceRun() {
				@Override
				public Object service() throws Exception {
					if ("fail".equals(action)) {
						// A checked exception thrown inside service. The test expects its message
						// as the result message, and a stack detail that names this servlet class
						// because the anonymous class is nested in it.
						throw new IOException("service failed");
					}
					// The Chinese text checks UTF-8 on the way out and back.
					return Arrays.asList(Collections.singletonMap("name", "中文"));
				}
			}.write(resp);
		}
	}

	private static Server server;

	private static String url;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new Server();
		// No port is set, so Jetty binds a free one, which is read with getLocalPort after start.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new ServiceServlet()), "/service");
		server.setHandler(context);
		server.start();
		url = "http://127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void callGivesTheServiceValueInEachForm() {
		ProcessResult result = HttpRpc.call(url + "/service", Collections.<String, Object> singletonMap("action", "value"));
		assertTrue(result.isSuccess());
		// The same JSON value is read three ways: as a parametric List of Foo, as a Foo array and
		// through a JsonTypeReference.
		List<Foo> foos = result.getValue(List.class, Foo.class);
		assertEquals("中文", foos.get(0).name);
		assertEquals("中文", result.getValue(Foo[].class)[0].name);
		List<Map<String, String>> maps = result.getValue(new JsonTypeReference<List<Map<String, String>>>() {
		});
		assertEquals("中文", maps.get(0).get("name"));
	}

	@Test
	public void serviceRunWritesUtf8JsonWithByteLength() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + "/service?action=value").openConnection();
		assertTrue("application/json;charset=UTF-8".equalsIgnoreCase(conn.getContentType()));
		// The buffer is sized from Content-Length and must be filled by one read, so the header
		// has to count UTF-8 bytes: the two Chinese characters take six bytes, not two.
		byte[] body = new byte[conn.getContentLength()];
		int read = conn.getInputStream().read(body);
		assertEquals(body.length, read);
		assertTrue(new String(body, "UTF-8").contains("\"value\":[{\"name\":\"中文\"}]"));
	}

	@Test
	public void thrownServiceBlankBodyOtherStatusAndRefusedConnection() throws Exception {
		ProcessResult result = HttpRpc.call(url + "/service", Collections.<String, Object> singletonMap("action", "fail"));
		assertFalse(result.isSuccess());
		assertEquals("service failed", result.getMsg());
		// The anonymous ServiceRun class is HttpRpcTest$ServiceServlet$1, so its frames contain
		// this name.
		assertTrue(result.getDetail().contains("HttpRpcTest$ServiceServlet"));

		result = HttpRpc.call(url + "/service", Collections.<String, Object> singletonMap("action", "blank"));
		assertTrue(result.isSuccess());
		// An empty 200 body counts as success with a null value.
		assertNull(result.getValue());

		result = HttpRpc.call(url + "/service", Collections.<String, Object> singletonMap("action", "missing"));
		assertTrue(result.isFailure());
		assertEquals("Http Code:404", result.getMsg());

		// The port is taken and released so that connecting to it is refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		result = HttpRpc.call("http://127.0.0.1:" + closedPort + "/service", null, null, 2000, 2000);
		assertTrue(result.isFailure());
		assertTrue(result.getMsg(), result.getMsg().contains("refused"));
		// The refused connection fails inside HttpUtil, whose frames the detail is expected to
		// hold.
		assertTrue(result.getDetail().contains("HttpUtil"));
	}

	@Test
	public void failureResultKeepsSixteenFramesThenMore() {
		ProcessResult result = ProcessResult.getFailureResult(deep(30));
		String[] lines = result.getDetail().split("\n");
		// The test expects sixteen trace lines, the last still a deep frame, and then "more ..."
		// in place of the rest.
		assertEquals(17, lines.length);
		assertTrue(lines[15].contains("HttpRpcTest.deep"));
		assertEquals("more ...", lines[16]);
	}

	private static RuntimeException deep(int depth) {
		// deep(30) recurses 31 levels before building the exception, so its trace is far longer
		// than the sixteen lines kept.
		return depth == 0 ? new IllegalStateException("deep") : deep(depth - 1);
	}
}
