/*
 * Handles a multipart upload from a logged-in session, targeted by the URL-decoded path request
 * parameter. A last path segment containing a dot is split off as the file name; otherwise each
 * uploaded item's own name is used, and a trailing .{suffix} is replaced by the upload's
 * extension. Paths starting with @tmp/ are written as files under the environment's temp
 * directory, and any other path goes to ResourceManager.putItem.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.security.UserSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

public class FileUpLoadManagerImpl implements FileUpLoadManager {

	/**
	 * 1024 * 1024 * 1664 = 1,744,830,464 bytes, which still fits in an int; larger requests fail
	 * while parsing.
	 */
	private int maxPostSize = 1024 * 1024 * 1664;
	private String SUFFIX_VARIABLE = ".{suffix}";

	@SuppressWarnings("unchecked")
	@Override
	public void proccess(HttpServletRequest request, HttpServletResponse response)
			throws UnsupportedEncodingException {
		// Must run before getParameter, since the container fixes the parameter encoding on the
		// first read.
		request.setCharacterEncoding("utf-8");
		String queryStringutf8 = request.getParameter("path");
		if (queryStringutf8 == null) {
			throw new ERPException(ERPExceptionType.ERROR, "上传失败：缺少路劲信息");
		}
		if(UserSession.current()==null){
			throw new ERPException(ERPExceptionType.ERROR,String.format( "上传失败：当前请求未登录，不允许上传：%s",queryStringutf8));
		}

		String path = URLDecoder.decode(queryStringutf8, "UTF-8").trim();
		String fileName = null;
		// Example: docs/report.pdf splits into path docs and fileName report.pdf, while docs/sub
		// (no dot), /a.txt (slash at index 0) and docs/ (trailing slash) keep the whole path and
		// leave fileName null.
		int lastPathSeparatorIndex = path.lastIndexOf("/");
		if (lastPathSeparatorIndex != -1 && lastPathSeparatorIndex != 0
				&& lastPathSeparatorIndex != path.length() - 1) {
			String lastPathSegment = path.substring(path.lastIndexOf("/") + 1);
			if (lastPathSegment.lastIndexOf(".") != -1) {
				fileName = path.substring(lastPathSeparatorIndex + 1);
				path = path.substring(0, lastPathSeparatorIndex);
			}
		}

		File storageAbsolutePath = null;
		boolean temporary = false;
		// The rest after @tmp/ is resolved against the temp root; a path that normalizes outside
		// it, such as @tmp/../x, is refused before the body is parsed.
		if (path.startsWith("@tmp/")) {
			File tmpRoot = new File(ObjectContainer.getInstance(DravedorEnvironment.class)
					.getTmpDir(), "");
			storageAbsolutePath = new File(tmpRoot, path.substring("@tmp/".length()));
			if (!isWithin(tmpRoot, storageAbsolutePath)) {
				throw new ERPException(ERPExceptionType.ERROR, "上传失败：路径无效：" + queryStringutf8);
			}
			temporary = true;
		}
		response.setContentType("text/html;charset=UTF-8");
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(4096);

		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setSizeMax(maxPostSize);
		List<FileItem> fileItems;
		try {
			fileItems = upload.parseRequest(request);
			Iterator<FileItem> i = fileItems.iterator();
			while (i.hasNext()) {
				FileItem fileItem = i.next();
				if (!fileItem.isFormField()) {

					try {
						// With more than one item in the request, form fields included, each file
						// takes its own client-supplied name.
						if (StringUtils.isBlank(fileName)||fileItems.size()>1) {
							fileName = fileItem.getName();
						}

						// Example: photo.{suffix} with an upload named IMG.JPG becomes photo.JPG,
						// and with an upload named IMG becomes photo.
						if (fileName != null && fileName.endsWith(SUFFIX_VARIABLE)
								&& fileName.length() > SUFFIX_VARIABLE.length()) {
							String name = fileItem.getName();
							if (name.lastIndexOf(".") != -1) {
								String actualSuffix = name.substring(name.lastIndexOf(".") + 1);
								fileName = fileName
										.substring(0, fileName.length() - SUFFIX_VARIABLE.length())
										+ "." + actualSuffix;
							} else {
								fileName = fileName.substring(0, fileName.length()
										- SUFFIX_VARIABLE.length());
							}
						}

						if (temporary) {
							File storageFile = new File(storageAbsolutePath, fileName);
							// Rejects names such as ../x that would leave the target folder after
							// normalization.
							if (!isWithin(storageAbsolutePath, storageFile)) {
								throw new ERPException(ERPExceptionType.WARN, "文件名无效：" + fileName);
							}

							File storeageParentDir = storageFile.getParentFile();
							if (storeageParentDir.exists()) {
								if (storeageParentDir.isFile()) {
									throw new ERPException(ERPExceptionType.WARN,
											"无法创建父目录，因为已存在与父目录同名的文件："
													+ storeageParentDir.getAbsolutePath());
								}
							} else {
								if (!storeageParentDir.mkdirs()) {
									throw new ERPException(ERPExceptionType.WARN,
											"创建父目录失败："
													+ storeageParentDir.getAbsolutePath());
								}
							}
							// A name with no dot is written from the item's bytes; otherwise
							// FileItem.write stores it.
							if(fileName.indexOf(".")==-1){
								//如果无后缀名则按照byte写入
								try(FileOutputStream outStream = new FileOutputStream(storageFile)){
									outStream.write(fileItem.get());
								}
							}else{
								//写入
								fileItem.write(storageFile);
							}
						} else {
							File folder = new File(path);
							if (!isWithin(folder, new File(folder, fileName))) {
								throw new ERPException(ERPExceptionType.WARN, "文件名无效：" + fileName);
							}
							ObjectContainer.getInstance(ResourceManager.class).putItem(
									path + "/" + fileName, fileItem.getInputStream());
						}

					} catch (Exception e) {
						// ERPExceptions pass through unchanged and anything else is wrapped; the
						// outer catch then wraps whatever arrives once more.
						if (e instanceof ERPException) {
							throw (ERPException) e;
						} else {
							throw new ERPException("上传文件失败", e);
						}
					}
				}
			}
		} catch (Throwable e) {
			throw new ERPException(e);
		}

	}

	/**
	 * file（规范化后）是否位于folder之下
	 */
	private static boolean isWithin(File folder, File file) {
		// Both paths are made absolute and normalized so .. segments resolve; Path.startsWith
		// compares whole name elements, so /tmp/ab is not within /tmp/a.
		return file.toPath().toAbsolutePath().normalize().startsWith(folder.toPath().toAbsolutePath().normalize());
	}
}
