package dravedor.erp.framework.vtd;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.ximpleware.NavException;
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

	public String getId() {
		return getAttribute("id");
	}

	public String getName() {
		return getAttribute("name");
	}

	/**
	 * 本节点元素的XML文本
	 */
	public String dumpFragment() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			nav.dumpFragment(out);
		} catch (NavException | IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, "读取GOT节点XML片段错误", e);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private String getAttribute(String name) {
		try {
			int index = nav.getAttrVal(name);
			return index == -1 ? null : nav.toString(index);
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取GOT节点属性%s错误", name), e);
		}
	}
}
