/*
 * Request for loading or restoring a data-source group. When DravedorFormLookupHelper orders them,
 * the keys of arg must be integer strings.
 */
package dravedor.erp.gotmodel.form.datasource;

import java.io.Serializable;
import java.util.Map;

/**
 * 数据源组（根数据源及其连接的数据源）的请求参数：组别名、记录数，
 * arg为记录序号（"0"、"1"...）-&gt; 记录的值（如recId）
 */
public class FormDataSourceGroupArg implements Serializable {
	private static final long serialVersionUID = 1L;

	public String groupAlias;
	public int recordCounts;
	public Map<String, Object> arg;
}
