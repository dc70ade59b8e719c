/*
 * Mutable holder for one change record: a single-character action code, a start date, an end date
 * and the SQL text. The fields are private, set and read through plain accessors, and never
 * checked.
 */
package info.dravedor.view;

import java.util.Date;

/**
 * MySQL二进制日志中的一条数据变更记录
 */
public class LogRecord {
	/** 操作：I插入、U修改、D删除 */
	private char action;
	private Date startDate;
	private Date endDate;
	private String sql;

	public char getAction() {
		return action;
	}

	public void setAction(char action) {
		this.action = action;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
