/*
 * Closing-bracket depth of a condition, where each constant's ordinal equals its bracket count.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.exception.ERPException;

import org.apache.commons.lang.StringUtils;

/**
 * 查询条件的右括号：None为无括号，BracketN为N层括号
 */
public enum QueryWhereRightBracket {
	None,
	Bracket1,
	Bracket2,
	Bracket3,
	Bracket4,
	Bracket5,
	Bracket6,
	Bracket7,
	Bracket8,
	Bracket9;

	/**
	 * 多一层括号
	 */
	public QueryWhereRightBracket nextLevel() {
		// Bracket9 is the deepest level, so stepping past it throws with the limit of 9 in the
		// message.
		if (ordinal() == values().length - 1) {
			throw new ERPException("查询条件的右括号超过" + (values().length - 1) + "层");
		}
		return values()[ordinal() + 1];
	}

	/**
	 * HQL中的括号文本
	 */
	public String toHqlString() {
		// Bracket3 has ordinal 3 and yields ))); None yields an empty string.
		return StringUtils.repeat(")", ordinal());
	}
}
