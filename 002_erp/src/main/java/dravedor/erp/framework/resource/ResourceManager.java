/*
 * Contract for storing and reading resource files by slash-separated path. ResourceManagerImpl
 * maps each path onto a file below one root directory on the server.
 */
package dravedor.erp.framework.resource;

import java.io.InputStream;
import java.util.Collection;

/**
 * 资源文件（附件、上传文件等）的存储，路径以/分隔，开头的/可省略
 */
public interface ResourceManager {

	/**
	 * 路径对应的文件或目录是否存在
	 */
	boolean exists(String path);

	/**
	 * 列出资源文件：路径为文件时返回该文件，为目录时返回其中的文件（recursive为true时包括子目录中的文件），不存在时返回空集合
	 */
	Collection<ResourceItem> listItems(String path, boolean recursive);

	InputStream getItemStream(String path);

	byte[] getItemBytes(String path);

	void putItem(String path, InputStream content);

	void putItem(String path, byte[] content);

	void removeItem(String path);

	void moveItem(String sourcePath, String targetPath);
}
