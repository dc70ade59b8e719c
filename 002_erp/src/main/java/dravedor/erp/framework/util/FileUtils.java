/*
 * Extends commons-io FileUtils with a settable platform working directory that hides the inherited
 * getTempDirectory. Adds dom4j helpers to read, parse and write XML, which wrap DocumentException
 * and IOException in ERPException.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * 文件工具：commons-io的文件操作，加上平台工作目录（临时目录）与XML文档的读写
 */
public class FileUtils extends org.apache.commons.io.FileUtils {

	/**
	 * 平台工作目录，未设置时为java.io.tmpdir
	 */
	private static volatile File tempDirectory;

	/**
	 * 设置平台工作目录（服务器及GDT启动时设置）
	 */
	public static void setTempDirectory(File directory) {
		tempDirectory = directory;
	}

	public static File getTempDirectory() {
		// The volatile field is read once into a local, so the null check and the return use the
		// same value even if another thread sets it meanwhile.
		File directory = tempDirectory;
		return directory != null ? directory : org.apache.commons.io.FileUtils.getTempDirectory();
	}

	public static String getTempDirectoryPath() {
		return getTempDirectory().getAbsolutePath();
	}

	/**
	 * 在工作目录下创建一个新的临时目录
	 */
	public static File mkTempDir() {
		// A random UUID name gives each call a distinct directory under the working directory.
		File dir = new File(getTempDirectory(), UUID.randomUUID().toString());
		dir.mkdirs();
		return dir;
	}

	public static Document readFileToDocument(File file) {
		try {
			return new SAXReader().read(file);
		} catch (DocumentException e) {
			// The message carries the absolute path of the file that failed.
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取XML文件%s错误", file.getAbsolutePath()), e);
		}
	}

	public static Document parseStringToDocument(String text) {
		try {
			return DocumentHelper.parseText(text);
		} catch (DocumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析XML文本错误", e);
		}
	}

	/**
	 * 以UTF-8写出XML文档，保留文档原有的文本与空白
	 */
	public static void writeDocumentToFile(File file, Document document) {
		// A bare OutputFormat is used rather than a pretty-print format, so no indentation or
		// trimming is added and the document's own whitespace is written as is.
		OutputFormat format = new OutputFormat();
		format.setEncoding("UTF-8");
		// Missing parent directories are created first. A bare file name has no parent and skips
		// this step.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// try-with-resources closes the stream after the flush, and also closes it when writing
		// fails.
		try (OutputStream out = new FileOutputStream(file)) {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(document);
			writer.flush();
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("写入XML文件%s错误", file.getAbsolutePath()), e);
		}
	}
}
