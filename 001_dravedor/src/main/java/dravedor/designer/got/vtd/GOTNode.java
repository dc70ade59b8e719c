package dravedor.designer.got.vtd;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;

/**
 * 设计器读取的GOT实体XML节点：在服务器的GOT节点（id、name、XML片段）之上，提供节点类型、
 * 所属实体、创建层、修改层及以本节点为起点的XPath选取
 */
public class GOTNode extends dravedor.erp.framework.vtd.GOTNode {

	GOTNode(VTDNav nav) {
		super(nav);
	}

	/**
	 * 节点类型，即元素名称，如Table、TableField、FormDataSource
	 */
	public String getNodeType() {
		try {
			return nav.toString(nav.getCurrentIndex());
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, "读取GOT节点类型错误", e);
		}
	}

	public String getCreatedLayer() {
		return getAttribute(nav, "createdLayer");
	}

	public String getModifiedLayer() {
		return getAttribute(nav, "modifiedLayer");
	}

	/**
	 * 节点所属的实体，即实体XML的根元素
	 */
	public EntityNode getEntity() {
		VTDNav root = nav.cloneNav();
		try {
			root.toElement(VTDNav.ROOT);
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, "定位GOT实体错误", e);
		}
		return new EntityNode(root);
	}

	/**
	 * 按XPath选取节点，相对路径以本节点为起点，如"./TableIndexItem[@modifiedLayer = 'plg']"
	 */
	public List<GOTNode> selectNodes(String xpath) {
		List<GOTNode> nodes = new ArrayList<>();
		for (VTDNav node : select(xpath, false)) {
			nodes.add(new GOTNode(node));
		}
		return nodes;
	}

	/**
	 * 选取的各节点上的导航器
	 * 
	 * @param first 是否只取第一个
	 */
	List<VTDNav> select(String xpath, boolean first) {
		List<VTDNav> navs = new ArrayList<>();
		VTDNav navigator = nav.cloneNav();
		AutoPilot autoPilot = new AutoPilot(navigator);
		try {
			autoPilot.selectXPath(xpath);
			while (autoPilot.evalXPath() != -1) {
				navs.add(navigator.cloneNav());
				if (first) {
					break;
				}
			}
		} catch (VTDException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("GOT节点%s选取节点%s错误", getId(), xpath), e);
		}
		return navs;
	}

	static String getAttribute(VTDNav nav, String name) {
		try {
			int index = nav.getAttrVal(name);
			return index == -1 ? null : nav.toString(index);
		} catch (NavException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取GOT节点属性%s错误", name), e);
		}
	}
}
