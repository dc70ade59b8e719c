/*
 * Both counts stay 0 when the lookup helper returns early with an empty list.
 */
package dravedor.erp.gotmodel.form.datasource;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 数据源组的查询结果：记录（字段名首字母小写 -&gt; 值）、本次返回的记录数及符合条件的记录总数
 */
public class FormDataSourceGroupResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public List<Map<String, Object>> dataResult;
	public int recordCounts;
	public int maxCounts;
}
