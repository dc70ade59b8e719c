package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;

import java.util.Collection;

/**
 * GOT数据字典：以GOT表模型给出各表应有的结构
 */
public interface Datadictionary {

	/**
	 * 按GOT表名读取表结构，不存在时返回null
	 */
	Table readerTable(String tableName);

	Collection<Table> readerTables();
}
