/*
 * Uses every PostgreSQL dialect choice unchanged for Kingbase8 connections; only a constructor is
 * declared.
 */
package info.dravedor.got.database;

import java.sql.Connection;
import java.util.List;

/**
 * 人大金仓Kingbase8：兼容PostgreSQL的语法
 */
public class Kingbase8Database extends PostgreSQLDatabase {

	public Kingbase8Database(Connection connection, List<String> ignoreRegexs) {
		super(connection, ignoreRegexs);
	}
}
