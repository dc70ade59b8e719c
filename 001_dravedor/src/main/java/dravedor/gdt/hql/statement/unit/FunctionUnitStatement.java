package dravedor.gdt.hql.statement.unit;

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
			if (functionlist.get(j).getType() == 70) {
				// 字段

				fieldList.add(new FieldUnitStatement(functionlist.get(j), this
						.getHqlStatement()));
			} else if (functionlist.get(j).getType() == 83
					|| functionlist.get(j).getType() == 8
					|| functionlist.get(j).getType() == 55
					|| functionlist.get(j).getType() == 56
					|| functionlist.get(j).getType() == 15) {
				String name = functionlist.get(j).getText();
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
