/*
 * Contract for handling an upload request. The implementation writes its own response, and
 * FileUpLoadServlet fetches it from ObjectContainer.
 */
package dravedor.erp.framework.tools.io;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件上传：请求参数path指定存放位置，以@tmp/开头的存入临时目录，其余存入ResourceManager
 */
public interface FileUpLoadManager {

	void proccess(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException;
}
