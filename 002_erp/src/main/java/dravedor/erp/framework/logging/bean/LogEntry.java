/*
 * Adds a log time and a content string to the session fields of SessionLogEntry.
 * ClientLoggingService creates one subclass instance per reported item and fills both fields.
 */
package dravedor.erp.framework.logging.bean;

import java.util.Date;

/**
 * 客户端及各类运行日志的记录：时间和内容
 */
public class LogEntry extends SessionLogEntry {

	/** 记录时间 */
	private Date logTime;

	/** 日志内容（客户端上报的JSON或消息） */
	private String content;

	public Date getLogTime() {
		return logTime;
	}

	public void setLogTime(Date logTime) {
		this.logTime = logTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
