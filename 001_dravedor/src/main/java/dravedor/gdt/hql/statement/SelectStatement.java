/*
 * Models the SELECT clause of a parsed HQL statement. parser() records whether a DISTINCT child is
 * present and wraps each PATH or FUNCTION child in a SelectUnitStatement. checkCondition(index)
 * rejects positions that fall before the end of the select keywords. getSelectField maps a
 * position back to the field that covers it. The getters call instialize() before returning what
 * parser() fills.
 */
package dravedor.gdt.hql.statement;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.DISTINCT;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.FUNCTION;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.PATH;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.FunctionUnitStatement;
import dravedor.gdt.hql.statement.unit.SelectUnitStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class SelectStatement extends BaseStatement {

	private List<SelectUnitStatement> selectFieldList = new ArrayList<SelectUnitStatement>();
	/**
	 * Set by parser() when a DISTINCT child appears; checkCondition reads it to pick its lower
	 * bound.
	 */
	private boolean distinct = false;

	public SelectStatement(CommonTree tree, int endIndex, HQLStatement hqlStatement) {
		super(tree, "SELECT", endIndex, hqlStatement);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parser() {
		List<CommonTree> child = this.getTree().getChildren();
		for (int i = 0; i < child.size(); i++) {
			// Only DISTINCT, PATH and FUNCTION children are used; other child types are ignored.
			if (child.get(i).getType() == DISTINCT)
				distinct = true;
			else if (child.get(i).getType() == PATH || child.get(i).getType() == FUNCTION)
				selectFieldList.add(new SelectUnitStatement(child.get(i), this.getHqlStatement()));
		}
	}

	@Override
	public boolean checkCondition(int index) {
		// These bounds are absolute positions, not offset by getStart() as in the SET, UPDATE and
		// WHERE clause classes.
		if (isDistinct()) {// select distinct,最小位数为15
			if (index < 15)
				return false;
		} else {// select 最小位数为6
			if (index < 6)
				return false;
		}
		
		SelectUnitStatement field = getSelectField(index);
		if (field != null && field.isFunction()) {
			FunctionUnitStatement f_obj = field.getFunctionObject();
			if ((f_obj.getStart() + f_obj.getFunctionName().length()) < index && f_obj.getEnd() > index)// 以(开头,以)结尾
				return true; 
		}
		return true;
	}

	/**
	 * Returns the first field whose span, both ends inclusive, contains index, or null. For a
	 * function field, the span of its FunctionUnitStatement is tested instead of the field's own,
	 * so any position within the whole function call matches.
	 */
	public SelectUnitStatement getSelectField(int index) {
		for (int i = 0; i < this.getSelectFieldList().size(); i++) {
			SelectUnitStatement field = this.getSelectFieldList().get(i);
			if (field.isFunction()) {// 包含方法
				if (field.getFunctionObject().getStart() <= index && field.getFunctionObject().getEnd() >= index)
					return field;
			} else {
				if (field.getStart() <= index && field.getEnd() >= index)
					return field;
			}
		}
		return null;
	}

	public List<SelectUnitStatement> getSelectFieldList() {
		this.instialize();
		return selectFieldList;
	}

	public boolean isDistinct() {
		this.instialize();
		return distinct;
	}
}
