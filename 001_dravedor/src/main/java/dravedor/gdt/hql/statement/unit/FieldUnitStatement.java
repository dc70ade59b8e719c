/*
 * Wraps a field reference: when the node is a PATH, parserPath splits it into alias, child table
 * and field, and any other node type leaves those slots null.
 */
package dravedor.gdt.hql.statement.unit;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.PATH;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

public class FieldUnitStatement extends BaseUnitdStatement {

	public FieldUnitStatement(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);

		// 分析语法树
		parserUnit();
	}

	@Override
	public void parserUnit() {
		if (this.getTree().getType() == PATH) {

			parserPath(this.getTree());
		}
	}

}
