/*
 * Carries the outcome of a service call: a success flag, a message, an optional stack detail and a
 * value of any type; HttpRpc parses it from JSON replies and ServiceRun builds one from each
 * service run. The getValue overloads convert the stored value to a requested type by writing it
 * to JSON and reading it back, and the static factories give preset success or failure results.
 */
package com.renvavan.portal.rpc;

import com.renvavan.portal.util.JsonTypeReference;
import com.renvavan.portal.util.JsonUtil;
import com.renvavan.portal.util.ReflectionUtil;

public class ProcessResult {
	private boolean isSuccess;
	private String msg;
	private String detail;
	private Object value;

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public boolean isFailure() {
		return !isSuccess;
	}

	/**
	 * isFailure and setFailure are the inverse view of the single isSuccess flag; there is no
	 * separate failure field.
	 */
	public void setFailure(boolean isFailure) {
		this.isSuccess = !isFailure;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Round-trips value through JSON so a value held in another shape can be read as cls.
	 */
	public <T> T getValue(Class<T> cls) {
		String json = JsonUtil.toJson(getValue());
		return JsonUtil.fromJson(json, cls);
	}

	public <T> T getValue(Class<?> parametrized, Class<?>... parameterClasses) {
		String json = JsonUtil.toJson(getValue());
		return JsonUtil.fromJson(json, parametrized, parameterClasses);
	}

	public <T> T getValue(JsonTypeReference<T> type) {
		String json = JsonUtil.toJson(getValue());
		return JsonUtil.fromJson(json, type);
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public static ProcessResult getSuccessResult() {
		ProcessResult result = new ProcessResult();
		result.setSuccess(true);
		return result;
	}

	public static ProcessResult getFailureResult() {
		ProcessResult result = new ProcessResult();
		result.setSuccess(false);
		return result;
	}

	/**
	 * msg takes the exception message, which may be null, and detail holds the stack trace one
	 * frame per line.
	 */
	public static ProcessResult getFailureResult(Exception e) {
		ProcessResult result = new ProcessResult();
		result.setSuccess(false);
		result.setMsg(e.getMessage());
		StringBuffer buf = new StringBuffer();
		int i = 0;
		for (StackTraceElement ste : e.getStackTrace()) {
			buf.append(ste).append("\n");
			// The check follows the append, so at most 16 frames are kept: at i = 15 the sixteenth
			// frame is added, then "more ..." and the loop stops, even if no seventeenth frame
			// exists.
			if (i >= 15) {
				buf.append("more ...\n");
				break;
			}
			i++;
		}
		result.setDetail(buf.toString());
		return result;
	}

	@Override
	public String toString() {
		return ReflectionUtil.objectToString(this);
	}

	/**
	 * Prints, via toString, the failure result built from the NullPointerException that test()
	 * throws.
	 */
	public static void main(String args[]) {
		try {
			test();
		} catch (Exception e) {
			System.out.println(ProcessResult.getFailureResult(e));
		}

	}

	public static void test() {
		throw new NullPointerException("msg null pointer exception");
	}
}
