package dravedor.erp.framework.services;

import com.alibaba.fastjson.JSONArray;

import dravedor.erp.framework.logging.Logger;

/**
 * 客户端日志服务：把客户端上报的日志条目逐条写入对应的日志（dravedor.erp.framework.logging.Client*）
 */
public class ClientLoggingService {

	private static final Logger behaviorLog = Logger.getLogger("dravedor.erp.framework.logging.ClientBehavior");
	private static final Logger exceptionLog = Logger.getLogger("dravedor.erp.framework.logging.ClientException");
	private static final Logger networkRequestLog = Logger.getLogger("dravedor.erp.framework.logging.ClientNetworkRequest");
	private static final Logger performanceTimingLog = Logger.getLogger("dravedor.erp.framework.logging.ClientPerformanceTiming");
	private static final Logger performanceMemoryLog = Logger.getLogger("dravedor.erp.framework.logging.ClientPerformanceMemory");
	private static final Logger performanceXmlHttpRequestLog = Logger.getLogger("dravedor.erp.framework.logging.ClientPerformanceXmlHttpRequest");

	/** 用户操作 */
	public void clientBehavior(JSONArray logs) {
		write(behaviorLog, logs);
	}

	/** 客户端异常 */
	public void clientException(JSONArray logs) {
		write(exceptionLog, logs);
	}

	/** 网络请求（包括出错的请求） */
	public void clientNetworkRequest(JSONArray logs) {
		write(networkRequestLog, logs);
	}

	/** 页面性能计时 */
	public void clientPerformanceTiming(JSONArray logs) {
		write(performanceTimingLog, logs);
	}

	/** 内存使用 */
	public void clientPerformanceMemory(JSONArray logs) {
		write(performanceMemoryLog, logs);
	}

	/** XmlHttpRequest性能 */
	public void clientPerformanceXmlHttpRequest(JSONArray logs) {
		write(performanceXmlHttpRequestLog, logs);
	}

	private static void write(Logger log, JSONArray logs) {
		if (logs == null) {
			return;
		}
		for (Object entry : logs) {
			log.info(entry);
		}
	}
}
