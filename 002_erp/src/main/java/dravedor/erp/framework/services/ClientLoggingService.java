/*
 * Each public method takes a batch of items reported by the client and passes the constructor of
 * its log bean to save. save writes one row per item through Log.insert, all in a single
 * auto-commit MyBatis session. Every row gets the server start id, the current data area, the
 * current user's id, name and session id when a session exists, the receive time and the item as
 * text. Null or empty batches return at once, and any Throwable is only logged, so a logging
 * failure never reaches the client call.
 */
package dravedor.erp.framework.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.bean.LogEntry;
import dravedor.erp.framework.logging.bean.Log_ClientBehavior;
import dravedor.erp.framework.logging.bean.Log_ClientException;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkRequest;
import dravedor.erp.framework.logging.bean.Log_PerformanceMemory;
import dravedor.erp.framework.logging.bean.Log_PerformanceTiming;
import dravedor.erp.framework.logging.bean.Log_PerformanceXmlHttpRequest;
import dravedor.erp.framework.logging.utils.MyBatisUtils;
import dravedor.erp.framework.security.UserSession;

import java.util.Date;
import java.util.function.Supplier;

import org.apache.ibatis.session.SqlSession;

/**
 * 客户端日志服务：把客户端上报的日志条目逐条记入日志数据库（经MyBatisUtils，Log_Client*、Log_Performance*），记录失败不影响业务
 */
public class ClientLoggingService {

	private static final Logger log = Logger.getLogger(ClientLoggingService.class);

	/** 用户操作 */
	public void clientBehavior(JSONArray logs) {
		save(Log_ClientBehavior::new, logs);
	}

	/** 客户端异常 */
	public void clientException(JSONArray logs) {
		save(Log_ClientException::new, logs);
	}

	/** 网络请求（包括出错的请求） */
	public void clientNetworkRequest(JSONArray logs) {
		save(Log_ClientNetworkRequest::new, logs);
	}

	/** 页面性能计时 */
	public void clientPerformanceTiming(JSONArray logs) {
		save(Log_PerformanceTiming::new, logs);
	}

	/** 内存使用 */
	public void clientPerformanceMemory(JSONArray logs) {
		save(Log_PerformanceMemory::new, logs);
	}

	/** XmlHttpRequest性能 */
	public void clientPerformanceXmlHttpRequest(JSONArray logs) {
		save(Log_PerformanceXmlHttpRequest::new, logs);
	}

	private static void save(Supplier<? extends LogEntry> entries, JSONArray logs) {
		if (logs == null || logs.isEmpty()) {
			return;
		}
		// Looked up once per batch, so every row of the batch carries the same user.
		UserSession session = UserSession.current();
		try (SqlSession sqlSession = MyBatisUtils.getInstance().openSession(true)) {
			for (Object item : logs) {
				LogEntry entry = entries.get();
				entry.setServerStatId(ServerStat.getStat().getServerStatId());
				entry.setDataAreaId(DataAreaHelper.getCurrentDataArea());
				// With no current session the user fields stay null, so anonymous reports are
				// still stored.
				if (session != null) {
					entry.setUserId(session.getUserId());
					entry.setUserName(session.getUserName());
					entry.setClientSessionId(session.getUserSessionId());
				}
				// logTime is the server time at which the row is written, not a time sent by the
				// client.
				entry.setLogTime(new Date());
				// String items are stored as they are; other values become JSON text, so the
				// number 5 is stored as 5 and a map becomes a JSON object string.
				entry.setContent(item instanceof String ? (String) item : JSON.toJSONString(item));
				// The first entry of each bean class in this JVM also runs its createTable
				// statement in this session.
				Log.insert(sqlSession, entry);
			}
		} catch (Throwable e) {
			log.warn("客户端日志记录错误", e);
		}
	}
}
