/*
 * Parses a constant node by storing the text of its first child in str, and the constructor runs
 * this right after the base setup.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

public class ConstantFieldObject extends BaseUnitdStatement {
	private String str = null;

	public ConstantFieldObject(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		CommonTree contentTree = (CommonTree) this.getTree().getChild(0);
		str = contentTree.getText();

	}

	public String getStr() {
		return str;
	}

}
