/*
 * Parses one ORDER BY item: a PATH child is split by parserPath into alias, child table and field,
 * and a SORT child sets sort to true and keeps its text in sortord.
 */
package dravedor.gdt.hql.statement.unit;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.PATH;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.SORT;

import dravedor.gdt.hql.HQLStatement;

import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class OrderByUnitStatement extends BaseUnitdStatement {
	private boolean sort = false;
	private String sortord = null;

	public OrderByUnitStatement(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		List<CommonTree> list = this.getTree().getChildren();
		// Without a SORT child, sort stays false and sortord null, and each later PATH child
		// overwrites only the slots it sets.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == PATH) {
				parserPath(list.get(i));
			} else if (list.get(i).getType() == SORT) {
				this.sort = true;
				this.sortord = list.get(i).getText();
			}
		}
	}

	public boolean isSort() {
		return sort;
	}

	public String getSortord() {
		return sortord;
	}

}
