/*
 * Parses one select item, which is either a PATH split by parserPath into alias, child table and
 * field, or a FUNCTION handed whole to a new FunctionUnitStatement with function set to true.
 */
package dravedor.gdt.hql.statement.unit;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.FUNCTION;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.PATH;

import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

public class SelectUnitStatement extends BaseUnitdStatement {
	private boolean function = false;

	private FunctionUnitStatement functionObject = null;

	public SelectUnitStatement(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		// Any other node type leaves every slot null and isFunction false.
		if (this.getTree().getType() == PATH) {

			parserPath(this.getTree());

		} else if (this.getTree().getType() == FUNCTION) {
			functionObject = new FunctionUnitStatement(this.getTree(),
					this.getHqlStatement());
			function = true;
		}

	}

	public FunctionUnitStatement getFunctionObject() {
		return functionObject;
	}

	public boolean isFunction() {
		return function;
	}


}
