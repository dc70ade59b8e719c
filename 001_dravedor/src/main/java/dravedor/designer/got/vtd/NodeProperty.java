/*
 * Wraps a VTD-XML navigator positioned on a GOT Property element and reads the property's name,
 * its reference attributes and the GOT node it belongs to. getName and getGOTNode move only a
 * clone of the navigator, so the stored position stays where it is.
 */
package dravedor.designer.got.vtd;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

/**
 * GOT节点的属性：Properties下的Property元素，名称为其Name子元素，
 * 引用其他实体或内部节点时带有refentityid、refinnerid属性
 */
public class NodeProperty {

	private final VTDNav nav;

	NodeProperty(VTDNav nav) {
		this.nav = nav;
	}

	public String getName() {
		VTDNav navigator = nav.cloneNav();
		try {
			if (!navigator.toElement(VTDNav.FIRST_CHILD, "Name")) {
				return null;
			}
			int text = navigator.getText();
			// If there is no Name child the result is null. If the Name element has no text,
			// getText returns -1 and the result is an empty string.
			return text == -1 ? "" : navigator.toNormalizedString(text);
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, "读取GOT属性名称错误", e);
		}
	}

	public String getRefEntityId() {
		return GOTNode.getAttribute(nav, "refentityid");
	}

	public String getRefInnerId() {
		return GOTNode.getAttribute(nav, "refinnerid");
	}

	/**
	 * 属性所属的GOT节点（Properties元素的父元素）
	 */
	public GOTNode getGOTNode() {
		VTDNav navigator = nav.cloneNav();
		try {
			navigator.toElement(VTDNav.PARENT);
			// The parent is normally Properties and is stepped over to reach the node. If the
			// property sits directly under some other element, that element is taken as the node.
			if ("Properties".equals(navigator.toString(navigator.getCurrentIndex()))) {
				navigator.toElement(VTDNav.PARENT);
			}
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, "定位GOT属性所属节点错误", e);
		}
		return new GOTNode(navigator);
	}
}
