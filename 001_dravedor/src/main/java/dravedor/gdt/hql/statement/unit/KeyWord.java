/*
 * Holds an HQL keyword node, and parsing only copies the node's own text into keyName, which
 * getKeyName returns.
 */
package dravedor.gdt.hql.statement.unit;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

public class KeyWord extends BaseUnitdStatement {
	private String keyName = null;

	public KeyWord(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		keyName = this.getTree().getText();
	}

	public String getKeyName() {
		return keyName;
	}

}
