package dravedor.erp.framework.core;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前线程正在处理的Http请求（由Spring的DispatcherServlet或RequestContextListener绑定到线程）
 */
public final class HttpContext {

	private final HttpServletRequest request;

	private HttpContext(HttpServletRequest request) {
		this.request = request;
	}

	public static HttpContext current() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes instanceof ServletRequestAttributes) {
			return new HttpContext(((ServletRequestAttributes) attributes).getRequest());
		}
		return new HttpContext(null);
	}

	/**
	 * 当前的Http请求，不在Http请求中时返回null
	 */
	public HttpServletRequest getRequest() {
		return request;
	}
}
