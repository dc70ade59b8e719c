package dravedor.erp.gotmodel.table;

import java.util.Map;

/**
 * 流水号管理：按序列对象生成、释放流水号（每个账套一个，ObjectContainer中以账套名称注册）
 */
public interface NumSeqManager {

	/**
	 * 根据序列对象生成流水号，record为生成流水号的记录
	 */
	String fetchNextNumSeq(String numSeqId, DravedorRecord record);

	/**
	 * 根据序列对象生成流水号，map为生成流水号的记录数据
	 */
	String fetchNextNumSeq(String numSeqId, Map<String, Object> map);

	/**
	 * 释放流水号
	 */
	void releaseNumSeq(String numSeqId, DravedorRecord record, String releaseId);

	/**
	 * 释放流水号
	 */
	void releaseNumSeq(String numSeqId, Map<String, Object> map, String releaseId);
}
