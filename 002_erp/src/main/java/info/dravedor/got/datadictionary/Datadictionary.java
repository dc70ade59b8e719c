/*
 * Defines a source of expected table structures as GOT Table models, looked up one at a time by
 * name or all at once.
 */
package info.dravedor.got.datadictionary;

import info.dravedor.got.Table;

import java.util.Collection;

import org.hibernate.mapping.Column;

/**
 * GOT数据字典：以GOT表模型给出各表应有的结构
 */
public interface Datadictionary {

	/**
	 * 未设置长度（StringSize，自身及继承的DataType均未设置）的字符串字段的列长：Hibernate的默认列长
	 */
	int DEFAULT_STRING_SIZE = Column.DEFAULT_LENGTH;

	/**
	 * 按GOT表名读取表结构，不存在时返回null
	 */
	Table readerTable(String tableName);

	/**
	 * Returns every table the dictionary defines.
	 */
	Collection<Table> readerTables();
}
