package dravedor.gdt.hql;

/*
 * HQL接口
 */
public interface IHQL {
	
	/* HQL语句 --- 开始 */
	public static final String KEY_SELECT = "SELECT";
	/**
	 * Keys are kept in upper case. getKeyList compares against them in upper case and returns them
	 * in lower case.
	 */
	public static final String KEY_FROM = "FROM";
	public static final String KEY_WHERE = "WHERE";
	/**
	 * These two keys contain a space, so completing them inserts both words.
	 */
	public static final String KEY_ORDER_BY = "ORDER BY";
	public static final String KEY_GROUP_BY = "GROUP BY";
	public static final String KEY_UPDATE = "UPDATE";
	public static final String KEY_SET = "SET";
	public static final String KEY_DELETE = "DELETE";
	public static final String KEY_INSERT = "INSERT";
	/* HQL语句 --- 结束 */
	
	/* GROUP_BY语句 --- 开始 */
	public static final String GROUP_BY_HAVING = "HAVING";
	/* GROUP_BY语句 --- 结束 */
	
	/* PERCISE语句 --- 开始 */
	public static final String KEY_AND = "AND";
	public static final String KEY_OR = "OR";
	/* PERCISE语句 --- 结束 */
	
	/* FROM语句 --- 开始 */
	public static final String FROM_AS = "AS";
	/* FROM语句 --- 结束 */
	
	/* ORDER_BY语句 --- 开始 */
	public static final String ORDER_BY_DESC = "DESC";
	public static final String ORDER_BY_ASC = "ASC";
	/**
	 * getKeyList offers BETWEEN on its own, apart from the ORDER BY keys.
	 */
	public static final String BETWEEN = "BETWEEN";
	/* ORDER_BY语句 --- 结束 */
	
	/* SELECT语句 --- 开始 */
	public static final String SELECT_DISTINCT = "DISTINCT";
	/* SELECT语句 --- 结束 */
	
	/* 聚合函数语句 --- 开始 */
	public static final String FUNCTION_COUNT = "COUNT";
	public static final String FUNCTION_MIN = "MIN";
	public static final String FUNCTION_MAX = "MAX";
	public static final String FUNCTION_SUM = "SUM";
	public static final String FUNCTION_AVG = "AVG";
	/* 聚合函数语句 --- 结束 */
	
	/** HQL查询语句 */
	public static final int HQL_TYPE_QUERY = 1;
	/** HQL修改语句 */
	public static final int HQL_TYPE_UPDATE = 2;
	/** HQL删除语句 */
	public static final int HQL_TYPE_DELETE = 3;
	/** HQL插入语句 */
	public static final int HQL_TYPE_INSERT = 4;
}
