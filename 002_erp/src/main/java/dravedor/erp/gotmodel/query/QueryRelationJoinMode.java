/*
 * Join modes for related query tables; toHqlString yields a keyword only for the two EXISTS
 * subquery modes and an empty string for every other mode.
 */
package dravedor.erp.gotmodel.query;

/**
 * 连表方式：None-不连表（并列的from），InnerJoin、LeftJoin-with连接，ExistJoin、NotExistJoin-[not] exists子查询
 */
public enum QueryRelationJoinMode {
	None,
	InnerJoin,
	LeftJoin,
	ExistJoin,
	NotExistJoin;

	/**
	 * 子查询连接的HQL关键字
	 */
	public String toHqlString() {
		switch (this) {
		case ExistJoin:
			return "EXISTS";
		case NotExistJoin:
			return "NOT EXISTS";
		default:
			return "";
		}
	}
}
