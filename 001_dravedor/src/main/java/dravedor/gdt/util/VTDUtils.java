/*
 * Wraps VTD-XML parsing and cursor navigation. A VTDNav is built from a file or a byte array,
 * moved between elements, read for names and attributes, or dumped back to text. The navigation
 * methods move the cursor of the given VTDNav, so getName and getAttributes report on wherever the
 * last move left it. Some methods rethrow checked NavException and XPath errors as
 * IllegalArgumentException, putting the element name, direction or XPath into the message.
 */
package dravedor.gdt.util;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("Duplicates")
public abstract class VTDUtils {

	/**
	 * XML转VTDNav
	 *
	 * @param xmlPath XML路径
	 * @return VTDNav
	 */
	public static VTDNav parseXML(Path xmlPath) throws IOException, VTDException {
		// A null or missing path fails with FileNotFoundException before anything is read;
		// otherwise the whole file is loaded into memory.
		if (xmlPath == null || Files.notExists(xmlPath)) {
			throw new FileNotFoundException(String.format("%s文件未找到！", xmlPath));
		}
		byte[] docBytes = Files.readAllBytes(xmlPath);
		return parseXML(docBytes);
	}

	/**
	 * XML转VTDNav
	 *
	 * @param xml XML
	 * @return VTDNav
	 */
	public static VTDNav parseXML(byte[] xml) {
		try {
			VTDGen gen = new VTDGen();
			gen.setDoc(xml);
			// Passing false turns off namespace awareness, so prefixed names are matched as
			// literal text.
			gen.parse(false);
			return gen.getNav();
		} catch (ParseException e) {
			throw new IllegalArgumentException("VTD解析XML错误", e);
		}
	}


	public static String getName(VTDNav nav) throws NavException {
		// The token at the cursor is the current element, so this returns that element's name.
		return nav.toString(nav.getCurrentIndex());
	}

	public static boolean hasAttribute(VTDNav nav, String attributeName) throws NavException {
		return nav.hasAttr(attributeName);
	}

	public static String getAttributeValue(VTDNav nav, String attributeName) {
		try {
			String value = null;
			int valueIndex = nav.getAttrVal(attributeName);
			// An index of -1 means the attribute is absent, which is reported as null rather than
			// as an error.
			if (valueIndex != -1) {
				value = nav.toString(valueIndex);
			}
			return value;
		} catch (NavException e) {
			throw new IllegalArgumentException(String.format("VTD获取属性【%s】值错误", attributeName), e);
		}
	}

	public static Map<String, String> getAttributes(VTDNav nav) throws PilotException, NavException {

		Map<String, String> attributes = new LinkedHashMap<>();

		// The pilot walks each attribute of the current element in document order, and the
		// LinkedHashMap keeps that order.
		AutoPilot pilot = new AutoPilot(nav);
		pilot.selectAttr("*");

		int index = -1;
		while ((index = pilot.iterateAttr()) != -1) {
			String attrName = nav.toString(index);
			// Each value is looked up again by name on the current element.
			int valueIndex = nav.getAttrVal(attrName);
			if (valueIndex != -1) {
				attributes.put(attrName, nav.toString(valueIndex));
			} else {
				attributes.put(attrName, null);
			}
		}
		pilot.resetXPath();

		return attributes;
	}

	public static boolean toRootElement(VTDNav nav) throws NavException {
		return toElement(nav, null, VTDNav.ROOT);
	}

	public static boolean toParent(VTDNav nav) throws NavException {
		// When the cursor is already at the root, false is returned without trying to move.
		if (nav.getRootIndex() != nav.getCurrentIndex()) {
			return toElement(nav, null, VTDNav.P);
		}
		return false;
	}

	public static boolean toFirstChildElement(VTDNav nav) throws NavException {
		return toFirstChildElement(nav, null);
	}

	public static boolean toFirstChildElement(VTDNav nav, String elementName) throws NavException {
		return toElement(nav, elementName, VTDNav.FC);
	}

	public static boolean toPrevSiblingElement(VTDNav nav) throws NavException {
		return toPrevSiblingElement(nav, null);
	}

	public static boolean toPrevSiblingElement(VTDNav nav, String elementName) throws NavException {
		return toElement(nav, elementName, VTDNav.PS);
	}

	public static boolean toNextSiblingElement(VTDNav nav) throws NavException {
		return toNextSiblingElement(nav, null);
	}

	public static boolean toNextSiblingElement(VTDNav nav, String elementName) {
		// 移动到下一个同级元素
		return toElement(nav, elementName, VTDNav.NS);
	}

	private static boolean toElement(VTDNav nav, String elementName, int direction) {
		// The method locks on the navigator, so moves made through toElement and toXPathElement on
		// the same VTDNav do not interleave. The other methods here take no lock.
		synchronized (nav) {
			try {
				// A blank name moves to any element in that direction; otherwise the move only
				// goes to an element with that name. When false is returned, the cursor stays
				// where it was.
				if (StringUtils.isBlank(elementName)) {
					return nav.toElement(direction);
				} else {
					return nav.toElement(direction, elementName);
				}
			} catch (NavException e) {
				throw new IllegalArgumentException(String.format("VTD XML节点切换错误：elementName=%s, direction=%s", elementName, direction), e);
			}
		}
	}

	public static boolean toXPathElement(VTDNav nav, String xpath) {
		synchronized (nav) {
			try {
				AutoPilot pilot = new AutoPilot(nav);
				pilot.selectXPath(xpath);
				// evalXPath moves the cursor to the first match, so a true result leaves the
				// navigator there; resetXPath only rewinds the pilot.
				int index = pilot.evalXPath();
				pilot.resetXPath();
				return index != -1;
			} catch (XPathParseException | XPathEvalException | NavException e) {
				throw new IllegalArgumentException(String.format("XPath计算错误：%s", xpath), e);
			}
		}
	}

	public static String asXML(VTDNav nav) throws IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// The whole document is written out and decoded as UTF-8, wherever the cursor is.
			nav.dumpXML(out);
			out.flush();
			return out.toString("UTF-8");
		}
	}

	/**
	 * 获取指定的片段内容
	 *
	 * @param nav
	 * @return 片段XML
	 * @throws NavException
	 * @throws IOException
	 */
	public static String dumpFragment(VTDNav nav) throws NavException, IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			// Only the fragment of the current element is written out.
			nav.dumpFragment(bos);
			return bos.toString("utf-8");
		}
	}

	/**
	 * 将尖括号替换为XML实体
	 *
	 * @param content 需要转化的内容
	 * @return 转化后的内容
	 */
	public static String escapeChar(String content) {
		// content must not be null; for example, "a<b>" becomes "a&lt;b&gt;".
		return content.replace("<", "&lt;").replace(">", "&gt;");
	}
}
