/*
 * Breaks an aggregate function node into its name and argument fields, scanning all children once
 * at construction. Each PATH child becomes a FieldUnitStatement in fieldList, in tree order. A
 * SUM, AVG, MAX, MIN or COUNT child sets functionName.
 */
package dravedor.gdt.hql.statement.unit;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.AVG;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.COUNT;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.MAX;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.MIN;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.PATH;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.SUM;

import dravedor.gdt.hql.HQLStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class FunctionUnitStatement extends BaseUnitdStatement {

	private String functionName = null;
	private List<FieldUnitStatement> fieldList = new ArrayList<FieldUnitStatement>();

	public FunctionUnitStatement(CommonTree tree, HQLStatement hqlStatement) {
		super(tree, hqlStatement);
		parserUnit();
	}

	@Override
	public void parserUnit() {
		List<CommonTree> functionlist = this.getTree().getChildren();
		for (int j = 0; j < functionlist.size(); j++) {
			if (functionlist.get(j).getType() == PATH) {
				// 字段

				fieldList.add(new FieldUnitStatement(functionlist.get(j), this
						.getHqlStatement()));
			} else if (functionlist.get(j).getType() == SUM
					|| functionlist.get(j).getType() == AVG
					|| functionlist.get(j).getType() == MAX
					|| functionlist.get(j).getType() == MIN
					|| functionlist.get(j).getType() == COUNT) {
				String name = functionlist.get(j).getText();
				// The name is kept only if the inherited isFunction check accepts it. When several
				// aggregate children pass, the last one wins, and with none functionName stays
				// null.
				if (isFunction(name)) {
					functionName = name;
				}
			}
		}
	}

	public String getFunctionName() {
		return functionName;
	}

	public List<FieldUnitStatement> getFieldList() {
		return fieldList;
	}

}
