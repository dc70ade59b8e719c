/*
 * Splits a GROUP BY parse subtree into grouping-field units, the end offset of the GROUP keyword
 * marker and an optional HAVING part, then answers offset queries against them. parser() fills the
 * fields, and each getter calls instialize() before returning one.
 */
package dravedor.gdt.hql.statement;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.GROUPFIELDS;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.GROUPFLAG;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.HAVINGCLAUSE;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.PATH;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.GroupByUnitStatement;
import dravedor.gdt.util.ASTHelper;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

/**
 * GROUP BY 语句
 */
public class GroupByStatement extends BaseStatement{
	/**
	 * Filled by parser() in the order PATH children appear under GROUPFIELDS.
	 */
	private List<GroupByUnitStatement> groupByFieldList = new ArrayList<GroupByUnitStatement>();
	private boolean having = false;
	//HAVING段对象
	private HavingObject havingObject = null;
	//标志结束位置
	private int flageEndIndex = -1;
	//HQL字符串
	private String hql = null;
	
	public GroupByStatement(CommonTree tree, int end, String hql, HQLStatement hqlStatement){
		super(tree, KEY_GROUP_BY, end, hqlStatement);
		this.hql = hql;
	}
	
	/**
	 * 进行此语句处理，获得分组字段及HAVING段信息
	 */
	public void parser(){
		List<CommonTree> list = getTree().getChildren();
		for(int i = 0;i < list.size();i++){
			if(list.get(i).getType() == HAVINGCLAUSE){
				havingObject = new HavingObject(list.get(i), ASTHelper.getCommonTreeEndIndex(list.get(i)), hql, getHqlStatement());
				having = true;
			}else if(list.get(i).getType() == GROUPFIELDS){
				List<CommonTree> child = list.get(i).getChildren();
				for(int j = 0;j < child.size();j++){
					if(child.get(j).getType() == GROUPFLAG){
						// If several GROUPFLAG children appear, the last one's end offset wins.
						flageEndIndex = ASTHelper.getCommonTreeEndIndex(child.get(j));
					}else if(child.get(j).getType() == PATH){
						groupByFieldList.add(new GroupByUnitStatement(child.get(j), getHqlStatement()));
					}
				}
			}
		}
	}
	
	@Override
	public boolean checkCondition(int index) {
		// Offsets inside the GROUP BY keywords are rejected; while flageEndIndex stays -1, no
		// non-negative offset is rejected here.
		if(index < getFlageEndIndex()){
			return false;
		}
		// With HAVING starting at 40, offset 45 is judged by the HAVING part alone, while offset
		// 30 falls through to true.
		if(isHaving() && index >= getHavingObject().getStart()){
			return getHavingObject().checkCondition(index);
		}
		return true;
	}
		
	public GroupByUnitStatement getGroupByField(int index){
		for(int i = 0;i < getGroupByFieldList().size();i++){
			GroupByUnitStatement field = getGroupByFieldList().get(i);
			// Both bounds are inclusive, and the first covering field in list order is returned.
			if(field.getStart() <= index && field.getEnd() >= index){
				return field;
			}
		}
		// Null when the offset lies between or outside all grouping fields.
		return null;
	}

	public List<GroupByUnitStatement> getGroupByFieldList() {
		instialize();
		return groupByFieldList;
	}

	public boolean isHaving() {
		instialize();
		return having;
	}

	public HavingObject getHavingObject() {
		instialize();
		return havingObject;
	}

	public int getFlageEndIndex() {
		instialize();
		return flageEndIndex;
	}
}
