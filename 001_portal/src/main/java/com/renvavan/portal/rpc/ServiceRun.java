/*
 * Runs a subclass's service() once, inside the constructor, and keeps its outcome as a
 * ProcessResult, which write() sends as a JSON HTTP response.
 */
package com.renvavan.portal.rpc;

import com.renvavan.portal.util.JsonUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ServiceRun {
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	// 后续返回给客户端的编码
	public static String encoding = "UTF-8";

	private ProcessResult result = null;

	/**
	 * The work happens during construction, so getResult() is already filled when the constructor
	 * returns.
	 */
	public ServiceRun() {
		run();
	}

	protected void init() {
	};

	protected void run() {
		try {
			init();
			Object o = service();
			// A ProcessResult returned by service() is used as is; any other return value, null
			// included, becomes the value of a success result.
			if (o instanceof ProcessResult) {
				result = (ProcessResult) o;
			} else {
				result = ProcessResult.getSuccessResult();
				result.setValue(o);
			}
		} catch (Exception e) {
			logger.error("execute ajax service error.", e);
			result = ProcessResult.getFailureResult(e);
		}
	}

	public abstract Object service() throws Exception;

	public ProcessResult getResult() {
		return result;
	}

	public void write(HttpServletResponse response) {
		try {
			response.setContentType("application/json;charset=" + ServiceRun.encoding);
			String jsonString = JsonUtil.toJson(this.getResult());
			// Content-Length counts encoded bytes, not characters, so multi-byte UTF-8 text gets
			// the right length; a null JSON string writes no body.
			if (jsonString != null) {
				byte buf[] = jsonString.getBytes(encoding);
				response.setHeader("Content-Length", "" + buf.length);
				response.getOutputStream().write(buf);
				response.getOutputStream().flush();
			}
		} catch (IOException e) {
			logger.error("write ajax response error.", e);
		}
	}
}
