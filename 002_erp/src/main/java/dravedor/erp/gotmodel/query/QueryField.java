/*
 * Immutable pair of an HQL output expression and its alias, stored exactly as passed to the
 * constructor.
 */
package dravedor.erp.gotmodel.query;

import java.io.Serializable;

/**
 * 输出字段：HQL表达式及其别名
 */
public class QueryField implements Serializable {
	private static final long serialVersionUID = 1L;

	private String expression;
	private String aliseName;

	public QueryField(String expression, String aliseName) {
		this.expression = expression;
		this.aliseName = aliseName;
	}

	public String getExpression() {
		return expression;
	}

	public String getAliseName() {
		return aliseName;
	}
}
