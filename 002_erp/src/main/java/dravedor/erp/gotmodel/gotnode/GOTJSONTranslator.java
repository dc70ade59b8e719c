/*
 * Builds the client-side JSON for a solution's main menu from the GOT_Menu held by GOTManager. It
 * walks the menu node tree recursively. Menu item nodes are resolved to their menu item and form
 * ids, and all other nodes become groups that hold their children. If no such menu exists, an
 * empty array is returned.
 */
package dravedor.erp.gotmodel.gotnode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.List;

/**
 * GOT实体转换为客户端使用的JSON
 */
public class GOTJSONTranslator {

	/**
	 * 方案主菜单（名为"&lt;方案名&gt;.MainMenu"的Menu实体）的JSON数组，
	 * 每个节点含id、name、label，菜单项节点含menuItemId、formId，子菜单含children
	 */
	public String translatorSolutionMainMenu(String solutionName) {
		// The lookup is by name: for a solution "Sales" it looks up the Menu named
		// "Sales.MainMenu".
		GOT_Entity menu = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Menu, solutionName + ".MainMenu");
		// Both a missing entity and an entity that is not a GOT_Menu give "[]".
		if (!(menu instanceof GOT_Menu))
			return new JSONArray().toJSONString();
		return translatorMenuNodes(((GOT_Menu) menu).getMenuNodes()).toJSONString();
	}

	private JSONArray translatorMenuNodes(List<GOT_Menu.MenuNode> menuNodes) {
		JSONArray nodes = new JSONArray();
		for (GOT_Menu.MenuNode menuNode : menuNodes) {
			// The true flag makes fastjson keep insertion order, so the keys come out as id, name,
			// label and then the rest.
			JSONObject node = new JSONObject(true);
			node.put("id", menuNode.getId());
			node.put("name", menuNode.getName());
			node.put("label", menuNode.getLabel());
			if (menuNode.isMenuItem()) {
				GOT_MenuItem menuItem = menuNode.getRefMenuItem();
				// A menu item node whose item cannot be resolved is skipped completely, so no
				// partial JSON object is added for it.
				if (menuItem == null)
					continue;
				node.put("menuItemId", menuItem.getId());
				GOT_Form form = menuItem.getRefForm();
				// When the menu item has no resolvable form, formId is still written, with a null
				// value.
				node.put("formId", form != null ? form.getId() : null);
			} else {
				// Any node that is not a menu item is treated as a group, and its children are
				// converted recursively; a group with no children gives an empty array.
				node.put("children", translatorMenuNodes(menuNode.getChildMenuNodes()));
			}
			nodes.add(node);
		}
		return nodes;
	}
}
