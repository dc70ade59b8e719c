/*
 * Models the WHERE clause of a parsed HQL statement. parser() sorts the clause's AST children into
 * column paths, constants, the keywords AND, OR, NOT, IN, BETWEEN and LIKE, and subqueries. Each
 * subquery is built as a nested HQLStatement over its slice of the query text.
 * checkCondition(position) rejects positions on the WHERE keyword, on constants or inside
 * keywords. inSubQuery and getSubQuery map a position to a nested query before deferring to the
 * base class. Getters call instialize() before returning what parser() fills.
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

public class WhereStatement extends BaseStatement {

	private List<FieldUnitStatement> fields = new ArrayList<FieldUnitStatement>();
	private List<ConstantFieldObject> constants = new ArrayList<ConstantFieldObject>();
	private List<KeyWord> keys = new ArrayList<KeyWord>();
	/**
	 * Each subquery is its own HQLStatement with this statement as parent, created and initialized
	 * in parser().
	 */
	private List<HQLStatement> subquerys = new ArrayList<HQLStatement>();
	private boolean subQuery = false;
	private String hql;

	public WhereStatement(CommonTree tree, int endIndex, String hql, HQLStatement hqlStatement) {
		super(tree, "WHERE", endIndex, hqlStatement);
		this.hql = hql;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void parser() {
		List<CommonTree> list = this.getTree().getChildren();
		for (int i = 0; i < list.size(); i++) {
			int type = list.get(i).getType();
			if (type == DravedorHqlParser.PATH)// 列名,可能使用了别名或表的别名
				fields.add(new FieldUnitStatement(list.get(i), this.getHqlStatement()));
			else if (type == DravedorHqlParser.SUBQUERYCLAUSE) {
				CommonTree subtree = list.get(i);
				// A subquery's text runs from its own character position up to the next sibling's
				// position, or to the subtree's computed end when it is the last child. For
				// example, a subquery at 20 followed by a child at 45 yields hql.substring(20,
				// 45).
				if (i < (list.size() - 1)) {
					int subIndex = subtree.getCharPositionInLine();
					int subEndIndex = list.get(i + 1).getCharPositionInLine();
					HQLStatement hqlObj = new HQLStatement(subtree, hql.substring(subIndex, subEndIndex), subIndex, subEndIndex, this.getHqlStatement());
					hqlObj.instialize();
					subquerys.add(hqlObj);
				} else {
					int subIndex = subtree.getCharPositionInLine();
					int subEndIndex = ASTHelper.getCommonTreeEndIndex(list.get(i));
					HQLStatement hqlObj = new HQLStatement(subtree, hql.substring(subIndex, subEndIndex), subIndex, subEndIndex, this.getHqlStatement());
					hqlObj.instialize();
					subquerys.add(hqlObj);
				}
				subQuery = true;
			} else if (type == DravedorHqlParser.CONSTANT)
				constants.add(new ConstantFieldObject(list.get(i), this.getHqlStatement()));
			else if (type == DravedorHqlParser.AND || type == DravedorHqlParser.OR || type == DravedorHqlParser.NOT || type == DravedorHqlParser.IN || type == DravedorHqlParser.BETWEEN || type == DravedorHqlParser.LIKE)
				keys.add(new KeyWord(list.get(i), this.getHqlStatement()));
		}
	}

	@Override
	public boolean checkCondition(int position) {
		// Rejects positions before the end of the WHERE keyword, positions inside a constant (both
		// ends inclusive) and positions strictly inside a keyword. A position exactly at a
		// keyword's start or end is still accepted; for example, AND spanning 30 to 33 rejects
		// only 31 and 32.
		if (position < this.getStart() + this.getFlag().length())
			return false;
		else {
			for (int i = 0; i < this.getConstants().size(); i++) {
				ConstantFieldObject constant = this.getConstants().get(i);
				if (position >= constant.getStart() && position <= constant.getEnd())
					return false;
			}
			for (int i = 0; i < this.getKeys().size(); i++) {
				KeyWord key = this.getKeys().get(i);
				if (position > key.getStart() && position < key.getEnd())
					return false;
			}
			return true;
		}
	}

	@Override
	public boolean inSubQuery(int index) {
		// Bounds are inclusive here, while getSubQuery uses exclusive bounds. So a position on a
		// subquery's first or last character counts as inside one here, yet getSubQuery finds no
		// subquery for it in this class. Both fall back to the base class when nothing matches.
		for (int i = 0; i < this.getSubquerys().size(); i++) {
			HQLStatement obj = this.getSubquerys().get(i);
			if (index >= obj.getStart() && index <= obj.getEnd())
				return true;
		}
		return super.inSubQuery(index);
	}

	@Override
	public HQLStatement getSubQuery(int index) {
		// The list is searched only when parser() saw at least one subquery clause.
		if (this.isSubQuery()) {
			for (int i = 0; i < this.getSubquerys().size(); i++) {
				HQLStatement hqlObj = this.getSubquerys().get(i);
				if (index > hqlObj.getStart() && index < hqlObj.getEnd())
					return hqlObj;
			}
		}
		return super.getSubQuery(index);
	}

	public List<FieldUnitStatement> getFields() {
		this.instialize();
		return fields;
	}

	public List<ConstantFieldObject> getConstants() {
		this.instialize();
		return constants;
	}

	public List<HQLStatement> getSubquerys() {
		this.instialize();
		return subquerys;
	}

	public boolean isSubQuery() {
		this.instialize();
		return subQuery;
	}

	public List<KeyWord> getKeys() {
		this.instialize();
		return keys;
	}
}
