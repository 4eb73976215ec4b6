/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns either the body text or
 * the body saved to a temporary file, each with its status code. Public overloads fill in
 * 10-second timeouts and null credentials and host, then reach the WithException methods, which
 * call doGet or doPost and pass the response to doResolveString or doResolveFile. getDefaultClient
 * picks the client from a static strategy: one client per thread by default, or one shared pooled
 * client after setPoolHttpClient. Each request first writes timeouts, charset and user agent onto
 * that client.
 */
package com.renvavan.portal.http;

import com.renvavan.portal.util.EncodeUtil;
import com.renvavan.portal.util.EnvironmentUtil;
import com.renvavan.portal.util.ExceptionUtil;
import com.renvavan.portal.util.MapUtil;
import com.renvavan.portal.util.RandomUtil;
import com.renvavan.portal.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;


import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

/**
 * The annotation covers the deprecated HttpClient classes used throughout, such as
 * DefaultHttpClient, ThreadSafeClientConnManager and MultipartEntity.
 */
@SuppressWarnings("deprecation")
public class HttpUtil {
	private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);

	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Used for form and multipart text bodies; doPost passes its name, and addPartAndPair passes
	 * the object itself.
	 */
	private static Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_ENCODING);

	/**
	 * Default connect timeout in milliseconds for overloads that take no timeout; 10000 is 10
	 * seconds.
	 */
	private static final int CONN_TIME_OUT = 10000;

	/**
	 * Default read (socket) timeout in milliseconds for the same overloads.
	 */
	private static final int READ_TIME_OUT = 10000;

	/**
	 * Built on the first setHttpParams call and then sent as User-Agent by every client.
	 */
	private static String userAgent = null;

	/**
	 * Keeps the 10-second defaults; a non-blank host replaces the Host header of the request.
	 */
	public static HttpStringResult doGetString(String url, Map<String, ?> query, String username, String password,
			String host) {
		return doGetString(url, query, CONN_TIME_OUT, READ_TIME_OUT, username, password, host);
	}

	public static HttpStringResult doGetString(String url, Map<String, ?> query, String username, String password) {
		return doGetString(url, query, CONN_TIME_OUT, READ_TIME_OUT, username, password);
	}

	/**
	 * No credentials and no Host override; goes through the five-argument overload to get the
	 * default timeouts.
	 */
	public static HttpStringResult doGetString(String url, Map<String, ?> query) {
		return doGetString(url, query, null, null, null);
	}

	/**
	 * Any failure, HttpException and IOException included, is handed to
	 * ExceptionUtil.convertCheckedExceptionToUnchecked and what it returns is thrown, so callers
	 * need no throws clause.
	 */
	public static HttpStringResult doGetString(String url, Map<String, ?> query, int maxConnectTime, int maxReadTime,
			String username, String password, String host) {
		try {
			return doGetStringWithException(url, query, maxConnectTime, maxReadTime, username, password, host);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	public static HttpStringResult doGetString(String url, Map<String, ?> query, int maxConnectTime, int maxReadTime,
			String username, String password) {
		try {
			return doGetStringWithException(url, query, maxConnectTime, maxReadTime, username, password, null);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	public static HttpStringResult doGetString(String url, Map<String, ?> query, int maxConnectTime, int maxReadTime) {
		return doGetString(url, query, maxConnectTime, maxReadTime, null, null);
	}

	/**
	 * ClientProtocolException is wrapped in HttpException; other IOExceptions reach the caller
	 * unchanged. A blank url sends nothing and yields a result with no code or content set.
	 */
	public static HttpStringResult doGetStringWithException(String url, Map<String, ?> query, int maxConnectTime,
			int maxReadTime, String username, String password, String host) throws HttpException, IOException {
		HttpStringResult result = null;
		try {
			HttpResponse response = doGet(url, query, maxConnectTime, maxReadTime, username, password, host);
			result = doResolveString(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e);
		}
		return result;
	}

	/**
	 * Same as the host variant, with no Host override.
	 */
	public static HttpStringResult doGetStringWithException(String url, Map<String, ?> query, int maxConnectTime,
			int maxReadTime, String username, String password) throws HttpException, IOException {
		HttpStringResult result = null;
		try {
			HttpResponse response = doGet(url, query, maxConnectTime, maxReadTime, username, password, null);
			result = doResolveString(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e);
		}
		return result;
	}

	public static HttpStringResult doGetStringWithException(String url, Map<String, ?> query, int maxConnectTime,
			int maxReadTime) throws HttpException, IOException {
		return doGetStringWithException(url, query, maxConnectTime, maxReadTime, null, null);
	}

	/**
	 * The query map here must hold Object values, unlike doGetString, which takes Map<String, ?>.
	 */
	public static HttpFileResult doGetFile(String url, Map<String, Object> query, String username, String password,
			String host) {
		return doGetFile(url, query, CONN_TIME_OUT, READ_TIME_OUT, username, password, host);
	}

	public static HttpFileResult doGetFile(String url, Map<String, Object> query, String username, String password) {
		return doGetFile(url, query, CONN_TIME_OUT, READ_TIME_OUT, username, password, null);
	}

	/**
	 * Defaults: 10-second timeouts, no credentials, no Host header.
	 */
	public static HttpFileResult doGetFile(String url, Map<String, Object> query) {
		return doGetFile(url, query, null, null, null);
	}

	public static HttpFileResult doGetFile(String url, Map<String, Object> query, int maxConnectTime, int maxReadTime,
			String username, String password, String host) {
		try {
			return doGetFileWithException(url, query, maxConnectTime, maxReadTime, username, password, host);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	public static HttpFileResult doGetFile(String url, Map<String, Object> query, int maxConnectTime, int maxReadTime,
			String username, String password) {
		try {
			return doGetFileWithException(url, query, maxConnectTime, maxReadTime, username, password, null);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	public static HttpFileResult doGetFile(String url, Map<String, Object> query, int maxConnectTime, int maxReadTime) {
		return doGetFile(url, query, maxConnectTime, maxReadTime, null, null, null);
	}

	/**
	 * Same error mapping as doGetStringWithException; the body is saved to a temporary file by
	 * doResolveFile and handed back as a File.
	 */
	public static HttpFileResult doGetFileWithException(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime, String username, String password, String host) throws HttpException, IOException {
		HttpFileResult result = new HttpFileResult();
		try {
			HttpResponse response = doGet(url, query, maxConnectTime, maxReadTime, username, password, host);
			result = doResolveFile(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e);
		}
		return result;
	}

	public static HttpFileResult doGetFileWithException(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime, String username, String password) throws HttpException, IOException {
		HttpFileResult result = new HttpFileResult();
		try {
			HttpResponse response = doGet(url, query, maxConnectTime, maxReadTime, username, password, null);
			result = doResolveFile(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e);
		}
		return result;
	}

	public static HttpFileResult doGetFileWithException(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime) throws HttpException, IOException {
		return doGetFileWithException(url, query, maxConnectTime, maxReadTime, null, null, null);
	}

	/**
	 * Query entries become the request body, not URL parameters; see doPost.
	 */
	public static HttpStringResult doPostString(String url, Map<String, Object> query, String username, String password,
			String host) {
		return doPostString(url, query, CONN_TIME_OUT, READ_TIME_OUT, username, password, host);
	}

	public static HttpStringResult doPostString(String url, Map<String, Object> query, String username,
			String password) {
		return doPostString(url, query, CONN_TIME_OUT, READ_TIME_OUT, username, password, null);
	}

	/**
	 * The null, null arguments select the username/password overload, since null cannot convert to
	 * int, so the 10-second defaults apply.
	 */
	public static HttpStringResult doPostString(String url, Map<String, Object> query) {
		return doPostString(url, query, null, null);
	}

	public static HttpStringResult doPostString(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime, String username, String password, String host) {
		try {
			return doPostStringWithException(url, query, maxConnectTime, maxReadTime, username, password, host);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	public static HttpStringResult doPostString(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime, String username, String password) {
		try {
			return doPostStringWithException(url, query, maxConnectTime, maxReadTime, username, password, null);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	public static HttpStringResult doPostString(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime) {
		return doPostString(url, query, maxConnectTime, maxReadTime, null, null);
	}

	/**
	 * Wraps ClientProtocolException in HttpException; a blank url returns an empty
	 * HttpStringResult without sending a request.
	 */
	public static HttpStringResult doPostStringWithException(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime, String username, String password, String host) throws IOException, HttpException {
		HttpStringResult result = null;
		try {
			HttpResponse response = doPost(url, query, maxConnectTime, maxReadTime, username, password, host);
			result = doResolveString(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e);
		}
		return result;
	}

	public static HttpStringResult doPostStringWithException(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime, String username, String password) throws IOException, HttpException {
		HttpStringResult result = null;
		try {
			HttpResponse response = doPost(url, query, maxConnectTime, maxReadTime, username, password, null);
			result = doResolveString(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e);
		}
		return result;
	}

	public static HttpStringResult doPostStringWithException(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime) throws IOException, HttpException {
		return doPostStringWithException(url, query, maxConnectTime, maxReadTime, null, null);
	}

	/**
	 * Posts the query as a form or multipart body and saves the response body to a temporary file.
	 */
	public static HttpFileResult doPostFile(String url, Map<String, Object> query, String username, String password,
			String host) {
		return doPostFile(url, query, CONN_TIME_OUT, READ_TIME_OUT, username, password, host);
	}

	public static HttpFileResult doPostFile(String url, Map<String, Object> query, String username, String password) {
		return doPostFile(url, query, CONN_TIME_OUT, READ_TIME_OUT, username, password, null);
	}

	public static HttpFileResult doPostFile(String url, Map<String, Object> query) {
		return doPostFile(url, query, null, null);
	}

	public static HttpFileResult doPostFile(String url, Map<String, Object> query, int maxConnectTime, int maxReadTime,
			String username, String password, String host) {
		try {
			return doPostFileWithException(url, query, maxConnectTime, maxReadTime, username, password, host);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	public static HttpFileResult doPostFile(String url, Map<String, Object> query, int maxConnectTime, int maxReadTime,
			String username, String password) {
		try {
			return doPostFileWithException(url, query, maxConnectTime, maxReadTime, username, password, null);
		} catch (Exception e) {
			throw ExceptionUtil.convertCheckedExceptionToUnchecked(e);
		}
	}

	public static HttpFileResult doPostFile(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime) {
		return doPostFile(url, query, maxConnectTime, maxReadTime, null, null);
	}

	/**
	 * Same mapping as doGetFileWithException, but the request is built by doPost.
	 */
	public static HttpFileResult doPostFileWithException(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime, String username, String password, String host) throws HttpException, IOException {
		HttpFileResult result = new HttpFileResult();
		try {
			HttpResponse response = doPost(url, query, maxConnectTime, maxReadTime, username, password, host);
			result = doResolveFile(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e);
		}
		return result;
	}

	public static HttpFileResult doPostFileWithException(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime, String username, String password) throws HttpException, IOException {
		HttpFileResult result = new HttpFileResult();
		try {
			HttpResponse response = doPost(url, query, maxConnectTime, maxReadTime, username, password, null);
			result = doResolveFile(response);
		} catch (ClientProtocolException e) {
			throw new HttpException(e);
		}
		return result;
	}

	public static HttpFileResult doPostFileWithException(String url, Map<String, Object> query, int maxConnectTime,
			int maxReadTime) throws HttpException, IOException {
		return doPostFileWithException(url, query, maxConnectTime, maxReadTime, null, null);
	}

	/**
	 * Strategy names are matched case-insensitively in getDefaultClient.
	 */
	public static final String HTTP_CON_STRATEGY_LOCAL = "local";

	public static final String HTTP_CON_STRATEGY_POOL = "pool";

	/**
	 * Created on first use; each thread then builds its own client lazily through initialValue.
	 */
	private static ThreadLocal<DefaultHttpClient> localHttpClient = null;

	/**
	 * Shared by all threads under the pool strategy; replaced on each setPoolHttpClient call after
	 * the old connection manager is shut down.
	 */
	private static DefaultHttpClient poolHttpClient = null;

	/**
	 * Static and read without a lock in getDefaultClient; only the two setters change it.
	 */
	private static String httpConStrategy = HTTP_CON_STRATEGY_LOCAL;

	/**
	 * Lazy: the first call under the local strategy creates the ThreadLocal, and under the pool
	 * strategy creates a pool of 2 connections per route and 20 in all. Any other strategy value
	 * throws RuntimeException.
	 */
	private static DefaultHttpClient getDefaultClient() {
		if (HTTP_CON_STRATEGY_LOCAL.equalsIgnoreCase(httpConStrategy)) {
			if (localHttpClient == null) {
				setLocalHttpClient();
			}
			// Each thread gets its own client from the ThreadLocal, so under this strategy a
			// client is not shared between threads.
			return localHttpClient.get();
		} else if (HTTP_CON_STRATEGY_POOL.equalsIgnoreCase(httpConStrategy)) {
			if (poolHttpClient == null) {
				setPoolHttpClient(2, 20);
			}
			return poolHttpClient;
		} else {
			throw new RuntimeException("unsupported strategy " + httpConStrategy);
		}
	}

	/**
	 * Switches to the per-thread strategy; an existing ThreadLocal is kept, so threads that
	 * already hold a client keep using it.
	 */
	public synchronized static void setLocalHttpClient() {
		httpConStrategy = HTTP_CON_STRATEGY_LOCAL;
		if (localHttpClient == null) {
			localHttpClient = new ThreadLocal<DefaultHttpClient>() {
				@Override
				protected DefaultHttpClient initialValue() {
					// wrapClient registers https on port 443 and returns a new client on the same
					// connection manager; the retry handler is then set on that returned client.
					DefaultHttpClient httpClient = wrapClient(new DefaultHttpClient());
					HttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler();
					httpClient.setHttpRequestRetryHandler(retryHandler);
					return httpClient;
				}
			};
		}
	}

	/**
	 * concurrent caps connections per route (host and port) and total caps the whole pool; for
	 * example (2, 20) lets ten hosts each hold two connections at once.
	 */
	public synchronized static void setPoolHttpClient(int concurrent, int total) {
		httpConStrategy = HTTP_CON_STRATEGY_POOL;
		if (poolHttpClient != null) {
			// Closes the previous pool's connections before the field is replaced.
			poolHttpClient.getConnectionManager().shutdown();
		}
		ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager();
		mgr.setDefaultMaxPerRoute(concurrent);
		mgr.setMaxTotal(total);
		poolHttpClient = wrapClient(new DefaultHttpClient(mgr));
		HttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler();
		poolHttpClient.setHttpRequestRetryHandler(retryHandler);
	}

	private static HttpResponse doGet(String url, Map<String, ?> query, int maxConnectTime, int maxReadTime,
			String username, String password, String host) throws ClientProtocolException, IOException {
		// This happens before the blank-url check, so the client is created and its parameters
		// written even when no request is sent.
		DefaultHttpClient httpClient = getDefaultClient();
		setHttpParams(httpClient, maxConnectTime, maxReadTime);
		if (StringUtil.isBlank(url)) {
			return null;
		}
		String requestUrl = url;
		// Query entries are appended to the URL; arrays and collections repeat the key, as addPair
		// describes.
		if (MapUtil.isNotEmpty(query)) {
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			for (Entry<String, ?> entry : query.entrySet()) {
				addPair(qparams, entry.getKey(), entry.getValue());
			}
			// Pairs are joined with '&' and their keys and values URL-encoded as UTF-8.
			String q = URLEncodedUtils.format(qparams, DEFAULT_ENCODING);
			if (requestUrl.indexOf("?") > 0) {
				requestUrl = requestUrl + "&" + q;
			} else {
				requestUrl = requestUrl + "?" + q;
			}
		}
		logger.debug("http get uri:{}", requestUrl);
		HttpGet get = new HttpGet(requestUrl);
		// Request-level timeouts in milliseconds, set alongside the client-level ones written by
		// setHttpParams.
		get.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, maxConnectTime);
		get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, maxReadTime);
		// Basic auth needs a non-blank username and a non-null password; an empty password is
		// still sent, giving the text 'user:' before encoding.
		if (StringUtil.isBlank(username) == false && password != null) {
			String authStr = username + ":" + password;
			get.setHeader("Authorization", "Basic " + EncodeUtil.encodeBase64(authStr));
		}
		// A non-blank host replaces the Host header derived from the url, while the connection
		// still goes to the url's address.
		if (StringUtil.isBlank(host) == false) {
			get.setHeader("Host", host);
		}
		// The response is returned unread; the resolve step that follows reads and consumes its
		// entity.
		return httpClient.execute(get);
	}

	/**
	 * Arrays, primitive ones included, and collections become one pair per element under the same
	 * key, so {"id": [1, 2]} gives id=1&id=2. Every other value, null included, goes through
	 * String.valueOf, so null is sent as the text "null".
	 */
	private static void addPair(List<NameValuePair> params, String key, Object value) {
		if (value != null && value.getClass().isArray() == true) {
			Object[] values = ObjectUtils.toObjectArray(value);
			for (Object v : values) {
				params.add(new BasicNameValuePair(key, String.valueOf(v)));
			}
		} else if ((value instanceof Collection<?>) == true) {
			Collection<?> values = (Collection<?>) value;
			for (Object v : values) {
				params.add(new BasicNameValuePair(key, String.valueOf(v)));
			}
		} else {
			params.add(new BasicNameValuePair(key, String.valueOf(value)));
		}
	}

	/**
	 * Unlike doGet, the query goes in the request body, and an empty or null query leaves the
	 * request with no entity. A blank url returns null after the client is configured.
	 */
	private static HttpResponse doPost(String url, Map<String, Object> query, int maxConnectTime, int maxReadTime,
			String username, String password, String host) throws ClientProtocolException, IOException {
		DefaultHttpClient httpClient = getDefaultClient();
		setHttpParams(httpClient, maxConnectTime, maxReadTime);
		if (StringUtil.isBlank(url)) {
			return null;
		}
		HttpPost post = new HttpPost(url);
		post.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, maxConnectTime);
		post.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, maxReadTime);
		if (MapUtil.isNotEmpty(query)) {
			HttpEntity entity = null;
			// Both bodies are filled side by side, because whether any value is a File is only
			// known once the loop has finished.
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			MultipartEntity mpentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE); // 多数浏览器使用的模式
			for (Entry<String, Object> entry : query.entrySet()) {
				Object value = entry.getValue();
				// One File value makes the whole request multipart; string values before and after
				// it are already in mpentity, so none are lost. For example {name: 'a', doc: file}
				// sends two parts.
				if (value instanceof File) {
					FileBody file = new FileBody((File) value);
					mpentity.addPart(entry.getKey(), file);
					entity = mpentity;
				} else {
					addPartAndPair(mpentity, formparams, entry.getKey(), entry.getValue());
				}
			}
			// With no File among the values, the collected pairs go out as a URL-encoded form body
			// in UTF-8, so {tags: ['x', 'y']} gives tags=x&tags=y.
			if (entity == null) {
				entity = new UrlEncodedFormEntity(formparams, DEFAULT_CHARSET.name());
			}
			post.setEntity(entity);
		}
		// Only the url is logged; body values are not.
		logger.debug("http post uri:{}", url);
		if (StringUtil.isBlank(username) == false && password != null) {
			String authStr = username + ":" + password;
			post.setHeader("Authorization", "Basic " + EncodeUtil.encodeBase64(authStr));
		}
		if (StringUtil.isBlank(host) == false) {
			post.setHeader("Host", host);
		}
		return httpClient.execute(post);
	}

	/**
	 * Mirrors addPair, but each value is added twice, as a UTF-8 text part of the multipart entity
	 * and as a form pair, and doPost sends only one of the two. Arrays and collections give one
	 * entry per element, and null becomes the text 'null'.
	 */
	private static void addPartAndPair(MultipartEntity entity, List<NameValuePair> params, String key, Object value)
			throws UnsupportedEncodingException {
		if (value != null && value.getClass().isArray() == true) {
			Object[] values = ObjectUtils.toObjectArray(value);
			for (Object v : values) {
				StringBody str = new StringBody(String.valueOf(v), DEFAULT_CHARSET);
				entity.addPart(key, str);
				params.add(new BasicNameValuePair(key, String.valueOf(v)));
			}
		} else if ((value instanceof Collection<?>) == true) {
			Collection<?> values = (Collection<?>) value;
			for (Object v : values) {
				StringBody str = new StringBody(String.valueOf(v), DEFAULT_CHARSET);
				entity.addPart(key, str);
				params.add(new BasicNameValuePair(key, String.valueOf(v)));
			}
		} else {
			StringBody str = new StringBody(String.valueOf(value), DEFAULT_CHARSET);
			entity.addPart(key, str);
			params.add(new BasicNameValuePair(key, String.valueOf(value)));
		}
	}

	/**
	 * With no response (a blank url) the result is empty; otherwise the status code is set. The
	 * body is read as text, with UTF-8 used only when the response names no charset. The entity is
	 * then consumed so the connection is fully read and can be reused.
	 */
	private static HttpStringResult doResolveString(HttpResponse response) throws IOException {
		HttpStringResult result = new HttpStringResult();
		if (response == null) {
			return result;
		}
		result.setCode(response.getStatusLine().getStatusCode());
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			String content = EntityUtils.toString(entity, DEFAULT_ENCODING);
			result.setContent(content);
			EntityUtils.consume(entity);
		}
		// At debug level only the range 0 to 20 of the result's text is logged, via
		// StringUtil.substring; the full result is logged only at trace level.
		if (logger.isDebugEnabled() == true) {
			logger.debug("http receive string result:{}",
					logger.isTraceEnabled() == true ? result : StringUtil.substring(result.toString(), 0, 20));
		}
		return result;
	}

	/**
	 * Writes the body to a file named by a fresh UUID under java.io.tmpdir. Nothing here deletes
	 * that file. When there is no body, only the status code is set; with no response, nothing is.
	 */
	private static HttpFileResult doResolveFile(HttpResponse response) throws IOException {
		HttpFileResult result = new HttpFileResult();
		if (response == null) {
			return result;
		}
		result.setCode(response.getStatusLine().getStatusCode());
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			String tempDir = System.getProperty("java.io.tmpdir");
			File file = new File(tempDir, RandomUtil.nextUuid());
			// The stream is closed in finally; if writeTo fails, the partly written file stays on
			// disk and the IOException reaches the caller.
			FileOutputStream os = new FileOutputStream(file);
			try {
				entity.writeTo(os);
				os.flush();
			} finally {
				os.close();
			}
			// The result holds the File itself, not its bytes.
			result.setContent(file);
			EntityUtils.consume(entity);
			// Logged only when a body was saved, with the same 0-to-20 cut at debug and the full
			// result at trace.
			if (logger.isDebugEnabled() == true) {
				logger.debug("http receive file result:{}",
						logger.isTraceEnabled() == true ? result : StringUtil.substring(result.toString(), 0, 20));
			}
		}
		return result;
	}

	/**
	 * These values are written onto the client's own parameters. They stay in effect for later
	 * requests on the same client until the next call writes over them; doGet and doPost also set
	 * the two timeouts on each request, so those hold per call.
	 */
	private static void setHttpParams(HttpClient httpClient, int maxConnectTime, int maxReadTime) {
		httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, DEFAULT_ENCODING);
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, maxConnectTime);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, maxReadTime);
		// The portal version is looked up once and cached in the static field, then reused for
		// every later client.
		if (userAgent == null) {
			userAgent = "portal/" + EnvironmentUtil.getPortalVersion();
		}
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	}

	/**
	 * Registers https on port 443 with SSLSocketFactory.getSocketFactory() in the base client's
	 * scheme registry, then builds a second client on that same connection manager and parameters;
	 * the base instance itself is not returned.
	 */
	private static DefaultHttpClient wrapClient(DefaultHttpClient base) {
		try {
			SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
			ClientConnectionManager ccm = base.getConnectionManager();
			SchemeRegistry sr = ccm.getSchemeRegistry();
			sr.register(new Scheme("https", 443, ssf));
			return new DefaultHttpClient(ccm, base.getParams());
		} catch (Exception ex) {
			logger.error("Wrap httpClient failed, cannot trust https requests!", ex);
			return null;
		}
	}

}
