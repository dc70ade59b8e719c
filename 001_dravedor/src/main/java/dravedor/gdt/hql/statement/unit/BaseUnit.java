/*
 * Holds one token of a parsed HQL string as a text span. Both constructors set the end to the
 * start plus the content length. Only the three-argument constructor also tags the token with one
 * of the four type codes, which the is-methods compare against. toString returns the content
 * alone.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.AbstractHQL;

public class BaseUnit extends AbstractHQL {
	public final static int TABLENAME = 1;
	public final static int TABLEALIAS = 2;
	public final static int TABLEFIELD = 3;
	public final static int HQLKEYWORD = 4;

	/**
	 * Stays 0 when the two-argument constructor is used, so every is-method then returns false.
	 */
	private int type;

	public BaseUnit(int start, String content, int type) {
		setStart(start);
		setEnd(start + content.length());
		setContent(content);
		setType(type);
	}

	public BaseUnit(int start, String content) {
		setStart(start);
		setEnd(start + content.length());
		setContent(content);
	}

	public boolean isTableName() {
		if (type == TABLENAME) {
			return true;
		}
		return false;
	}

	public boolean isTableAlias() {
		if (type == TABLEALIAS) {
			return true;
		}
		return false;
	}

	public boolean isTableField() {
		if (type == TABLEFIELD) {
			return true;
		}
		return false;
	}

	public boolean isHqlKeyWord() {
		if (type == HQLKEYWORD) {
			return true;
		}
		return false;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return getContent();
	}
}
