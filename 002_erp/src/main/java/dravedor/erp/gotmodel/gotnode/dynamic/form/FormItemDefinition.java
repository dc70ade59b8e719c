/*
 * Describes a form item to inject into a form. It records the item's solution, form, type, id and
 * name, its placement by parent id and preceding sibling id, its properties, and nested child
 * definitions. Children are created only through addChildFormItem, which copies the solution and
 * form and sets the parent id, so a whole subtree stays in one form.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 方案插件注入Form的FormItem定义：注入到parentId所指FormItem之下、prevSiblingId所指FormItem之后，
 * 可带下级FormItem
 */
public class FormItemDefinition {

	/**
	 * FormItem类型，名称即Form XML中FormItem的type属性
	 */
	public enum FormItemType {
		StringEditor, LongEditor, DecimalEditor, DateEditor, TimeEditor, DateTimeEditor, BooleanEditor, EnumEditor,
		Text, FieldGroup, Button, MenuItemButton, SubFormButton, ButtonGroup, ButtonMenu, DataGrid, Group, DividedBox,
		Tab, TabPage, Image, Plugin, Table, TableRow, TableCell
	}

	private final String solutionName;
	private final String formId;
	private final FormItemType formItemType;
	private final String id;
	private final String name;
	private final String parentId;
	private final String prevSiblingId;
	/**
	 * Properties keep their insertion order; getProperties hands out a read-only view of this
	 * list.
	 */
	private final List<GOTProperty> properties = new ArrayList<>();
	private final List<FormItemDefinition> childFormItemDefinitions = new ArrayList<>();

	public FormItemDefinition(String solutionName, String formId, FormItemType formItemType, String id, String name,
			String parentId, String prevSiblingId) {
		this.solutionName = solutionName;
		this.formId = formId;
		this.formItemType = formItemType;
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.prevSiblingId = prevSiblingId;
	}

	/**
	 * Returns this, so several properties can be chained onto one definition.
	 */
	public FormItemDefinition addProperty(GOTProperty property) {
		properties.add(property);
		return this;
	}

	/**
	 * 添加下级FormItem，下级与本FormItem属于同一方案、同一Form
	 */
	public FormItemDefinition addChildFormItem(FormItemType childFormItemType, String childId, String childName) {
		// The child's parent id is this item's id and its previous sibling id is null.
		FormItemDefinition child = new FormItemDefinition(solutionName, formId, childFormItemType, childId, childName, id, null);
		childFormItemDefinitions.add(child);
		// Returns the child, not this, so any chained calls after it act on the child.
		return child;
	}

	public String getSolutionName() {
		return solutionName;
	}
	public String getFormId() {
		return formId;
	}
	public FormItemType getFormItemType() {
		return formItemType;
	}
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getParentId() {
		return parentId;
	}
	public String getPrevSiblingId() {
		return prevSiblingId;
	}
	public List<GOTProperty> getProperties() {
		return Collections.unmodifiableList(properties);
	}
	public List<FormItemDefinition> getChildFormItemDefinitions() {
		return Collections.unmodifiableList(childFormItemDefinitions);
	}
}
