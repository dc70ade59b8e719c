/*
 * Models the ORDER BY clause of a parsed HQL statement. parser() walks the clause's AST children,
 * keeping each ORDERFIELD node as an OrderByUnitStatement and recording where the ORDERFLAG token
 * ends. checkCondition(index) uses those positions to decide whether a character index is
 * accepted. The getters call instialize() before returning the values parser() fills, so the other
 * methods read through them rather than the fields.
 */
package dravedor.gdt.hql.statement;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.ORDERFIELD;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.ORDERFLAG;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.OrderByUnitStatement;
import dravedor.gdt.util.ASTHelper;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class OrderByStatement extends BaseStatement {

	private List<OrderByUnitStatement> orderByFieldList = new ArrayList<OrderByUnitStatement>();
	/**
	 * Stays -1 when the clause has no ORDERFLAG child, so the lower-bound test in checkCondition
	 * passes for every non-negative index.
	 */
	private int flagEndIndex = -1;

	public OrderByStatement(CommonTree tree, int endIndex, HQLStatement hqlStatement) {
		super(tree, "ORDER BY", endIndex, hqlStatement);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parser() {
		List<CommonTree> list = this.getTree().getChildren();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == ORDERFIELD)// 排序字段
				orderByFieldList.add(new OrderByUnitStatement(list.get(i), this.getHqlStatement()));
			else if (list.get(i).getType() == ORDERFLAG)// Flag
				flagEndIndex = ASTHelper.getCommonTreeEndIndex(list.get(i));
		}
	}

	@Override
	public boolean checkCondition(int index) {
		if (index < this.getFlagEndIndex())
			return false;
		else {
			// Inside a field with a sort order, only positions before the trailing sort word
			// count. A field spanning 9 to 17 with "desc" gives 17 - 4 = 13, so 9 to 12 return
			// true and 13 to 17 return false. Positions outside every field return true.
			OrderByUnitStatement field = getOrderByField(index);
			if (field != null) {
				if (field.isSort())// 有排序标志
					if (index >= field.getStart() && index < (field.getEnd() - field.getSortord().length()))// 指针在字段名内，不在排序标志上
						return true;
					else
						return false;
				else
					return true;
			} else
				return true;
		}
	}

	/**
	 * Returns the first field whose span contains index, both ends inclusive, or null when none
	 * does.
	 */
	public OrderByUnitStatement getOrderByField(int index) {
		for (int i = 0; i < this.getOrderByFieldList().size(); i++) {
			OrderByUnitStatement field = this.getOrderByFieldList().get(i);
			if (field.getStart() <= index && field.getEnd() >= index)
				return field;
		}
		return null;
	}

	public List<OrderByUnitStatement> getOrderByFieldList() {
		this.instialize();
		return orderByFieldList;
	}

	public int getFlagEndIndex() {
		this.instialize();
		return flagEndIndex;
	}
}
