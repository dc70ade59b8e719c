/*
 * Reads the target table and optional alias of a delete statement from the children of its node,
 * filling the inherited tableName and tableAlias during construction.
 */
package dravedor.gdt.hql.statement.unit;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.AS;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.IDENT;

import dravedor.gdt.hql.HQLStatement;

import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class DeleteUnitStatement extends BaseUnitdStatement {

	public DeleteUnitStatement(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		List<CommonTree> fromClass = this.getTree().getChildren();
		CommonTree tree = null;

		// One child gives the table only, two give the table then the alias, and three must be
		// table, AS, alias; any other count throws. A failed IDENT check just leaves that slot
		// null, but a non-AS middle child in the three-child case throws.
		if (fromClass.size() == 1) {
			if (fromClass.get(0).getType() == IDENT) {
				tree = fromClass.get(0);
				this.setTableName(new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLENAME));
			}
		} else if (fromClass.size() == 2) {
			if (fromClass.get(0).getType() == IDENT) {
				tree = fromClass.get(0);
				this.setTableName(new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLENAME));
			}
			if (fromClass.get(1).getType() == IDENT) {
				tree = fromClass.get(1);
				this.setTableAlias(new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLEALIAS));
			}

		} else if (fromClass.size() == 3) {
			if (fromClass.get(0).getType() == IDENT) {
				tree = fromClass.get(0);
				this.setTableName(new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLENAME));
			}
			// The AS token carries nothing to store; it only has to be present.
			if (fromClass.get(1).getType() == AS) {
			} else {
				throw new RuntimeException("解析Delete出错");
			}
			if (fromClass.get(2).getType() == IDENT) {
				tree = fromClass.get(2);
				this.setTableAlias(new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLEALIAS));
			}
		} else {
			throw new RuntimeException("解析Delete出错");
		}
	}

}
