/*
 * Pulls the table name and alias out of a FROM entry, handling either a plain FROMCLASS node or a
 * FROMJOIN node, and runs once from the constructor. When no alias is written, the table token is
 * stored again as an untyped alias. In that case getTableAlias is not null and holds the table
 * name text.
 */
package dravedor.gdt.hql.statement.unit;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.AS;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.FROMCLASS;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.FROMJOIN;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.IDENT;

import dravedor.gdt.hql.HQLStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class FromUnitStatement extends BaseUnitdStatement {
	private List<FieldUnitStatement> fields = new ArrayList<FieldUnitStatement>();

	public FromUnitStatement(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		if (this.getTree().getType() == FROMCLASS) {

			List<CommonTree> list = this.getTree().getChildren();
			CommonTree tree;
			// For FROMCLASS, one child gives the table, with an alias that copies the table text
			// at type 0. Two children give table and alias. Three give table, AS, alias, and a
			// non-AS middle child throws. Other counts set nothing and do not throw.
			if (list.size() == 1) {
				if (list.get(0).getType() == IDENT) {
					tree = list.get(0);
					this.setTableName(new BaseUnit(tree.getCharPositionInLine(),
							tree.getText(), BaseUnit.TABLENAME));
					this.setTableAlias(new BaseUnit(tree
							.getCharPositionInLine(), tree.getText()));
				}
			} else if (list.size() == 2) {
				if (list.get(0).getType() == IDENT) {
					tree = list.get(0);
					this.setTableName(new BaseUnit(tree.getCharPositionInLine(),
							tree.getText(), BaseUnit.TABLENAME));
				}
				if (list.get(1).getType() == IDENT) {
					tree = list.get(1);
					this.setTableAlias(new BaseUnit(tree
							.getCharPositionInLine(), tree.getText(),
							BaseUnit.TABLEALIAS));
				}
			} else if (list.size() == 3) {
				if (list.get(0).getType() == IDENT) {
					tree = list.get(0);
					this.setTableName(new BaseUnit(tree.getCharPositionInLine(),
							tree.getText(), BaseUnit.TABLENAME));
				}
				if (list.get(1).getType() == AS) {
				} else {
					throw new RuntimeException("From解析错误");
				}
				if (list.get(2).getType() == IDENT) {
					tree = list.get(2);
					this.setTableAlias(new BaseUnit(tree
							.getCharPositionInLine(), tree.getText(),
							BaseUnit.TABLEALIAS));
				}
			}

		} else if (this.getTree().getType() == FROMJOIN) {

			List<CommonTree> list = this.getTree().getChildren();

			// A FROMJOIN node may have no children, and then nothing is set.
			if (list == null || list.isEmpty())
				return;
			// These FROMJOIN checks are independent and run in order, so a later match overwrites
			// the alias. With children t, x the default alias t is replaced by x in the second
			// check. With t, AS, x the second check skips AS and the third replaces t with x.
			if (list.size() >= 1 && list.get(0).getType() == IDENT) {
				this.setTableName(new BaseUnit(list.get(0)
						.getCharPositionInLine(), list.get(0).getText(),
						BaseUnit.TABLENAME));
				this.setTableAlias(new BaseUnit(list.get(0)
						.getCharPositionInLine(), list.get(0).getText()));
			}
			if (list.size() >= 2 && list.get(1).getType() == IDENT) {
				this.setTableAlias(new BaseUnit(list.get(1)
						.getCharPositionInLine(), list.get(1).getText(),
						BaseUnit.TABLEALIAS));
			}
			if (list.size() >= 3 && list.get(1).getType() == AS
					&& list.get(2).getType() == IDENT) {
				this.setTableAlias(new BaseUnit(list.get(2)
						.getCharPositionInLine(), list.get(2).getText(),
						BaseUnit.TABLEALIAS));
			}

		}
	}

}
