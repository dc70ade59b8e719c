/*
 * Thin static wrappers over VTDUtils. One reads a whole XML file into memory and parses it. The
 * other reads an attribute of the element the navigator is currently on.
 */
package info.dravedor.utils;

import com.ximpleware.VTDNav;

import dravedor.gdt.util.VTDUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * 以 VTD 读取 XML 文件
 */
public final class VTDUtil {

	private VTDUtil() {
	}

	/**
	 * 解析 XML 文件，游标位于根元素
	 */
	public static VTDNav parse(File xmlFile) {
		try {
			// The whole file is read into one byte array before it is parsed, so memory use grows
			// with the file size.
			return VTDUtils.parseXML(Files.readAllBytes(xmlFile.toPath()));
		} catch (IOException e) {
			// Read failures are rethrown unchecked, with the file path in the message.
			throw new UncheckedIOException(String.format("读取%s文件错误", xmlFile), e);
		}
	}

	/**
	 * 当前元素的属性值，没有该属性时为 null
	 */
	public static String getAttributeValue(VTDNav nav, String attributeName) {
		return VTDUtils.getAttributeValue(nav, attributeName);
	}
}
