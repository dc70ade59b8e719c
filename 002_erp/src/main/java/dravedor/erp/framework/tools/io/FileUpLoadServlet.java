/*
 * Servlet that resolves the registered FileUpLoadManager on each POST and lets it write the
 * response, turning an ERPException into a plain-text error.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件上传的入口（web.xml映射/upload）：POST交给FileUpLoadManager，上传失败时以500返回其信息；不设multipart配置，请求体留给commons-fileupload解析
 */
public class FileUpLoadServlet extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			ObjectContainer.getInstance(FileUpLoadManager.class).proccess(request, response);
		} catch (ERPException e) {
			// Status and content type are set before the body is written. Exceptions other than
			// ERPException pass on to the container.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/plain;charset=UTF-8");
			// The message is encoded as UTF-8 to match the charset declared above.
			response.getOutputStream().write(e.getMessage().getBytes(StandardCharsets.UTF_8));
		}
	}
}
