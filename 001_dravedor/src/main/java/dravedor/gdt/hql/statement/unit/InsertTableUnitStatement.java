/*
 * Reads the insert target table from the first child of its node and stores it as a TABLENAME unit
 * in the inherited tableName during construction.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

public class InsertTableUnitStatement extends BaseUnitdStatement {

	public InsertTableUnitStatement(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		CommonTree tableTree = (CommonTree) this.getTree().getChild(0);
		setTableName(new BaseUnit(tableTree.getCharPositionInLine(), tableTree
				.getText(), BaseUnit.TABLENAME));
	}

}
