/*
 * Records the data area the current thread is working on as a thread-local property under the key
 * given at construction. There is no stack. A second start on the same thread overwrites the
 * first, and end clears the property only when the name matches.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 账套切换器：以注册时的标识为线程变量名，在当前线程登记正在操作的账套
 */
public class DataAreaSwitcherImpl implements DataAreaSwitcher {

	private final String key;

	public DataAreaSwitcherImpl(String key) {
		this.key = key;
	}

	@Override
	public void startUsingDataArea(String dataArea) {
		// Refuses any name that DataAreaManager.getDataArea does not return, before any thread
		// state changes.
		if (ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea) == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("账套%s不存在或未启用，无法操作该账套", dataArea));
		}
		ThreadLocalManager.setProperty(key, dataArea);
	}

	@Override
	public void endUsingDataArea(String dataArea) {
		// Only the matching name clears the property. After start("A"), calling end("B") leaves
		// "A" registered.
		if (dataArea.equals(ThreadLocalManager.getProperty(key))) {
			ThreadLocalManager.removeProperty(key);
		}
	}
}
