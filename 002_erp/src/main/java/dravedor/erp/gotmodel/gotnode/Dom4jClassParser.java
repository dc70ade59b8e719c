/*
 * Claims elements named Class; building the entity is left to the inherited reflective parser,
 * which is not overridden here.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * Class实体解析器
 */
public class Dom4jClassParser extends Dom4jParserBase<GOT_Class> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Class".equals(element.getName());
	}
}
