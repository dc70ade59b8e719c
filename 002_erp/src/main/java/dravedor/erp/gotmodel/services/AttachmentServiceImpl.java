/*
 * Manages attachment items in the ResourceManager taken from ObjectContainer on each call:
 * deleting, renaming within a folder, creating, listing, counting, and zipping several into a
 * temporary archive. Delete, rename, create and list catch any exception, log a warning and return
 * false or an empty list; counting and batch download let errors reach the caller. Caller-supplied
 * names go through isPlainName before being joined onto a path.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.resource.ResourceItem;
import dravedor.erp.framework.resource.ResourceManager;
import dravedor.erp.framework.tools.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class AttachmentServiceImpl implements AttachmentService {
	private static Logger log=Logger.getLogger(AttachmentServiceImpl.class);
	@Override
	public boolean deleteFile(String path) {
		ResourceManager resourceManager=ObjectContainer.getInstance(ResourceManager.class);
		
		try {
			// A path that does not exist is skipped, and the call still returns true.
			if(resourceManager.exists(path))
				resourceManager.removeItem(path);
			return true;
		} catch (Exception e) {
			log.warn(String.format("附件删除错误：%s", path),e);
			return false;
		}
	}

	@Override
	public boolean renameFile(String path, String name) {
		ResourceManager resourceManager=ObjectContainer.getInstance(ResourceManager.class);
		
		try {
			String modelName=name;
			// Rejects names with a directory part, so the item can only be renamed inside its
			// current folder.
			if(!isPlainName(modelName))
				return false;
			// Keeps everything up to and including the last slash, e.g. "a/b/c.txt" gives "a/b/";
			// with no slash, lastIndexOf returns -1 and the prefix is empty.
			String targetLocation=path.substring(0,path.lastIndexOf("/")+1);
			resourceManager.moveItem(path, targetLocation+modelName);
			return true;
		} catch (Exception e) {
			log.warn(String.format("附件重命名失败：%s - > %s", path,name),e);
			return false;
		}
	}

	@Override
	public boolean createFile(String path, byte[] fileBytes) {
		ResourceManager resourceManager=ObjectContainer.getInstance(ResourceManager.class);
		
		try {
			resourceManager.putItem(path, fileBytes);
			return true;
		} catch (Exception e) {
			log.warn(String.format("附件创建失败：%s", path),e);
			return false;
		}
	}

	@Override
	public List<String> listAttachments(String path) {
		ResourceManager resourceManager=ObjectContainer.getInstance(ResourceManager.class);
		try {
			// Unlike batchDownload, the path here gets an "attachments/" prefix and a trailing
			// slash.
			return resourceManager.listItems("attachments/"+path+"/",false)
					.stream().map(ResourceItem::getName)
					.collect(Collectors.toList());
		} catch (Exception e) {
			log.warn(String.format("获取附件列表失败：%s", path),e);
			return Collections.emptyList();
		}
	}

	@Override
	public int sizeOfAttachments(String path) {
		ResourceManager	resourceManager=ObjectContainer.getInstance(ResourceManager.class);
	
		// Unlike listAttachments, an exception from listItems is not caught here.
		return resourceManager.listItems("attachments/"+path+"/",false).size();
		
			
	}

	@Override
	public String batchDownload(String path, List<String> attachments) {
		// A fresh UUID-named folder per call keeps the files of concurrent downloads apart.
		File tmpDirectory=new File(FrameworkEnvironment.getTmpDir(),UUID.randomUUID().toString());
		tmpDirectory.mkdirs();
		
		ResourceManager resourceManager=ObjectContainer.getInstance(ResourceManager.class);
		for(int i=0;i<attachments.size();i++)
		{
			// Skipping names with a directory part keeps every written file inside tmpDirectory;
			// names that do not exist are skipped silently.
			if(!isPlainName(attachments.get(i)))
				continue;
			String relativePath=path+"/"+attachments.get(i);
			if(resourceManager.exists(relativePath))
			{
				File attachmentFile=new File(tmpDirectory,attachments.get(i));
				try {
					FileUtils.writeByteArrayToFile(attachmentFile, resourceManager.getItemBytes(relativePath));
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.ERROR,String.format("附件写入失败：%s", attachments.get(i)),e);
				}
			}
		}
		File zipFile=new File(tmpDirectory,System.currentTimeMillis()+".zip");
		try {
			// listFiles runs before zipFiles, so it returns only the attachment files and not the
			// archive being created.
			ZipUtil.zipFiles(zipFile,null,tmpDirectory.listFiles());
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR,"批量附件下载压缩错误："+zipFile.getAbsolutePath(),e);
		}
		// path of the archive relative to the framework's temp directory
		return "@tmp/"+tmpDirectory.getName()+"/"+zipFile.getName();
	}

	/**
	 * "a.txt" passes, while "x/a.txt" fails because File.getName returns "a.txt"; "." and ".." are
	 * rejected explicitly.
	 */
	private static boolean isPlainName(String n) {
		return n!=null && !n.isEmpty() && !n.equals(".") && !n.equals("..")
				&& n.equals(new File(n).getName());
	}

}
