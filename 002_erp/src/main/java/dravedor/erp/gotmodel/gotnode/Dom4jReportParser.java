/*
 * Reads a Report element, adding only the label to what the inherited parser fills in.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * Report实体解析器
 */
public class Dom4jReportParser extends Dom4jParserBase<GOT_Report> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Report".equals(element.getName());
	}

	/**
	 * The Label property is optional, so label is null when it is absent.
	 */
	@Override
	public GOT_Report parser(Element element) {
		GOT_Report report = super.parser(element);
		report.label = getLabelProperty(element);
		return report;
	}
}
