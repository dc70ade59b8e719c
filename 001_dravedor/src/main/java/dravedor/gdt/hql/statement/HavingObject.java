/*
 * Handles the HAVING part of a GROUP BY clause. parser() sorts the tree's children into field
 * paths, constants, keywords (AND, OR, NOT, IN, BETWEEN, LIKE) and subqueries. Each subquery
 * becomes a nested HQLStatement built from a substring of the full HQL and is initialized at once.
 * checkCondition() and inSubQuery() test positions against the stored ranges. The getters return
 * the lists as they stand without calling instialize(), so the lists are empty until parser() or
 * instialize() has run.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.antlr.check.DravedorHqlParser;
import dravedor.gdt.hql.statement.unit.ConstantFieldObject;
import dravedor.gdt.hql.statement.unit.FieldUnitStatement;
import dravedor.gdt.hql.statement.unit.KeyWord;
import dravedor.gdt.util.ASTHelper;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

/**
 * Having段的处理类
 */
class HavingObject extends BaseStatement{
	//保存having中所有字段信息
	private List<FieldUnitStatement> fields = new ArrayList<FieldUnitStatement>();
	//保存having中所有常量信息
	private List<ConstantFieldObject> constants = new ArrayList<ConstantFieldObject>();
	//保存having中所有关键字信息
	private List<KeyWord> keys = new ArrayList<KeyWord>();
	//保存having中所有子查询对象信息
	private List<HQLStatement> subquerys = new ArrayList<HQLStatement>();
	//标志是否含有子查询信息
	private boolean subQuery = false;
	//保存HQL字符串
	private String hql;
	
	
	public HavingObject(CommonTree tree, int end, String hql, HQLStatement hqlStatement){
		super(tree, GROUP_BY_HAVING, end, hqlStatement);
		this.hql = hql;
	}
	
	@Override
	public boolean checkCondition(int position) {
		// Positions inside the "HAVING" keyword (6 characters after the start) are rejected.
		if(position < getStart() + getFlag().length()){
			return false;
		}
		for(int i = 0;i < getConstants().size();i++){
			ConstantFieldObject constant = getConstants().get(i);
			// Positions on a constant are rejected with both ends inclusive, e.g. a constant at 70
			// to 75 rejects position 72.
			if(position >= constant.getStart() && position <= constant.getEnd()){
				return false;
			}
		}
		for(int i = 0;i < getKeys().size();i++){
			KeyWord key = getKeys().get(i);
			// Keyword ranges are rejected the same way, so completion is offered only on fields
			// and free positions.
			if(position >= key.getStart() && position <= key.getEnd()){
				return false;
			}
		}
		return true;
	}

	/**
	 * 判断当前index是否在子查询中
	 */
	public boolean inSubQuery(int index){
		for(int i = 0;i < getSubquerys().size();i++){
			HQLStatement obj = getSubquerys().get(i);
			// Inclusive range test on each subquery; if none holds the index, the base class
			// answers false.
			if(index >= obj.getStart() && index <= obj.getEnd()){
				return true;
			}
		}
		return super.inSubQuery(index);
	}
	
	/**
	 * 应用树遍历，将having后各个分句的类型信息提取出来
	 */
	@Override
	public void parser() {
		List<CommonTree> list = getTree().getChildren();
		for(int i = 0;i < list.size();i++){
			int type = list.get(i).getType();
			if(type == DravedorHqlParser.PATH){
				fields.add(new FieldUnitStatement(list.get(i), getHqlStatement()));
			}else if(type == DravedorHqlParser.SUBQUERYCLAUSE){
				CommonTree subtree = list.get(i);
				// When a sibling follows, the subquery text ends where that sibling starts.
				// Example: a subquery at 80 with the next child at 110 takes hql.substring(80,
				// 110).
				if(i < list.size() - 1){
					int subIndex = subtree.getCharPositionInLine();
					int subEndIndex = list.get(i + 1).getCharPositionInLine();
					// The tree positions are used directly as indexes into hql, so they must be
					// offsets into that same string. The nested statement gets the owning
					// statement as its parent.
					HQLStatement hqlObj = new HQLStatement(subtree, hql.substring(subIndex, subEndIndex),subIndex, subEndIndex, getHqlStatement());
					// Initialized immediately, unlike the lazily parsed clause segments.
					hqlObj.instialize();
					subquerys.add(hqlObj);
				}else{
					int subIndex = subtree.getCharPositionInLine();
					// The last child has no following sibling, so its end comes from ASTHelper
					// instead.
					int subEndIndex = ASTHelper.getCommonTreeEndIndex(list.get(i));
					HQLStatement hqlObj = new HQLStatement(subtree, hql.substring(subIndex, subEndIndex),subIndex, subEndIndex, getHqlStatement());
					hqlObj.instialize();
					subquerys.add(hqlObj);
				}
				subQuery = true;
			}else if(type == DravedorHqlParser.CONSTANT){
				constants.add(new ConstantFieldObject(list.get(i), getHqlStatement()));
			}else if(type == DravedorHqlParser.AND || type == DravedorHqlParser.OR || type == DravedorHqlParser.NOT
					|| type == DravedorHqlParser.IN || type == DravedorHqlParser.BETWEEN || type == DravedorHqlParser.LIKE){
				keys.add(new KeyWord(list.get(i), getHqlStatement()));
			}
		}
	}
	
	public List<FieldUnitStatement> getFields() {
		return fields;
	}

	public List<ConstantFieldObject> getConstants() {
		return constants;
	}

	public List<HQLStatement> getSubquerys() {
		return subquerys;
	}

	public boolean isSubQuery() {
		return subQuery;
	}

	public List<KeyWord> getKeys() {
		return keys;
	}
}
