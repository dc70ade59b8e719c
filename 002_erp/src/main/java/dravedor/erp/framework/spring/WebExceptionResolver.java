/*
 * Turns any exception from a Spring MVC handler into an HTTP 500 response with a JSON body. When a
 * user session exists, it first rolls back an open transaction on the current data session and
 * stamps the session's last call time. It then passes the exception through the service exception
 * policy, writes the error body, and returns an empty ModelAndView.
 */
package dravedor.erp.framework.spring;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SysDebugHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring异常处理
 *
 *
 */
public class WebExceptionResolver implements HandlerExceptionResolver {
	private static Logger log = Logger.getLogger(WebExceptionResolver.class);

	@Override
	public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
			Exception e) {
		SysDebugHelper.getInstance().webException(e);
		// 异常时处理未提交的事务
		if (UserSession.current() != null) {
			DravedorSession session = null;
			try {
				// Failures to get the data session or to roll back are swallowed so the error
				// response is still written.
				session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
			} catch (ERPException e1) {
			}
			if (session != null && session.existsTransaction()) {
				try {
					DravedorSession.ttsrollback();
				} catch (Exception e2) {
				}
			}
		}
		UserSession currentSession = UserSession.current();
		if (currentSession != null) {
			currentSession.setLastCallSuffix(System.currentTimeMillis());
		}

		try {
			// If the policy throws, the thrown exception replaces the original and its message is
			// what the client sees.
			ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
		} catch (Exception e2) {
			e = e2;
		}
		SysDebugHelper.getInstance().clientCallOut(e);

		try {
			String result = null;
			// The body is, for example, {"errcode":500,"errmsg":"..."}; a JSONException message
			// gets a prefix naming JSON handling.
			if (e instanceof JSONException) {
				JSONObject json = new JSONObject();
				json.put("errcode", 500);
				json.put("errmsg", new StringBuilder("JSON处理异常：").append(e.getLocalizedMessage()).toString());
				result = json.toJSONString();
			} else {
				JSONObject json = new JSONObject();
				json.put("errcode", 500);
				json.put("errmsg", e.getLocalizedMessage());
				result = json.toJSONString();
			}
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setHeader("content-type", "text/json;charset=UTF-8");
			response.getOutputStream().write(result.getBytes("UTF-8"));
		} catch (IOException e1) {
			// The IO failure itself is not chained; the cause is the exception being reported.
			throw new RuntimeException(
					String.format("响应Web接口异常消息出现IO错误，业务异常查看CauseByException，requestPathInfo=%s", request.getPathInfo()),
					e);
		}
		// The response is already written, so an empty ModelAndView marks the exception as handled
		// without rendering a view.
		return new ModelAndView();
	}

}
