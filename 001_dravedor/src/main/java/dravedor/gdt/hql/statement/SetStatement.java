/*
 * Models the SET clause of an HQL update. parser() wraps each ASSIGNMENT child in a
 * SetUnitStatement, passing along the full query text. checkCondition(position) rejects positions
 * on the SET keyword or inside an assigned constant. getExpressionField finds the field or
 * subquery that covers a position. Reads go through getSetFieldList, which calls instialize()
 * first.
 */
package dravedor.gdt.hql.statement;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.ASSIGNMENT;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.ConstantFieldObject;
import dravedor.gdt.hql.statement.unit.FieldUnitStatement;
import dravedor.gdt.hql.statement.unit.SetUnitStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class SetStatement extends BaseStatement {

	private List<SetUnitStatement> setFieldList = new ArrayList<SetUnitStatement>();
	/**
	 * The full query text, handed to each SetUnitStatement built in parser().
	 */
	private String hql;

	public SetStatement(CommonTree tree, int endIndex, String hql, HQLStatement hqlStatement) {
		super(tree, "SET", endIndex, hqlStatement);
		this.hql = hql;
	}

	@Override
	public boolean checkCondition(int position) {
		// Positions up to the end of the SET keyword (getStart() plus 3 characters) are rejected.
		// So are positions inside any assignment's constant, both ends inclusive. Assignments with
		// no constant are skipped.
		if (position < this.getStart() + this.getFlag().length())
			return false;
		else {
			for (int i = 0; i < this.getSetFieldList().size(); i++) {
				ConstantFieldObject constant = this.getSetFieldList().get(i).getConstant();
				if (constant != null)
					if (position >= constant.getStart() && position <= constant.getEnd())
						return false;
			}
			return true;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parser() {
		List<CommonTree> list = this.getTree().getChildren();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == ASSIGNMENT)
				setFieldList.add(new SetUnitStatement(list.get(i), hql, this.getHqlStatement()));
		}
	}

	public List<SetUnitStatement> getSetFieldList() {
		this.instialize();
		return setFieldList;
	}

	/**
	 * Returns the subquery object or the field unit of the first assignment whose span, inclusive
	 * at both ends, contains index, or null. The result is typed Object, so callers must test
	 * which kind they got.
	 */
	public Object getExpressionField(int index) {
		for (int i = 0; i < this.getSetFieldList().size(); i++) {
			SetUnitStatement field = this.getSetFieldList().get(i);
			if (field.isSubQuery()) {
				if (field.getSubQueryObj().getStart() <= index && field.getSubQueryObj().getEnd() >= index)
					return field.getSubQueryObj();
			} else {
				FieldUnitStatement fields = field.getField();
				if (fields.getStart() <= index && fields.getEnd() >= index)
					return fields;
			}
		}
		return null;
	}
}
