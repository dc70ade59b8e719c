/*
 * Treats the whole GROUP BY node as a path and lets parserPath fill alias, child table and field,
 * which throws on an unexpected child count.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

public class GroupByUnitStatement extends BaseUnitdStatement {

	public GroupByUnitStatement(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		parserPath(this.getTree());
	}

}
