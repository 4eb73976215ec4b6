/*
 * Stand-in for the SMM config server, for tests and local runs: it is not the SMM server. It
 * answers only the data source config call that SmmDataSourceFactoryBean makes, from a properties
 * file of <appCode>.<BoneCP property>=value lines (demo.jdbcUrl=jdbc:h2:mem:demo, ...).
 *
 * Start: java -cp <classpath> com.renvavan.portal.stub.SmmStubServer <port> <properties file>
 */
package com.renvavan.portal.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class SmmStubServer {

	private static final String CONFIG_PATH = "/pub/rpc/app-meta!getPortalDataSourceConfig.action";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("SMM stub listening on port " + server.getAddress().getPort());
	}

	/**
	 * Starts the stub on port (0 takes a free one) with the app configs read from file.
	 */
	public static HttpServer start(int port, String file) throws IOException {
		final Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(CONFIG_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String appCode = readForm(exchange.getRequestBody()).get("appCode");
				Map<String, Object> result = new LinkedHashMap<String, Object>();
				Map<String, String> config = new HashMap<String, String>();
				String prefix = appCode + ".";
				for (String key : props.stringPropertyNames()) {
					if (key.startsWith(prefix)) {
						config.put(key.substring(prefix.length()), props.getProperty(key));
					}
				}
				if (!config.isEmpty()) {
					result.put("success", true);
					result.put("value", config);
				} else {
					result.put("success", false);
					result.put("msg", "no datasource config for app " + appCode);
				}
				byte[] body = new ObjectMapper().writeValueAsBytes(result);
				exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		return server;
	}

	/**
	 * The fields of a url-encoded UTF-8 form; of a repeated field the last value stays.
	 */
	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : buf.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
