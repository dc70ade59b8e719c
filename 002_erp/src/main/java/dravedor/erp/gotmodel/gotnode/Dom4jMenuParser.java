/*
 * Reads a Menu element into a GOT_Menu whose nodes form a tree that mirrors the nested MenuNode
 * elements. The entity comes from the inherited parser, and parserMenuNodes then walks the tree
 * depth-first, filling each list in document order.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

/**
 * Menu实体解析器，MenuNode可逐级嵌套
 */
public class Dom4jMenuParser extends Dom4jParserBase<GOT_Menu> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Menu".equals(element.getName());
	}

	@Override
	public GOT_Menu parser(Element element) {
		GOT_Menu menu = super.parser(element);
		menu.label = getLabelProperty(element);
		parserMenuNodes(menu, element, menu.menuNodes);
		return menu;
	}

	/**
	 * elements("MenuNode") returns only direct children, so each level is handled by one call, and
	 * the recursion ends at nodes with no MenuNode children.
	 */
	@SuppressWarnings("unchecked")
	private void parserMenuNodes(GOT_Menu menu, Element parentElement, List<GOT_Menu.MenuNode> menuNodes) {
		for (Element nodeElement : (List<Element>) parentElement.elements("MenuNode")) {
			GOT_Menu.MenuNode menuNode = menu.new MenuNode();
			initNode(menuNode, nodeElement);
			menuNode.label = getLabelProperty(nodeElement);
			// A node with no MenuItem property has a null reference here.
			menuNode.menuItem_refid = getPropertyRefEntityId(nodeElement, "MenuItem");
			// Children are filled in before the node is added to its parent list, so a node is
			// complete by the time it is added.
			parserMenuNodes(menu, nodeElement, menuNode.childMenuNodes);
			menuNodes.add(menuNode);
		}
	}
}
