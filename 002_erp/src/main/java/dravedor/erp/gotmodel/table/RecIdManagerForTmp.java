/*
 * Hands out increasing RecIds for temporary-table records.
 */
package dravedor.erp.gotmodel.table;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 临时表记录的RecId分配（每个账套一个，ObjectContainer中以账套名称注册）
 */
public class RecIdManagerForTmp {

	private final AtomicLong recId = new AtomicLong();

	public long getNextRecId() {
		// The counter starts at 0, so the first id is 1, and concurrent callers each get a
		// distinct value.
		return recId.incrementAndGet();
	}
}
