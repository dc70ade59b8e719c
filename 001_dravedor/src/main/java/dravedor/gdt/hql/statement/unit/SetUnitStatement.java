/*
 * Parses one SET assignment into a field plus a value that is either a constant or a subquery,
 * scanning the children of the node once at construction. The raw HQL text is stored before
 * parserUnit runs, since the subquery branch cuts its text out of it.
 */
package dravedor.gdt.hql.statement.unit;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.CONSTANT;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.PATH;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.SUBQUERYCLAUSE;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;

import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class SetUnitStatement extends BaseUnitdStatement {

	private FieldUnitStatement field = null;
	private ConstantFieldObject constant = null;
	private boolean subQuery = false;
	private HQLStatement subQueryObj = null;
	private String hql;

	public SetUnitStatement(CommonTree tree, String hql,
			HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		this.hql = hql;
		parserUnit();
	}

	@Override
	public void parserUnit() {
		List<CommonTree> list = this.getTree().getChildren();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == PATH) {
				// 字段
				field = new FieldUnitStatement(list.get(i), this
						.getHqlStatement());
			} else if (list.get(i).getType() == SUBQUERYCLAUSE) {
				// 子查询
				CommonTree subtree = list.get(i);
				// The subquery text is hql cut from the node's column to its end index, so both
				// must be offsets into this same string. For example, a column of 10 and an end of
				// 25 give the 15 characters from index 10 to 24. Those characters become a nested
				// HQLStatement, which receives this unit's statement and is initialized at once.
				int subIndex = subtree.getCharPositionInLine();
				int subEndIndex = ASTHelper.getCommonTreeEndIndex(list.get(i));
				subQueryObj = new HQLStatement(subtree, hql.substring(subIndex,
						subEndIndex), subIndex, subEndIndex,
						this.getHqlStatement());

				subQueryObj.instialize();
				subQuery = true;
			} else if (list.get(i).getType() == CONSTANT) {
				// 常量
				constant = new ConstantFieldObject(list.get(i), this
						.getHqlStatement());
			}
		}
	}

	public FieldUnitStatement getField() {
		return field;
	}

	public boolean isSubQuery() {
		return subQuery;
	}

	public HQLStatement getSubQueryObj() {
		return subQueryObj;
	}

	public ConstantFieldObject getConstant() {
		return constant;
	}

}
