/*
 * Menu item entity that points at a form by id; its label falls back to the form's label, then to
 * the entity name.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang.StringUtils;

/**
 * 菜单项实体，menuitems目录下的XML文件，Form属性引用菜单项打开的Form
 */
public class GOT_MenuItem extends GOT_Entity {
	protected String label;
	protected String form_refid;

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label))
			return label;
		GOT_Form form = getRefForm();
		return form != null ? form.getLabel() : getName();
	}
	/**
	 * Resolved through GOTManager on every call; null when no form id is set.
	 */
	public GOT_Form getRefForm() {
		if (StringUtils.isBlank(form_refid))
			return null;
		return ObjectContainer.getInstance(GOTManager.class).getForm(form_refid);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.MenuItem;
	}
}
