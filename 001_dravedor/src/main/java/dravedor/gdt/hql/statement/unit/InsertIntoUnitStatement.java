/*
 * Collects the target columns of an insert: each INTOTABLEFIELD child becomes a FieldUnitStatement
 * kept in tree order in fields, and other children are skipped.
 */
package dravedor.gdt.hql.statement.unit;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.INTOTABLEFIELD;

import dravedor.gdt.hql.HQLStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class InsertIntoUnitStatement extends BaseUnitdStatement {

	private List<FieldUnitStatement> fields = new ArrayList<FieldUnitStatement>();

	public InsertIntoUnitStatement(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		List<CommonTree> list = this.getTree().getChildren();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == INTOTABLEFIELD) {
				CommonTree tree = list.get(i);
				FieldUnitStatement field = new FieldUnitStatement(tree, this
						.getHqlStatement());
				// The field name is set from the child's own text and position as a TABLEFIELD
				// unit, replacing whatever the FieldUnitStatement constructor parsed.
				field.setFieldName(new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLEFIELD));
				fields.add(field);
			}
		}
	}

	public List<FieldUnitStatement> getFields() {
		return fields;
	}

}
