/*
 * Posts a parameter map to a URL and turns the HTTP reply into a ProcessResult, so transport
 * errors and non-200 codes come back as failure results rather than exceptions.
 */
package com.renvavan.portal.rpc;

import com.renvavan.portal.http.HttpStringResult;
import com.renvavan.portal.http.HttpUtil;
import com.renvavan.portal.util.JsonUtil;
import com.renvavan.portal.util.StringUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRpc {
	/** 默认连接访问超时时间 */
	private static final int CONN_TIME_OUT = 30 * 1000;
	/** 默认读取资源超时时间 */
	private static final int READ_TIME_OUT = 30 * 1000;

	private static Logger log = LoggerFactory.getLogger(HttpRpc.class);

	/**
	 * A 200 reply with a body is parsed from JSON; a 200 with a blank body is a success with no
	 * value; any other code, e.g. 404, gives a failure with msg "Http Code:404"; an exception from
	 * the request or the parse becomes a failure carrying its message and stack frames.
	 */
	public static ProcessResult call(String url, Map<String, Object> query, String host, int maxConnectTime, int maxReadTime) {
		ProcessResult pr = null;
		try {
			HttpStringResult result = HttpUtil.doPostString(url, query, maxConnectTime, maxReadTime, null, null, host);
			if (result.getCode() == 200) {
				String content = result.getContent();
				if (!StringUtil.isBlank(content)) {
					pr = JsonUtil.fromJson(content, ProcessResult.class);
				} else {
					pr = ProcessResult.getSuccessResult();
				}
			} else {
				pr = ProcessResult.getFailureResult();
				pr.setMsg("Http Code:" + result.getCode());
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			pr = ProcessResult.getFailureResult(e);
		}
		log.debug("\n isSuccess {},  \n msg : {}, \n value {}, \n detail {}", pr.isSuccess(), pr.getMsg(), pr.getValue(), pr.getDetail());
		return pr;
	}

	/**
	 * Uses 30000 for both the connect and the read limit.
	 */
	public static ProcessResult call(String url, Map<String, Object> query, String host) {
		return call(url, query, host, CONN_TIME_OUT, READ_TIME_OUT);
	}

	public static ProcessResult call(String url, Map<String, Object> query) {
		return call(url, query, null);
	}

	/**
	 * query and host both stay null.
	 */
	public static ProcessResult call(String url) {
		return call(url, null);
	}
}
