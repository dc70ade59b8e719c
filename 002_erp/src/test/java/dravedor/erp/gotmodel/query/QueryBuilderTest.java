/*
 * Feeds QueryTable definitions through QueryBuilder and checks the HQL text and parameter map it
 * builds. Where a query results, the HQL is then run through the dynamic DAO against a test data
 * area holding four customers. One test covers a value list, a wildcard and a bracketed OR, one
 * covers a grouped sum, and one covers a join whose parent key is #null#, for which no query is
 * built.
 */
package dravedor.erp.gotmodel.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.data.TestDataArea;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.layers.sys.tables.DataAreaCustomer;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * QueryTable经QueryBuilder转换为HQL及参数，在MariaDB上经DAO执行
 */
class QueryBuilderTest {

	/**
	 * The process id in the name gives test JVMs running at the same time separate databases.
	 */
	private static final String DB = "QueryBuilderTest_" + ProcessHandle.current().pid();

	@TempDir
	static Path dravedorDir;

	@BeforeAll
	static void openDataArea() throws Exception {
		TestDataArea.open(dravedorDir, DB, TestDataArea.CUSTOMER);
		// The four rows are inserted in one transaction. C002 and C004 share a name, and the
		// grouping test uses this to show the range filter dropping C004's 30.00.
		DravedorSessionTemplate.run(() -> {
			DravedorSession.ttsbegin();
			insert("C001", "甲公司", "10.50");
			insert("C002", "乙商店", "20.00");
			insert("C003", "丙公司", "5.00");
			insert("C004", "乙商店", "30.00");
			DravedorSession.ttscommit();
		});
	}

	@AfterAll
	static void closeDataArea() throws Exception {
		TestDataArea.close(DB);
	}

	static void insert(String accountNum, String name, String balance) {
		DataAreaCustomer customer = new DataAreaCustomer();
		customer.init();
		customer.setAccountNum(accountNum);
		customer.setName(name);
		customer.setBalance(new BigDecimal(balance));
		customer.insert();
	}

	static QueryTable customers() {
		QueryTable queryTable = new QueryTable();
		queryTable.tableId = "30000901";
		queryTable.tableName = "DataAreaCustomer";
		queryTable.aliasName = "t";
		queryTable.output = true;
		return queryTable;
	}

	@Test
	void whereWithValueListLikeAndBracketedOrIsRunThroughTheDAO() {
		QueryTable queryTable = customers();
		// A comma list becomes an OR of equalities with one parameter each, autoFlag0 to
		// autoFlag2.
		queryTable.createWhereItem("AccountNum").setValue("C001,C002,C003");
		queryTable.addWhereItem_LeftBracket();
		queryTable.createWhereItem("Name").setValue("*公司");
		queryTable.addWhereItem_Or();
		queryTable.createWhereItem("Balance").setValue(">15");
		queryTable.addWhereItem_RightBracket();
		queryTable.createOrderByItem("AccountNum").orderBy = "DESC";

		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(queryTable);
		assertEquals("SELECT t FROM DataAreaCustomer AS t WHERE ((t.AccountNum=:autoFlag0 OR t.AccountNum=:autoFlag1 OR t.AccountNum=:autoFlag2)"
				+ " And ((t.Name LIKE :autoFlag3) Or (t.Balance>:autoFlag4))) ORDER BY t.AccountNum DESC", qho.hql);
		assertEquals("%%公司", qho.params.get("autoFlag3"));
		assertEquals(new BigDecimal("15"), qho.params.get("autoFlag4"));
		// Records means the select returns whole entities, so getList below yields
		// DataAreaCustomer objects.
		assertEquals(QueryType.Records, qho.queryType);

		List<String> accountNums = new ArrayList<>();
		DravedorSessionTemplate.run(() -> {
			for (Object record : ObjectContainer.getInstance(DAO.class, "dynamic").getList(qho.hql, qho.params, 0, 10)) {
				accountNums.add(((DataAreaCustomer) record).getAccountNum());
			}
		});
		// Trace: C001 (甲公司, 10.50) and C003 (丙公司, 5.00) match the name, and C002 (20.00) matches
		// the balance. C004 (30.00) would match the balance but is not in the account list. DESC
		// then gives C003, C002, C001.
		assertEquals(List.of("C003", "C002", "C001"), accountNums);
	}

	@Test
	void groupByWithSumAndOrderByGivesAliasedProperties() {
		QueryTable queryTable = customers();
		// The range 1..25 becomes a BETWEEN with two parameters, which drops C004's 30.00, so 乙商店
		// sums to 20.00 alone.
		queryTable.createWhereItem("Balance").setValue("1..25");
		queryTable.findOrCreateGroupByItem("Name");
		queryTable.findOrCreateAggregationItem(QueryAggregationType.Sum, "Balance");
		queryTable.createOrderByItem("Name");

		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(queryTable);
		assertEquals("SELECT  t.Name as name,SUM(t.Balance) as t_Aggregate_Sum_Balance FROM DataAreaCustomer AS t"
				+ " WHERE (((t.Balance BETWEEN :autoFlag0 AND :autoFlag1))) GROUP BY t.Name ORDER BY t.Name ASC", qho.hql);
		// Properties queries return selected columns, so the rows are read as maps keyed by the
		// HQL aliases name and t_Aggregate_Sum_Balance.
		assertEquals(QueryType.Properties, qho.queryType);

		List<Map<String, Object>> rows = new ArrayList<>();
		DravedorSessionTemplate.run(() -> rows.addAll(ObjectContainer.getInstance(DAO.class, "dynamic").getPropertiesListAliasMap(qho.hql, qho.params, 0, 10)));
		assertEquals(3, rows.size());
		assertEquals("乙商店", rows.get(1).get("name"));
		// compareTo ignores the scale of the value the database returns, which equals would not.
		assertEquals(0, new BigDecimal("20.00").compareTo((BigDecimal) rows.get(1).get("t_Aggregate_Sum_Balance")));
	}

	@Test
	void aJoinToAMissingParentRecordGivesNoQuery() {
		QueryTable queryTable = customers();
		QueryTable parent = queryTable.joinQueryTable("DataAreaCustomer", QueryRelation1N.Main, QueryRelationJoinMode.ExistJoin);
		QueryRelationItem relation = parent.createRelationItem("AccountNum", "AccountNum");
		relation.dataField = "AccountNum";
		// #null# as the parent key value makes QueryBuilder return #null# as the HQL with no
		// parameter map, so there is nothing to run.
		relation.fieldValue = "#null#";

		QueryHqlObject qho = QueryBuilder.createQueryHqlObject(queryTable);
		assertEquals("#null#", qho.hql);
		assertNull(qho.params);
	}
}
