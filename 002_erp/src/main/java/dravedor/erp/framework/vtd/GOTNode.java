/*
 * Wraps a VTD-XML navigator placed on one element and reads its attributes, its XML text and XPath
 * matches from it. parseNav builds the navigator from bytes. select runs the XPath on a clone, so
 * this node's cursor is not moved. getAttribute reads from whatever element the given navigator is
 * on.
 */
package dravedor.erp.framework.vtd;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.ParseException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

/**
 * GOT实体XML中的一个元素节点（VTD-XML读取）
 */
public class GOTNode {

	/**
	 * 定位在本节点元素上的导航器
	 */
	protected final VTDNav nav;

	protected GOTNode(VTDNav nav) {
		this.nav = nav;
	}

	/**
	 * 解析GOT实体XML，返回定位在根元素上的导航器
	 */
	protected static VTDNav parseNav(byte[] xmlBytes) {
		VTDGen gen = new VTDGen();
		gen.setDoc(xmlBytes);
		try {
			// parse(false) turns namespace handling off, so prefixed names are matched as written.
			gen.parse(false);
		} catch (ParseException e) {
			throw new ERPException(ERPExceptionType.ERROR, "解析GOT实体XML错误", e);
		}
		// The navigator returned here starts on the root element.
		return gen.getNav();
	}

	public String getId() {
		return getAttribute(nav, "id");
	}

	public String getName() {
		return getAttribute(nav, "name");
	}

	/**
	 * 本节点元素的XML文本
	 */
	public String dumpFragment() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Writes the bytes of the element at the cursor, its tags included.
			nav.dumpFragment(out);
		} catch (NavException | IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "读取GOT节点XML片段错误", e);
		}
		// The bytes are decoded as UTF-8.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * 按XPath选取节点，相对路径以本节点为起点，返回各节点上的导航器
	 * 
	 * @param first 是否只取第一个
	 */
	protected List<VTDNav> select(String xpath, boolean first) {
		List<VTDNav> navs = new ArrayList<>();
		// Cloning keeps AutoPilot from moving this node's own navigator.
		VTDNav navigator = nav.cloneNav();
		AutoPilot autoPilot = new AutoPilot(navigator);
		try {
			autoPilot.selectXPath(xpath);
			while (autoPilot.evalXPath() != -1) {
				// Each match is cloned, because evalXPath moves the same navigator on to the next
				// match.
				navs.add(navigator.cloneNav());
				if (first) {
					break;
				}
			}
		} catch (VTDException e) {
			// The node's id attribute goes into the message to show which node failed.
			throw new ERPException(ERPExceptionType.ERROR, String.format("GOT节点%s选取节点%s错误", getId(), xpath), e);
		}
		return navs;
	}

	/**
	 * 导航器所在元素的属性值，属性不存在时返回null
	 */
	public static String getAttribute(VTDNav nav, String name) {
		try {
			int index = nav.getAttrVal(name);
			// getAttrVal returns -1 when the attribute is absent. Otherwise toString decodes the
			// value at that token index.
			return index == -1 ? null : nav.toString(index);
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取GOT节点属性%s错误", name), e);
		}
	}
}
