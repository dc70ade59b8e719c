/*
 * Models the UPDATE clause of an HQL statement. parser() wraps each FROMCLASS child in an
 * UpdateUnitStatement holding a table name and alias. The lookup methods resolve an alias to its
 * table, list aliases matching a prefix, and fetch column names through the owning HQLStatement's
 * getTableFieldList. checkCondition(index) decides whether a position is accepted. The clause list
 * is read through getUpdateFieldList, which calls instialize() first.
 */
package dravedor.gdt.hql.statement;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.FROMCLASS;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.BaseUnit;
import dravedor.gdt.hql.statement.unit.UpdateUnitStatement;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public class UpdateStatement extends BaseStatement {

	private List<UpdateUnitStatement> updateFieldList = new ArrayList<UpdateUnitStatement>();

	public UpdateStatement(CommonTree tree, int endIndex, HQLStatement hqlStatement) {
		super(tree, "UPDATE", endIndex, hqlStatement);
	}

	@Override
	public boolean checkCondition(int index) {
		// Rejects positions before the end of the UPDATE keyword. Within a table entry, only
		// positions on the table name itself are accepted: an entry starting at 7 named User
		// accepts 7 to 10 and rejects 11 onward, such as the alias. Positions outside every entry
		// are accepted.
		if (index < this.getStart() + this.getFlag().length())
			return false;
		else {
			UpdateUnitStatement field = getUpdateField(index);
			if (field != null)
				if (field.getStart() + field.getTableName().getContent().length() > index)
					return true;
				else
					return false;
			else
				return true;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parser() {
		List<CommonTree> list = this.getTree().getChildren();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getType() == FROMCLASS)
				updateFieldList.add(new UpdateUnitStatement(list.get(i), this.getHqlStatement()));
		}
	}

	/**
	 * Returns null for a null or empty alias. Otherwise it returns the table name of the first
	 * entry whose alias equals it exactly, or an empty string when no entry matches.
	 */
	public String getTableName(String tableAlias) {
		if (tableAlias != null && !"".equals(tableAlias)) {
			for (int i = 0; i < this.getUpdateFieldList().size(); i++) {
				UpdateUnitStatement updateField = this.getUpdateFieldList().get(i);
				BaseUnit tableAliasUnit = updateField.getTableAlias();
				if (tableAlias != null && tableAliasUnit != null && tableAliasUnit.getContent().equals(tableAlias))
					return updateField.getTableName().getContent();
			}
			return "";
		}
		return null;
	}

	/**
	 * Matches aliases by case-insensitive prefix and returns them in their original case; a null
	 * or empty prefix returns every alias.
	 */
	public List<String> findTableAlias(String prefix) {
		List<String> tableAliasList = new ArrayList<String>();
		for (int i = 0; i < this.getUpdateFieldList().size(); i++) {
			UpdateUnitStatement updateField = this.getUpdateFieldList().get(i);
			if (prefix != null && !"".equals(prefix)) {
				if (updateField.getTableAlias().getContent().toLowerCase().startsWith(prefix.toLowerCase()))
					tableAliasList.add(updateField.getTableAlias().getContent());
			} else
				tableAliasList.add(updateField.getTableAlias().getContent());
		}
		return tableAliasList;
	}

	public List<String> getTableFields(String tableAlias) {
		List<String> fields = new ArrayList<String>();
		String tableName = this.getTableName(tableAlias);
		// Only the empty-string result (no matching alias) skips the lookup; a null or empty alias
		// passes a null table name on to getTableFieldList.
		if (!"".equals(tableName))
			fields = this.getHqlStatement().getTableFieldList(tableName, null);
		return fields;
	}

	/**
	 * Concatenates the field lists of every table in entry order, keeping duplicates.
	 */
	public List<String> getUpdateAllFields() {
		List<String> fields = new ArrayList<String>();
		for (UpdateUnitStatement fieldObject : this.getUpdateFieldList()) {
			fields.addAll(this.getHqlStatement().getTableFieldList(fieldObject.getTableName().getContent(), null));
		}
		return fields;
	}

	public List<String> getTableAlias() {
		List<String> tablealias = new ArrayList<String>();
		for (UpdateUnitStatement fromfield : this.getUpdateFieldList())
			tablealias.add(fromfield.getTableAlias().getContent());
		return tablealias;
	}

	public List<UpdateUnitStatement> getUpdateFieldList() {
		this.instialize();
		return updateFieldList;
	}

	public UpdateUnitStatement getUpdateField(int index) {
		for (int i = 0; i < this.getUpdateFieldList().size(); i++) {
			UpdateUnitStatement updateField = this.getUpdateFieldList().get(i);
			// The end bound is exclusive here, unlike the inclusive span searches in the other
			// clause classes.
			if (updateField.getStart() <= index && updateField.getEnd() > index)
				return updateField;
		}
		return null;
	}
}
