/*
 * Reads an Enum element into a GOT_Enum. The inherited parser creates the entity and reads its id,
 * name and XML. The label and display settings are then added, along with one item per EnumItem,
 * each of which must have an integer Value.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Enum实体解析器，EnumItems/EnumItem的Value属性为枚举值
 */
public class Dom4jEnumParser extends Dom4jParserBase<GOT_Enum> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Enum".equals(element.getName());
	}

	/**
	 * Items are appended in document order, so enumItems matches the order of the XML.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public GOT_Enum parser(Element element) {
		GOT_Enum enumEntity = super.parser(element);
		enumEntity.label = getLabelProperty(element);
		enumEntity.displayLength = getDisplayLengthProperty(element);
		enumEntity.displayStyle = getDisplayStyleProperty(element);
		for (Element itemElement : (List<Element>) element.selectNodes("./EnumItems/EnumItem")) {
			GOT_Enum.GOT_EnumItem enumItem = enumEntity.new GOT_EnumItem();
			initNode(enumItem, itemElement);
			enumItem.label = getLabelProperty(itemElement);
			String valueText = getPropertyValue(itemElement, "Value");
			// The check runs before parsing, so a missing or blank Value gives a named error
			// instead of a parse failure.
			if (StringUtils.isBlank(valueText)) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("枚举【%s】枚举项【%s】Value属性为空", enumEntity.getName(), enumItem.getName()));
			}
			// Surrounding spaces are dropped, so " 3 " gives 3; text that is not an integer, such
			// as "A", throws NumberFormatException without being wrapped in ERPException.
			enumItem.value = Integer.parseInt(valueText.trim());
			enumEntity.enumItems.add(enumItem);
		}
		return enumEntity;
	}
}
