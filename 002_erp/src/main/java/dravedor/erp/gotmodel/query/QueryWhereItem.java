/*
 * A single query condition: either a field value or a raw HQL expression, plus status, connector
 * and bracket settings, with setValue turning typed values into text.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.sql.Time;
import java.sql.Timestamp;

/**
 * 查询条件：字段及查询值（查询值的写法见QueryBuilder），或直接写出的HQL条件表达式
 */
public class QueryWhereItem extends QueryAbstractItem {
	private static final long serialVersionUID = 1L;

	//查询值
	public String fieldValue = "";
	//HQL条件表达式，不为空时代替字段及查询值
	public String expression;
	//标签，区分同一字段的多个查询条件
	public String tag = "";
	public QueryWhereStatus status = QueryWhereStatus.Open;
	public QueryWhereAndOr andOr = QueryWhereAndOr.And;
	public QueryWhereLeftBracket leftBracket = QueryWhereLeftBracket.None;
	public QueryWhereRightBracket rightBracket = QueryWhereRightBracket.None;

	/**
	 * 设置查询值：日期、时间、日期时间转换为文本，空值为空串（不作为条件）
	 */
	public void setValue(Object value) {
		if (value == null) {
			fieldValue = "";
		} else if (value instanceof Timestamp) {
			fieldValue = DataTypeHelper.castToString(DravedorDataType.TypeDateTime, value);
		} else if (value instanceof Time) {
			fieldValue = DataTypeHelper.castToString(DravedorDataType.TypeTime, value);
		} else if (value instanceof java.util.Date) {
			fieldValue = DataTypeHelper.castToString(DravedorDataType.TypeDate, value);
		} else {
			// Any other value, such as a number or a string, is stored through its toString text.
			fieldValue = value.toString();
		}
	}

	public QueryWhereItem copy() {
		return (QueryWhereItem) copyItem();
	}
}
