/*
 * Fills audit columns on a record before it is written, choosing the columns by the table's
 * RecordCM level: DateTimeBy fills user, date and time, Session fills the session ids, and
 * DateTimeBySession fills both. Any other level leaves the record untouched. The current user and
 * session come from UserSession, and each is an empty string when no session is active.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.security.UserSession;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;

import java.sql.Date;
import java.sql.Time;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * 记录写入前的准备：按表的记录级别（RecordCM）填写创建、修改的用户、日期、时间及会话
 */
public final class RecordUtil {

	private RecordUtil() {
	}

	/**
	 * 插入前：填写创建及修改信息
	 */
	public static void prepareDoInsert(DravedorRecord record) {
		GOT_Property_RecordCM recordCM = record.findTableEntity().getRecordCM();
		if (recordCM == GOT_Property_RecordCM.DateTimeBy || recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			String userId = currentUserId();
			// Date and time are read once and shared, so the created and modified values match
			// exactly on a new record.
			Date date = Date.valueOf(LocalDate.now());
			Time time = Time.valueOf(LocalTime.now());
			record.setCreatedBy(userId);
			record.setCreatedDate(date);
			record.setCreatedTime(time);
			record.setModifiedBy(userId);
			record.setModifiedDate(date);
			record.setModifiedTime(time);
		}
		if (recordCM == GOT_Property_RecordCM.Session || recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			String userSessionId = currentUserSessionId();
			record.setCreatedSessionId(userSessionId);
			record.setModifiedSessionId(userSessionId);
		}
	}

	/**
	 * 更新前：填写修改信息
	 */
	public static void prepareDoUpdate(DravedorRecord record) {
		GOT_Property_RecordCM recordCM = record.findTableEntity().getRecordCM();
		// Updates touch only the modified columns, so the created values set at insert are kept.
		if (recordCM == GOT_Property_RecordCM.DateTimeBy || recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			record.setModifiedBy(currentUserId());
			record.setModifiedDate(Date.valueOf(LocalDate.now()));
			record.setModifiedTime(Time.valueOf(LocalTime.now()));
		}
		if (recordCM == GOT_Property_RecordCM.Session || recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			record.setModifiedSessionId(currentUserSessionId());
		}
	}

	private static String currentUserId() {
		UserSession userSession = UserSession.current();
		// Without an active user session the stamp is an empty string rather than null.
		return userSession == null ? "" : userSession.getUserId();
	}

	private static String currentUserSessionId() {
		UserSession userSession = UserSession.current();
		return userSession == null ? "" : userSession.getUserSessionId();
	}
}
