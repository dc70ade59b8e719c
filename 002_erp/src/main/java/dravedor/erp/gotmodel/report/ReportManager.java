package dravedor.erp.gotmodel.report;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 报表（打印格式）：画面的报表为属性Form引用该画面的Report实体；打印任务按标识保存打印参数
 */
public class ReportManager {

	private final Map<String, Map<String, Object>> printTasks = new ConcurrentHashMap<>();

	/**
	 * 画面的报表（reportName不为空时只取该名称的），每项为id、name、label及displayValue
	 */
	public List<Map<String, String>> getReportsByForm(String formId, String reportName, String displayValue) {
		List<Map<String, String>> reports = new ArrayList<>();
		for (String reportXml : new LayeredGOTLocatorImpl().getEntityDocumentMap(EntityType.Report).values()) {
			Element report;
			try {
				Document document = DocumentHelper.parseText(reportXml);
				report = document.getRootElement();
			} catch (DocumentException e) {
				continue;
			}
			Element form = (Element) report.selectSingleNode("Properties/Property[Name='Form']");
			if (form == null || !formId.equals(form.attributeValue("refentityid"))) {
				continue;
			}
			if (reportName != null && !reportName.equals(report.attributeValue("name"))) {
				continue;
			}
			Element label = (Element) report.selectSingleNode("Properties/Property[Name='Label']");
			Map<String, String> item = new LinkedHashMap<>();
			item.put("id", report.attributeValue("id"));
			item.put("name", report.attributeValue("name"));
			item.put("label", label == null ? report.attributeValue("name") : label.elementText("Value"));
			item.put("displayValue", displayValue);
			reports.add(item);
		}
		return reports;
	}

	/**
	 * 登记打印任务，返回任务标识
	 */
	public String registerPrintTask(boolean printButtonEnable, Object queryParameters) {
		String printTaskId = UUID.randomUUID().toString();
		Map<String, Object> printTask = new LinkedHashMap<>();
		printTask.put("printButtonEnable", printButtonEnable);
		printTask.put("queryParameters", queryParameters);
		printTasks.put(printTaskId, printTask);
		return printTaskId;
	}
}
