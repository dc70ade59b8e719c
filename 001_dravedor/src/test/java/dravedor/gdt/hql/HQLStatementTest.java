/*
 * Tests the HQL statement model by parsing each query with the check tree from ASTHelper and
 * reading it as a sub-statement of an outer HQLStatement built over a blank string literal.
 * Helpers filter the model's flat unit list by class and render a unit as alias, optional child
 * table and field. The tests cover tables, aliases, fields, functions, subqueries,
 * update/delete/insert targets and source offsets. They also cover the group-by assist window and
 * the repeated-alias error. That error is raised while the static HQLStatement.operate flag is
 * CHECK, and because that flag is shared global state the test restores it afterwards.
 */
package dravedor.gdt.hql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.hql.statement.GroupByStatement;
import dravedor.gdt.hql.statement.unit.BaseUnitdStatement;
import dravedor.gdt.hql.statement.unit.FromUnitStatement;
import dravedor.gdt.hql.statement.unit.InsertIntoUnitStatement;
import dravedor.gdt.hql.statement.unit.InsertTableUnitStatement;
import dravedor.gdt.hql.statement.unit.OrderByUnitStatement;
import dravedor.gdt.hql.statement.unit.SelectUnitStatement;
import dravedor.gdt.hql.statement.unit.SetUnitStatement;
import dravedor.gdt.hql.statement.unit.UpdateUnitStatement;
import dravedor.gdt.util.ASTHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.runtime.tree.CommonTree;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.junit.jupiter.api.Test;

/**
 * The statement model that the HQL check and assist walk, built from the check parser's tree. Outside Eclipse there is
 * no compilation unit, so the query is read as the sub-statement of a blank @Hql string.
 */
class HQLStatementTest {

	/**
	 * The outer statement has no parse tree and exists only to parent the real one. Offset 0 and
	 * length hql.length() make the sub-statement span the whole text, so every unit start is an
	 * index into hql itself.
	 */
	private static HQLStatement model(String hql) throws Exception {
		StringLiteral blank = AST.newAST(AST.getJLSLatest(), false).newStringLiteral();
		HQLStatement outer = new HQLStatement(null, blank);
		HQLStatement statement = new HQLStatement(ASTHelper.getAntlrTree(hql, ASTHelper.COMMONTREE_TYPE_CHECK), hql, 0, hql.length(), outer);
		// instialize fills the unit list and table names before the model is returned, so callers
		// read a populated model.
		statement.instialize();
		return statement;
	}

	/**
	 * Keeps the order of getBaseUnitdStatements, which the tests rely on when they index by
	 * position, e.g. from.get(1) is the second table in the from clause.
	 */
	private static <T> List<T> units(HQLStatement statement, Class<T> type) {
		return statement.getBaseUnitdStatements().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/**
	 * Example: alias t, child table Cust and field Name give "t.Cust.Name". With a null child
	 * table the middle part is dropped, giving "t.Name".
	 */
	private static String path(BaseUnitdStatement unit) {
		return unit.getTableAlias() + "." + (unit.getChildTableName() == null ? "" : unit.getChildTableName() + ".") + unit.getFieldName();
	}

	@Test
	void queryModelHoldsTablesAliasesFieldsAndSubqueries() throws Exception {
		// One query mixes a comma join with and without "as", a function call in the select list,
		// a path through Cust, an in-subquery, group by and order by desc.
		String hql = "select t.Name, count(l.Qty) from SalesTable t, SalesLine as l where t.RecId = l.SalesId and t.Cust.Name like ?"
				+ " and t.Cust in (select c.RecId from CustTable c) group by t.Name order by t.Name desc";
		HQLStatement statement = model(hql);

		// Table names form a set, so CustTable from the subquery is included and the order is
		// irrelevant.
		assertEquals(new HashSet<>(Arrays.asList("SalesTable", "SalesLine", "CustTable")), statement.getTableNames());
		List<FromUnitStatement> from = units(statement, FromUnitStatement.class);
		assertEquals("SalesTable t", from.get(0).getTableName() + " " + from.get(0).getTableAlias());
		assertEquals("SalesLine l", from.get(1).getTableName() + " " + from.get(1).getTableAlias());
		// Because the model starts at offset 0, getStart equals the index of the table name in the
		// query text.
		assertEquals(hql.indexOf("SalesLine"), from.get(1).getTableName().getStart());

		List<SelectUnitStatement> select = units(statement, SelectUnitStatement.class);
		assertEquals("t.Name", path(select.get(0)));
		assertEquals(hql.indexOf("t.Name"), select.get(0).getStart());
		assertTrue(select.get(1).isFunction());
		assertEquals("count", select.get(1).getFunctionObject().getFunctionName());
		assertEquals("l.Qty", path(select.get(1).getFunctionObject().getFieldList().get(0)));

		// Units without a field name are skipped. containsAll is used because the list also holds
		// other fields such as t.Name, and the message prints the actual list on failure.
		List<String> fields = statement.getBaseUnitdStatements().stream().filter(u -> u.getFieldName() != null)
				.map(HQLStatementTest::path).collect(Collectors.toList());
		assertTrue(fields.containsAll(Arrays.asList("t.RecId", "l.SalesId", "t.Cust.Name", "c.RecId")), fields.toString());
		OrderByUnitStatement order = units(statement, OrderByUnitStatement.class).get(0);
		assertEquals("desc", order.getSortord());
	}

	@Test
	void joinAliasAfterAs() throws Exception {
		List<FromUnitStatement> from = units(model("from SalesTable t join SalesLine as l on l.SalesId = t.RecId"), FromUnitStatement.class);
		assertEquals("SalesLine l", from.get(1).getTableName() + " " + from.get(1).getTableAlias());
	}

	@Test
	void updateDeleteAndInsertModels() throws Exception {
		// The set clause has one constant value and one value given by a parenthesised subquery.
		HQLStatement update = model("update SalesTable t set t.Name = 'a', t.Qty = (select max(l.Qty) from SalesLine l) where t.RecId = ?");
		assertEquals(new HashSet<>(Arrays.asList("SalesTable")), update.getTableNames());
		UpdateUnitStatement target = units(update, UpdateUnitStatement.class).get(0);
		assertEquals("SalesTable t", target.getTableName() + " " + target.getTableAlias());
		List<SetUnitStatement> set = units(update, SetUnitStatement.class);
		assertEquals("'a'", set.get(0).getConstant().getStr());
		assertTrue(set.get(1).isSubQuery());
		// The subquery content is asserted without its surrounding parentheses.
		assertEquals("select max(l.Qty) from SalesLine l", set.get(1).getSubQueryObj().getContent());

		assertEquals(new HashSet<>(Arrays.asList("SalesTable")), model("delete from SalesTable t where t.RecId = 1").getTableNames());

		HQLStatement insert = model("insert into SalesArchive (RecId, Name) select t.RecId, t.Name from SalesTable t");
		assertEquals("SalesArchive", units(insert, InsertTableUnitStatement.class).get(0).getTableName().getContent());
		// Insert column names keep the order of the column list.
		assertEquals(Arrays.asList("RecId", "Name"), units(insert, InsertIntoUnitStatement.class).get(0).getFields().stream()
				.map(f -> f.getFieldName().getContent()).collect(Collectors.toList()));
	}

	@Test
	void updateWithoutAliasAndRepeatedAliasInCheck() throws Exception {
		UpdateUnitStatement target = units(model("update SalesTable set Name = 'a'"), UpdateUnitStatement.class).get(0);
		// Without an alias, the alias unit is present with empty content rather than missing.
		assertEquals("", target.getTableAlias().getContent());
		// A plain alias.field path leaves the child table name null.
		assertNull(units(model("from SalesTable t where t.RecId = 1"), FromUnitStatement.class).get(0).getChildTableName());

		// operate is static and shared across tests, so its previous value is saved and restored
		// in finally.
		int operate = HQLStatement.operate;
		HQLStatement.operate = HQLStatement.CHECK;
		try {
			// With two from tables both aliased t, building the model in CHECK mode throws a
			// RuntimeException whose message names the alias t.
			RuntimeException e = assertThrows(RuntimeException.class, () -> model("from SalesTable t, SalesLine t"));
			assertEquals("t表别名重复", e.getMessage());
		} finally {
			HQLStatement.operate = operate;
		}
	}

	@Test
	void groupByFieldsTakeAssistBeforeTheHavingClause() throws Exception {
		String hql = "select t.Name from SalesTable t group by t.Name having count(t.RecId) > 1";
		// The assist tree is used here instead of the check tree. Its first child is the query
		// node, and the group clause is found among that node's children by its text GROUPCLAUSE.
		CommonTree query = (CommonTree) ASTHelper.getAntlrTree(hql, ASTHelper.COMMONTREE_TYPE_ASSIST).getChild(0);
		CommonTree clause = (CommonTree) query.getChildren().stream().filter(c -> "GROUPCLAUSE".equals(c.toString())).findFirst().get();
		// The group-by statement gets the clause node, the end offset hql.length(), the text and a
		// model of the same query.
		GroupByStatement groupBy = new GroupByStatement(clause, hql.length(), hql, model(hql));

		// Each probe is two characters into its target. The first is inside the t.Name that
		// follows "group" (searched from there to skip the select one), the second is inside the
		// "having" keyword, and the third is inside t.RecId within count().
		assertTrue(groupBy.checkCondition(hql.indexOf("t.Name", hql.indexOf("group")) + 2));
		assertFalse(groupBy.checkCondition(hql.indexOf("having") + 2));
		assertTrue(groupBy.checkCondition(hql.indexOf("t.RecId") + 2));
	}
}
