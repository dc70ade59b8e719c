/*
 * Contract for attachment files addressed by path: delete, rename, create from bytes, list names,
 * count, and bundle chosen attachments into one zip in the temporary area.
 */
package dravedor.erp.gotmodel.services;

import java.util.List;

/**
 * 附件服务：附件保存在资源库（ResourceManager）的attachments目录下
 */
public interface AttachmentService {

	boolean deleteFile(String path);

	boolean renameFile(String path, String name);

	boolean createFile(String path, byte[] fileBytes);

	/**
	 * 目录attachments/&lt;path&gt;下的附件名称
	 */
	List<String> listAttachments(String path);

	int sizeOfAttachments(String path);

	/**
	 * 把目录path下的附件压缩为一个zip，返回其在临时目录中的路径（"@tmp/..."）
	 */
	String batchDownload(String path, List<String> attachments);
}
