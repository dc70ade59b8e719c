/*
 * Registers a GOT enum CustGroupType and a table acme.crm.Customer with labels and a unique index
 * AccountIdx over AccountNum and CustGroup, then builds the same table in a fresh database on a
 * local MySQL-protocol server. Each test provokes a real integrity violation through JDBC and
 * passes it to ExceptionMessageTranslationHandler. It then checks that the message names the
 * table, the fields and the enum values by their labels. The database is dropped and recreated
 * before the tests and dropped again after them.
 */
package dravedor.erp.gotmodel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.gotmodel.gotnode.TestGOTModel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;

import org.hibernate.exception.ConstraintViolationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MariaDB返回的唯一索引冲突、非空字段错误信息按GOT模型翻译为表、字段标签
 */
class ExceptionMessageTranslationHandlerTest {

	static final String URL = "jdbc:mysql://127.0.0.1:3306/";
	static final String DB = "ExceptionMessageTranslationHandlerTest";
	/**
	 * The physical table name, which the handler relates back to the GOT table acme.crm.Customer
	 * to find its labels.
	 */
	static final String INSERT = "insert into acme_crm$Customer (AccountNum, CustGroup, Name) values (?, ?, ?)";

	static Connection connection;

	static String p(String name, String value) {
		return "<Property><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	static String field(String id, String name, String type, String properties) {
		return "<TableField id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\"><Properties>" + properties + "</Properties></TableField>";
	}

	/**
	 * An index item points at a table field by its id, both in the innerid attribute and in the
	 * value.
	 */
	static String indexItem(String id, String fieldId) {
		return "<TableIndexItem id=\"" + id + "\" name=\"" + id + "\"><Properties><Property innerid=\"" + fieldId
				+ "\"><Name>Field</Name><Value>" + fieldId + "</Value></Property></Properties></TableIndexItem>";
	}

	@BeforeAll
	static void setUp() throws SQLException {
		// Enum values 1 and 2 carry the labels that the messages show for CustGroup.
		TestGOTModel.register(
				"<Enum id=\"acme.crm.10000001\" name=\"acme.crm.CustGroupType\" createdLayer=\"app\" modifiedLayer=\"app\"><Properties/><EnumItems>"
						+ "<EnumItem id=\"e1\" name=\"Retail\"><Properties>" + p("Label", "零售") + p("Value", "1") + "</Properties></EnumItem>"
						+ "<EnumItem id=\"e2\" name=\"Wholesale\"><Properties>" + p("Label", "批发") + p("Value", "2") + "</Properties></EnumItem>"
						+ "</EnumItems></Enum>",
				"<Table id=\"acme.crm.30000001\" name=\"acme.crm.Customer\" createdLayer=\"app\" modifiedLayer=\"app\"><Properties>" + p("Label", "客户")
						+ "</Properties><TableFields>"
						+ field("f1", "AccountNum", "String", p("Label", "客户编号") + p("StringSize", "20"))
						+ field("f2", "CustGroup", "Enum", p("Label", "客户组")
								+ "<Property refentityid=\"acme.crm.10000001\"><Name>Extends</Name><Value>acme.crm.CustGroupType</Value></Property>")
						+ field("f3", "Name", "String", p("Label", "名称"))
						+ "</TableFields><TableIndexes><TableIndex id=\"x1\" name=\"AccountIdx\"><Properties>" + p("Unique", "true") + "</Properties>"
						+ indexItem("x11", "f1") + indexItem("x12", "f2") + "</TableIndex></TableIndexes></Table>");

		// Connects without selecting a database, so the test database can be dropped and created.
		connection = DriverManager.getConnection(URL, "dravedor", "dravedor");
		try (Statement statement = connection.createStatement()) {
			statement.execute("drop database if exists " + DB);
			statement.execute("create database " + DB);
			statement.execute("use " + DB);
			// The column names and the unique key name match the GOT table and index, and every
			// column is NOT NULL.
			statement.execute("create table acme_crm$Customer (AccountNum varchar(20) not null, CustGroup int not null,"
					+ " Name varchar(60) not null, unique key AccountIdx (AccountNum, CustGroup))");
		}
	}

	@AfterAll
	static void tearDown() throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute("drop database if exists " + DB);
		}
		connection.close();
	}

	static SQLIntegrityConstraintViolationException insert(String accountNum, int custGroup, String name) {
		// Inserts the row, then the same AccountNum and CustGroup with a different Name, so the
		// second insert breaks AccountIdx. With a null name, the first insert already fails on the
		// NOT NULL column. Each test uses its own account number, because rows stay in the shared
		// table between tests.
		return assertThrows(SQLIntegrityConstraintViolationException.class, () -> {
			try (var statement = connection.prepareStatement(INSERT)) {
				statement.setString(1, accountNum);
				statement.setInt(2, custGroup);
				statement.setString(3, name);
				statement.executeUpdate();
				statement.setString(3, name + "2");
				statement.executeUpdate();
			}
		});
	}

	@Test
	void duplicateKeyNamesTableFieldsAndEnumLabel() {
		SQLIntegrityConstraintViolationException cause = insert("C001", 1, "甲");
		// The Hibernate wrapper carries the failing INSERT statement, which lets the handler find
		// the table.
		Exception e = new ExceptionMessageTranslationHandler().handleException(new ConstraintViolationException("could not insert", cause, INSERT, null));
		// Fields follow index item order, AccountNum then CustGroup, and CustGroup 1 appears as
		// its label 零售.
		assertEquals("违反唯一性约束：\r\n表：客户, \r\n字段：客户编号-客户组，\r\n数据：C001-零售", e.getMessage());
	}

	@Test
	void duplicateKeyOfABatchUsesTheBatchTableEntity() {
		SQLIntegrityConstraintViolationException cause = insert("C002", 2, "乙");
		// The bare SQL exception carries no statement, so the table comes from this thread
		// property. It is removed in finally so that later code on the same thread does not see
		// it.
		ThreadLocalManager.setProperty("DAOBatch.TableEntity", "acme.crm.Customer");
		try {
			Exception e = new ExceptionMessageTranslationHandler().handleException(cause);
			// Here CustGroup 2 appears as its label 批发.
			assertEquals("违反唯一性约束：\r\n表：客户, \r\n字段：客户编号-客户组，\r\n数据：C002-批发", e.getMessage());
		} finally {
			ThreadLocalManager.removeProperty("DAOBatch.TableEntity");
		}
	}

	@Test
	void nullColumnIsNamed() {
		SQLIntegrityConstraintViolationException cause = insert("C003", 1, null);
		Exception e = new ExceptionMessageTranslationHandler().handleException(new ConstraintViolationException("could not insert", cause, INSERT, null));
		// The column is named as it is in the database (Name), not by its label.
		assertEquals("字段值不允许为空：Name", e.getMessage());
	}
}
