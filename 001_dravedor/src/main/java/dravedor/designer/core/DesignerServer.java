/*
 * Holds designer server settings: an unmodifiable list of case-insensitive regular expressions
 * that name database tables to skip when reading all tables.
 */
package dravedor.designer.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 设计器服务端的公共设置
 */
public final class DesignerServer {

	/**
	 * 设计器读取数据库全部表时忽略的表（正则表达式）：账套数据库中框架自身的、不属于GOT模型的表
	 */
	public static final List<String> db_ignoreRegexs = Collections.unmodifiableList(Arrays.asList("(?i)DRAVEDOR_USERSESSION"));

	private DesignerServer() {
	}
}
