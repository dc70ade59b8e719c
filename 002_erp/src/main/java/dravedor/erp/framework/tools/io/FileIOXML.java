/*
 * Path-based wrappers that turn a path into a File and pass XML reading and writing to FileUtils,
 * which reports failures as ERPException.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Document;

/**
 * 按文件路径读写XML文档
 */
public final class FileIOXML {

	private FileIOXML() {
	}

	public static Document loadDocument(String path) {
		return FileUtils.readFileToDocument(new File(path));
	}

	public static void saveDocument(String path, Document document) {
		FileUtils.writeDocumentToFile(new File(path), document);
	}
}
