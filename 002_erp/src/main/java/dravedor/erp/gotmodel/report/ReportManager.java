/*
 * Finds the reports bound to a form by parsing each report entity's XML, and keeps print tasks in
 * a concurrent map keyed by random UUID strings so that several threads can register tasks.
 */
package dravedor.erp.gotmodel.report;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 报表（打印格式）：画面的报表为属性Form引用（refentityid）该画面的Report实体；打印任务按标识保存打印参数
 */
public class ReportManager {

	/**
	 * Each value holds printButtonEnable and queryParameters under those keys; entries are added
	 * only by registerPrintTask.
	 */
	private final Map<String, Map<String, Object>> printTasks = new ConcurrentHashMap<>();

	/**
	 * 画面的报表（reportName不为空时只取该名称的），每项为id、name、label及displayValue
	 */
	public List<Map<String, String>> getReportsByForm(String formId, String reportName, String displayValue) {
		List<Map<String, String>> reports = new ArrayList<>();
		for (GOT_Report report : ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Report.class)) {
			// A null reportName keeps every report; otherwise only an exact, case-sensitive name
			// match passes.
			if (reportName != null && !reportName.equals(report.getName())) {
				continue;
			}
			Element form;
			try {
				// The XPath picks the Property element whose Name child is Form; its refentityid
				// attribute identifies the form the report belongs to.
				form = (Element) DocumentHelper.parseText(report.getEntityXml()).getRootElement().selectSingleNode("Properties/Property[Name='Form']");
			} catch (DocumentException e) {
				// Malformed XML in any one report stops the whole lookup rather than skipping that
				// report.
				throw new ERPException(ERPExceptionType.ERROR, String.format("解析报表【%s】错误", report.getName()), e);
			}
			// Reports with no Form property, or bound to another form, are skipped; formId must
			// not be null, since equals is called on it.
			if (form == null || !formId.equals(form.attributeValue("refentityid"))) {
				continue;
			}
			Map<String, String> item = new LinkedHashMap<>();
			item.put("id", report.getId());
			item.put("name", report.getName());
			item.put("label", report.getLabel());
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
