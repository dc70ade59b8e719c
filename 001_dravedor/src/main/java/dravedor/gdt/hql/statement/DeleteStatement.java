/*
 * Represents a DELETE clause. parser() wraps the first FROMCLASS child of the tree as a
 * DeleteUnitStatement. Lookups of aliases, table names and fields read the units through
 * getDeleteFieldList(), which calls parser() again whenever the list is empty instead of going
 * through instialize(). Field names come from the owning HQLStatement's getTableFieldList() for
 * each resolved table name.
 */
package dravedor.gdt.hql.statement;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.FROMCLASS;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.DeleteUnitStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

/**
 * Delete语句
 *
 */
public class DeleteStatement extends BaseStatement{
	private List<DeleteUnitStatement> deleteFieldList = new ArrayList<DeleteUnitStatement>();
	
	public DeleteStatement(CommonTree tree, int end, HQLStatement hqlStatement){
		super(tree, KEY_DELETE, end, hqlStatement);
	}
	
	/**
	 * 检查index是否适合在此语句中
	 */
	@Override
	public boolean checkCondition(int index) {
		// The index is made relative to the clause start. Positions inside the "DELETE" keyword (6
		// characters) are rejected, e.g. start 10 and index 14 give 4 < 6, so false; index 17
		// gives 7, so true.
		index = index - getStart();
		if(index < getFlag().length())return false;
		return true;
	}

	/**
	 * 进行此语句处理，获得要删除的表的语句信息
	 */
	public void parser(){
		List<CommonTree> list = getTree().getChildren();
		// The loop stops at the first FROMCLASS child, so one parse adds at most one unit.
		for(int i = 0;i < list.size();i++){
			if(list.get(i).getType() == FROMCLASS){
				deleteFieldList.add(new DeleteUnitStatement(list.get(i), getHqlStatement()));
				break;
			}
		}
	}
	
	/**
	 * 根据表别名找到合适的表名
	 * @param tableAlias
	 * @return
	 */
	public String getTableName(String tableAlias){
		// A null or empty alias gives null, while an alias that matches no unit gives the empty
		// string.
		if(tableAlias == null || "".equals(tableAlias))return null;
		// Parses here when the list is empty, because this method reads the field directly.
		if(deleteFieldList.isEmpty()){
			parser();
		}
		for(int i = 0;i < deleteFieldList.size();i++){
			DeleteUnitStatement deleteField = deleteFieldList.get(i);
			// Any exception while reading a unit's alias or name skips that unit and moves on to
			// the next.
			try{
				if(tableAlias != null && deleteField.getTableAlias().getContent().equals(tableAlias)){
					return deleteField.getTableName().getContent();
				}
			}catch(Exception e){
				continue;
			}
		}
		return "";
	}
	
	/**
	 * 获取所有表别名
	 * @param prefix
	 * @return
	 */
	public List<String> findTableAlias(String prefix){
		List<String> tableAliasList = new ArrayList<String>();
		for(int i = 0;i < getDeleteFieldList().size();i++){
			DeleteUnitStatement deleteField = getDeleteFieldList().get(i);
			// A null or empty prefix keeps every alias; otherwise the match is a case-insensitive
			// prefix test, e.g. "U" keeps "user".
			if(prefix != null && !"".equals(prefix)){
				if(deleteField.getTableAlias().getContent().toLowerCase().startsWith(prefix.toLowerCase()))
					tableAliasList.add(deleteField.getTableAlias().getContent());
			}else{
				tableAliasList.add(deleteField.getTableAlias().getContent());
			}
		}
		return tableAliasList;
	}

	/**
	 * 获得某表名下的所有字段
	 * @param tableAlias
	 * @return
	 */
	public List<String> getTableFields(String tableAlias){
		List<String> fields = new ArrayList<String>();
		String tableName = this.getTableName(tableAlias);
		// Fields are fetched only when the alias resolved to a non-empty table name.
		if(!"".equals(tableName)){
			fields = getHqlStatement().getTableFieldList(tableName, null);
		}
		return fields;
	}
	
	/**
	 * 获得所有表的所有字段
	 * @return
	 */
	public List<String> getDeleteAllFields(){
		List<String> fields = new ArrayList<String>();
		List<DeleteUnitStatement> deleteFieldList = getDeleteFieldList();
		for(DeleteUnitStatement fieldObject : deleteFieldList) {
			// Collects the fields of each unit's table in list order; duplicate field names are
			// kept.
			fields.addAll(getHqlStatement().getTableFieldList(fieldObject.getTableName().getContent(), null));
		}
		return fields;
	}

	public List<String> getTableAlias(){
		List<String> tablealias = new ArrayList<String>();
		List<DeleteUnitStatement> deletefieldList = getDeleteFieldList();
		for(DeleteUnitStatement deletefield : deletefieldList){
			tablealias.add(deletefield.getTableAlias().getContent());
		}
		return tablealias;
	}
	
	public DeleteUnitStatement getDeleteField(int index){
		for(int i = 0;i < getDeleteFieldList().size();i++){
			DeleteUnitStatement field = getDeleteFieldList().get(i);
			// Both bounds are inclusive, so an index equal to the unit's end still selects it.
			if(field.getStart() <= index && field.getEnd() >= index){
				return field;
			}
		}
		return null;
	}

	public List<DeleteUnitStatement> getDeleteFieldList() {
		// When the tree has no FROMCLASS child, the list stays empty and every call parses again.
		if(deleteFieldList.isEmpty()){
			parser();
		}
		return deleteFieldList;
	}
}
