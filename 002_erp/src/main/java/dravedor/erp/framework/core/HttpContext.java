/*
 * Binds the HttpServletRequest being served to the handling thread through a ThreadLocal set by
 * the nested listener, and hands it out wrapped in a small immutable holder.
 */
package dravedor.erp.framework.core;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

/**
 * 当前线程正在处理的Http请求，由{@link RequestListener}绑定到处理线程
 */
public final class HttpContext {

	private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<>();

	private final HttpServletRequest request;

	private HttpContext(HttpServletRequest request) {
		this.request = request;
	}

	public static HttpContext current() {
		// A fresh wrapper is built on each call, even on a thread with no bound request; in that
		// case getRequest returns null.
		return new HttpContext(currentRequest.get());
	}

	/**
	 * 当前的Http请求，不在Http请求中时返回null
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * 请求监听器（在web.xml中声明）：请求开始时把请求绑定到处理线程，
	 * 请求结束时解除绑定并清除线程变量（ThreadLocalManager中缓存的用户会话等），以免被下一个请求沿用
	 */
	public static class RequestListener implements ServletRequestListener {

		@Override
		public void requestInitialized(ServletRequestEvent event) {
			// Clearing first drops values left on a pooled thread by an earlier request, even if
			// that request's cleanup never ran.
			ThreadLocalManager.clear();
			if (event.getServletRequest() instanceof HttpServletRequest) {
				currentRequest.set((HttpServletRequest) event.getServletRequest());
			}
		}

		@Override
		public void requestDestroyed(ServletRequestEvent event) {
			currentRequest.remove();
			ThreadLocalManager.clear();
		}
	}
}
