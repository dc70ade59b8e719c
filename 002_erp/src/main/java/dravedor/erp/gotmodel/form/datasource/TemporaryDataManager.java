/*
 * Contract for temporary data-source rows, kept per root data source. Implementations append rows,
 * remove or read rows by either a Predicate or a QueryTable, and run a QueryTable with optional
 * paging into a FormDataSourceGroupResult. DravedorForm.doRecordRestore uses the Predicate form of
 * queryData.
 */
package dravedor.erp.gotmodel.form.datasource;

import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.query.QueryTable;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * 临时表数据源的数据（按画面、数据源及用户会话保存）：记录为字段名 -&gt; 值，必须含RecId、RecVersion
 */
public interface TemporaryDataManager {

	void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList);

	void cleanData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> wherePredicate);

	void cleanData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable);

	List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable);

	List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> wherePredicate);

	FormDataSourceGroupResult executeQuery(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst);
}
