/*
 * Base for layer report classes; its static entry point turns a client report call into a
 * registered print task.
 */
package dravedor.erp.gotmodel.report;

import dravedor.erp.framework.core.LayeredObject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.form.remote.CommandArg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 报表类（层中的Report_&lt;报表名&gt;）的基类
 */
public abstract class DravedorReport implements LayeredObject {

	/**
	 * 客户端调用报表：以查询条件登记打印任务，返回任务标识
	 */
	public static String callReport(String strCondition, CommandArg arg) {
		// The LinkedHashMap keeps condition before arg; the task is registered with the print
		// button enabled, and its id is returned to the caller.
		Map<String, Object> queryParameters = new LinkedHashMap<>();
		queryParameters.put("condition", strCondition);
		queryParameters.put("arg", arg);
		return ObjectContainer.getInstance(ReportManager.class).registerPrintTask(true, queryParameters);
	}
}
