/*
 * Loads an XML file into a dom4j Document through a SAXReader set to UTF-8 encoding, kept in a
 * static helper class that cannot be instantiated.
 */
package core.util;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * dom4j 工具
 */
public final class Dom4jUtil {

	private Dom4jUtil() {
	}

	/**
	 * 读取 XML 文件
	 */
	public static Document loadDocument(File xmlFile) throws DocumentException {
		SAXReader reader = new SAXReader();
		reader.setEncoding("UTF-8");
		return reader.read(xmlFile);
	}
}
