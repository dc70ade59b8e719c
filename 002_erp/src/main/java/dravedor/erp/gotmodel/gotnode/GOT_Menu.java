/*
 * Menu entity built as a tree of nodes. A node with a non-blank menu item id refers to that menu
 * item, resolved through GOTManager on each call; any other node acts as a submenu holding nested
 * nodes. A node's label falls back from its own label to the menu item's label, then to the node
 * name.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 菜单实体，menus目录下的XML文件：MenuNode带MenuItem属性时引用菜单项实体，否则为子菜单（可再含MenuNode）
 */
public class GOT_Menu extends GOT_Entity {
	protected String label;
	protected List<MenuNode> menuNodes = new ArrayList<GOT_Menu.MenuNode>();

	public class MenuNode extends GOT_Inner {
		protected String label;
		protected String menuItem_refid;
		protected List<MenuNode> childMenuNodes = new ArrayList<GOT_Menu.MenuNode>();

		/**
		 * A blank id counts as no menu item, so getRefMenuItem returns null and the label falls
		 * back to the name.
		 */
		public boolean isMenuItem() {
			return StringUtils.isNotBlank(menuItem_refid);
		}
		public GOT_MenuItem getRefMenuItem() {
			if (!isMenuItem())
				return null;
			return ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuItem_refid);
		}
		public String getLabel() {
			if (StringUtils.isNotBlank(label))
				return label;
			GOT_MenuItem menuItem = getRefMenuItem();
			return menuItem != null ? menuItem.getLabel() : getName();
		}
		/**
		 * Read-only view; nesting can go to any depth because the children are MenuNode too.
		 */
		public List<MenuNode> getChildMenuNodes() {
			return Collections.unmodifiableList(childMenuNodes);
		}
	}

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label))
			return label;
		return getName();
	}
	public List<MenuNode> getMenuNodes() {
		return Collections.unmodifiableList(menuNodes);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Menu;
	}
}
