package dravedor.erp.gotmodel.query;

import java.util.Map;

/**
 * HQL查询：语句及其命名参数
 */
public class QueryHqlObject {

	public String hql;

	public Map<String, Object> params;
}
