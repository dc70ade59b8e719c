/*
 * Carries what a print request needs and collects parameter batches. The constructor fixes the
 * form id, display value and a parameters map, and each addBatch appends a snapshot of that map to
 * queryParameters. printReports starts empty and callers fill the list returned by its getter.
 * reportList and printTaskId stay null until set.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 打印画面的报表：画面、显示值、指定的打印格式（为空时为画面的全部格式）及查询参数；
 * 每次addBatch把当前查询参数加入一批，打印任务按批打印
 */
public class PrintReportArg implements Serializable {
	private static final long serialVersionUID = 1L;

	private String formId;
	private String displayValue;
	private Map<String, Object> parameters;
	/**
	 * The getter returns this live list, so report names added by callers end up here.
	 */
	private List<String> printReports = new ArrayList<>();
	private boolean printButtonEnable = true;
	private List<Map<String, String>> reportList;
	private List<Map<String, Object>> queryParameters = new ArrayList<>();
	private String printTaskId;

	public PrintReportArg(String formId, String displayValue, Map<String, Object> parameters) {
		this.formId = formId;
		this.displayValue = displayValue;
		this.parameters = parameters;
	}

	public String getFormId() {
		return formId;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public List<String> getPrintReports() {
		return printReports;
	}

	public boolean isPrintButtonEnable() {
		return printButtonEnable;
	}

	public List<Map<String, String>> getReportList() {
		return reportList;
	}

	public void setReportList(List<Map<String, String>> reportList) {
		this.reportList = reportList;
	}

	public void addBatch() {
		// Copying into a LinkedHashMap freezes the current values and key order. Later changes to
		// the shared parameters map therefore do not alter earlier batches. When parameters is
		// null, a null batch is appended.
		queryParameters.add(parameters == null ? null : new LinkedHashMap<>(parameters));
	}

	public List<Map<String, Object>> getQueryParameters() {
		return queryParameters;
	}

	public String getPrintTaskId() {
		return printTaskId;
	}

	public void setPrintTaskId(String printTaskId) {
		this.printTaskId = printTaskId;
	}
}
