/*
 * Reads a MenuItem element and records its label and the id of the Form entity it opens.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * MenuItem实体解析器，Form属性引用打开的Form
 */
public class Dom4jMenuItemParser extends Dom4jParserBase<GOT_MenuItem> {

	@Override
	public boolean supports(Element element) {
		return element != null && "MenuItem".equals(element.getName());
	}

	/**
	 * The form is kept as an entity id only and is resolved elsewhere; it is null if there is no
	 * Form property.
	 */
	@Override
	public GOT_MenuItem parser(Element element) {
		GOT_MenuItem menuItem = super.parser(element);
		menuItem.label = getLabelProperty(element);
		menuItem.form_refid = getPropertyRefEntityId(element, "Form");
		return menuItem;
	}
}
