/*
 * Represents a FROM clause. parser() wraps each FROMCLASS or FROMJOIN child as a FromUnitStatement
 * and keeps only the first unit for any alias. A repeated alias either throws, when
 * HQLStatement.operate is CHECK, or adds a marker to the root resource, when operate equals 2; in
 * both cases the unit is dropped. Accessors read the units through getFromFieldList(), which
 * parses once via instialize(). Resolved table names feed getTableFieldList() on the owning
 * statement. checkCondition() uses unit ranges to allow the cursor only where a table name is
 * written.
 */
package dravedor.gdt.hql.statement;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.FROMCLASS;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.FROMJOIN;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.FromUnitStatement;
import dravedor.gdt.util.Dravedor;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

/**
 * FROM语句
 *
 */
public class FromStatement extends BaseStatement{
	//语句中所有FROM字句集合
	private List<FromUnitStatement> fromFieldList = new ArrayList<FromUnitStatement>();
	
	public FromStatement(CommonTree tree, int end, HQLStatement hqlStatement){
		super(tree, KEY_FROM, end, hqlStatement);
	}
	
	/**
	 * 进行此语句处理，获得所有From表后子句的语相信息
	 */
	@Override
	public void parser() {
		List<CommonTree> list = getTree().getChildren();
		// Aliases already accepted. Example: in "from A a, B a", the second unit's alias "a" is
		// found here and that unit is not added.
		List<String> tableAliasList = new ArrayList<String>();
		for(int i = 0;i < list.size();i++){
			if(list.get(i).getType() == FROMCLASS|| list.get(i).getType() == FROMJOIN){
				FromUnitStatement fromField = new FromUnitStatement(list.get(i), getHqlStatement());
				if(!tableAliasList.contains(fromField.getTableAlias().getContent())){
					fromFieldList.add(fromField);
					tableAliasList.add(fromField.getTableAlias().getContent());
				}else{
					// The message joins the alias object itself, through its toString(), not its
					// getContent() text.
					String errinfo = fromField.getTableAlias() + "表别名重复";
					if(HQLStatement.operate == HQLStatement.CHECK){
						throw new RuntimeException(errinfo);
					}else if(HQLStatement.operate == 2){
						// Segment offsets are turned into document offsets by adding the root's
						// getDocIndex(), and the marker spans the whole FROM clause rather than
						// only the repeated alias.
						Dravedor.createMarker(getRoot().getResource(), Dravedor.HQL_MARKER_ID, 
								getRoot().getDocIndex() + getStart(),
								getRoot().getDocIndex() + getEnd(), errinfo);
					}
				}
			}
		}
	}
	
	public List<FromUnitStatement> getFromFieldList(){
		instialize();
		return fromFieldList;
	}

	/**
	 * 通过表别名，获得全称表名
	 * @param tableAlias
	 * @return
	 */
	public String getTableName(String tableAlias){
		// A null or empty alias gives null, and an unmatched alias gives "", as in
		// DeleteStatement.
		if(tableAlias == null || "".equals(tableAlias))return null;
		for(int i = 0;i < getFromFieldList().size();i++){
			FromUnitStatement fromField = getFromFieldList().get(i);
			if(tableAlias != null && fromField.getTableAlias().getContent().equals(tableAlias)){
				return fromField.getTableName().getContent();
			}
		}
		return "";
	}
	
	/**
	 * 获得表别名
	 * @param prefix
	 * @return
	 */
	public List<String> findTableAlias(String prefix){
		List<String> tableAliasList = new ArrayList<String>();
		for(int i = 0;i < getFromFieldList().size();i++){
			FromUnitStatement fromField = getFromFieldList().get(i);
			// A null or empty prefix returns every alias; otherwise aliases are kept by a
			// case-insensitive prefix match.
			if(prefix != null && !"".equals(prefix)){
				if(fromField.getTableAlias().getContent().toLowerCase().startsWith(prefix.toLowerCase()))
					tableAliasList.add(fromField.getTableAlias().getContent());
			}else{
				tableAliasList.add(fromField.getTableAlias().getContent());
			}
		}
		return tableAliasList;
	}
	
	/**
	 * 获得所有表的所有字段
	 * @return
	 */
	public List<String> getFields(){
		List<String> fields = new ArrayList<String>();
		List<FromUnitStatement> fromFieldList = getFromFieldList();
		for(FromUnitStatement fieldObject : fromFieldList) {
			// Concatenates the fields of every table in the clause, in unit order, keeping
			// duplicates.
			fields.addAll(getHqlStatement().getTableFieldList(fieldObject.getTableName().getContent(), null));
		}
		return fields;
	}
	
	/**
	 * 通过表别名获得字段
	 * @param tableAlias
	 * @return
	 */
	public List<String> getFields(String tableAlias){
		List<String> fields = new ArrayList<String>();
		String tableName = this.getTableName(tableAlias);
		// Fields are fetched only when the alias resolved to a non-empty table name.
		if(!"".equals(tableName)){
			fields = getHqlStatement().getTableFieldList(tableName, null);
		}
		return fields;
	}

	public List<String> getTableAlias(){
		List<String> tablealias = new ArrayList<String>();
		List<FromUnitStatement> fromfieldList = getFromFieldList();
		for(FromUnitStatement fromfield : fromfieldList){
			tablealias.add(fromfield.getTableAlias().getContent());
		}
		return tablealias;
	}
	
	@Override
	public boolean checkCondition(int index) {
		// Positions inside the "FROM" keyword are rejected, e.g. start 20 rejects indexes 20 to
		// 23.
		if(index < getStart() + getFlag().length())return false;
		FromUnitStatement fromField = getFromField(index);
		if(fromField != null){
			// Inside a unit, only the span of the table name is allowed. Example: a unit starting
			// at 25 with name "User" accepts 25 to 28 and rejects 29 onward, where the alias sits.
			// A position inside no unit is accepted.
			if(fromField.getStart() + fromField.getTableName().getContent().length() > index){
				return true;
			}else{
				return false;
			}
		}
		return true;
	}
	
	public FromUnitStatement getFromField(int index){
		for(int i = 0;i < getFromFieldList().size();i++){
			FromUnitStatement fromField = getFromFieldList().get(i);
			// The end is exclusive here, unlike the inclusive checks in DeleteStatement and
			// GroupByStatement.
			if(fromField.getStart() <= index && fromField.getEnd() > index){
				return fromField;
			}
		}
		return null;
	}
}
