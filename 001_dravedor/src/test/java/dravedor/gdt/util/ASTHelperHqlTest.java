/*
 * Covers ASTHelper.getAntlrTree in its two modes. Check mode must accept complete HQL statements
 * and throw fixed messages for syntax and lexical errors. Assist mode must accept statements that
 * are still being typed. The helper kind() checks that the root node is "HQL" and returns the
 * first child's text, which names the statement kind.
 */
package dravedor.gdt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.antlr.runtime.tree.CommonTree;
import org.junit.jupiter.api.Test;

class ASTHelperHqlTest {

	/**
	 * The root text is always "HQL"; the statement kind is the text of child 0, such as
	 * QUERYCLAUSE or DELETECLAUSE.
	 */
	private static String kind(String hql, int type) throws Exception {
		CommonTree tree = ASTHelper.getAntlrTree(hql, type);
		assertEquals("HQL", tree.getText());
		return tree.getChild(0).getText();
	}

	@Test
	void checkParsesEachKindOfStatement() throws Exception {
		int check = ASTHelper.COMMONTREE_TYPE_CHECK;
		assertEquals("QUERYCLAUSE", kind("select t.RecId, count(distinct t.Qty) from SalesLine t left join SalesTable s on s.RecId = t.SalesId"
				+ " where t.Status = :status and (t.Qty > 1 or t.Name like 'a%') and t.Item not in (select i.RecId from Item i where i.Blocked = true)"
				+ " group by t.RecId having sum(t.Qty) > 10 order by t.RecId desc", check));
		// Exercises upper-case keywords, a dotted path two levels deep, IS NOT NULL, and BETWEEN
		// with a negative and a decimal bound.
		assertEquals("QUERYCLAUSE", kind("FROM SalesTable T WHERE T.Cust.Name IS NOT NULL AND T.Amount BETWEEN -1 AND 2.5", check));
		assertEquals("UPDATESTATEMENT", kind("update SalesTable t set t.Name = ?, t.Qty = (select max(l.Qty) from SalesLine l) where t.RecId = ?", check));
		// The doubled quote inside the literal must be read as an escaped quote, not as the end of
		// the string.
		assertEquals("DELETECLAUSE", kind("delete from SalesTable t where t.Name = 'it''s'", check));
		assertEquals("INSERTCLAUSE", kind("insert into SalesArchive (RecId, Name) select t.RecId, t.Name from SalesTable t", check));
	}

	@Test
	void checkRefusesBrokenStatements() {
		// Each fragment must fail with exactly "HQL语法结构错误". The fragment is passed as the
		// assertion message so that a failure names it.
		for (String hql : new String[] { "select t.Name from", "from SalesTable t order t.Name", "update SalesTable t where t.RecId = 1",
				"from SalesTable t where t.Qty = 1 and", "select t.Name, from SalesTable t", "from SalesTable t where t." }) {
			RuntimeException e = assertThrows(RuntimeException.class, () -> ASTHelper.getAntlrTree(hql, ASTHelper.COMMONTREE_TYPE_CHECK), hql);
			assertEquals("HQL语法结构错误", e.getMessage(), hql);
		}
		// '#' is not a token, so this error comes from the lexer; only its "HQL词法错误" prefix is
		// fixed.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> ASTHelper.getAntlrTree("from SalesTable t where t.Qty = #", ASTHelper.COMMONTREE_TYPE_CHECK));
		assertTrue(e.getMessage().startsWith("HQL词法错误"), e.getMessage());
	}

	@Test
	void assistParsesStatementsBeingTyped() throws Exception {
		int assist = ASTHelper.COMMONTREE_TYPE_ASSIST;
		// A trailing "t.", a dangling "= ", an empty select list and a bare "order by " all still
		// parse as queries in assist mode.
		assertEquals("QUERYCLAUSE", kind("select t. from SalesTable t where t.Qty = ", assist));
		assertEquals("QUERYCLAUSE", kind("select from SalesTable t order by ", assist));
		assertEquals("UPDATESTATEMENT", kind("update SalesTable t set t.", assist));
		// Assist mode still refuses input that starts no statement, and reports it with a
		// different message from check mode.
		RuntimeException e = assertThrows(RuntimeException.class, () -> ASTHelper.getAntlrTree("where from", assist));
		assertEquals("ANTLR解析hql语句出错", e.getMessage());
	}
}
