/*
 * Base for clause parsers that take an ANTLR CommonTree node and pull table name, alias, field and
 * child table tokens out of it into BaseUnit fields. Each subclass implements parserUnit and calls
 * it from its own constructor, after this constructor has stored the tree and the start and end
 * span. parserUnit reads the node through getTree, so the tree must already be set when it runs.
 * parserPath handles the shared path shape and picks the slots by child count.
 */
package dravedor.gdt.hql.statement.unit;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.IDENT;

import dravedor.gdt.hql.AbstractHQL;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;

import java.util.List;

import org.antlr.runtime.tree.CommonTree;

public abstract class BaseUnitdStatement extends AbstractHQL {
	private BaseUnit tableName = null;
	private BaseUnit tableAlias = null;
	private BaseUnit fieldName = null;
	private BaseUnit childTableName = null;
	// 分析语法树
	private CommonTree tree = null;

	/**
	 * Start comes from the node's column within its line and end from ASTHelper, and getLength is
	 * derived from both.
	 */
	public BaseUnitdStatement(CommonTree tree, HQLStatement hqlStatement) {
		this.tree = tree;
		setStart(tree.getCharPositionInLine());
		setEnd(ASTHelper.getCommonTreeEndIndex(tree));
		setHqlStatement(hqlStatement);
	}

	public abstract void parserUnit();

	/**
	 * Maps the path node's child count to the slots it fills. With 1 or 2 children, only the alias
	 * is set, from child 0. With 3 or 4, the alias comes from child 0 and the field from child 1.
	 * With 5, the alias, child table and field come from children 0, 1 and 2. Any other count, or
	 * a non-IDENT child in a slot that is read, throws a RuntimeException. tableName is never set
	 * here, and children beyond those read are not examined.
	 */
	public void parserPath(CommonTree pathTree) {
		List<CommonTree> path = pathTree.getChildren();
		CommonTree tree = null;
		if (path.size() == 1 || path.size() == 2) {
			if (path.get(0).getType() == IDENT) {
				tree = path.get(0);
				this.tableAlias = new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLEALIAS);
			} else {
				throw new RuntimeException("解析出错");
			}
		} else if (path.size() == 3 || path.size() == 4) {
			if (path.get(0).getType() == IDENT) {
				tree = path.get(0);
				this.tableAlias = new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLEALIAS);
			} else {
				throw new RuntimeException("解析出错");
			}
			if (path.get(1).getType() == IDENT) {
				tree = path.get(1);
				this.fieldName = new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLEFIELD);
			} else {
				throw new RuntimeException("解析出错");
			}

		} else if (path.size() == 5) {
			if (path.get(0).getType() == IDENT) {
				tree = path.get(0);
				this.tableAlias = new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLEALIAS);
			} else {
				throw new RuntimeException("解析出错");
			}
			if (path.get(1).getType() == IDENT) {
				tree = path.get(1);
				this.childTableName = new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLENAME);
			} else {
				throw new RuntimeException("解析出错");
			}
			if (path.get(2).getType() == IDENT) {
				tree = path.get(2);
				this.fieldName = new BaseUnit(tree.getCharPositionInLine(),
						tree.getText(), BaseUnit.TABLEFIELD);
			} else {
				throw new RuntimeException("解析出错");
			}
		} else {
			throw new RuntimeException("解析出错");
		}

	}

	// 某部分语法树的长度
	public int getLength() {
		return getEnd() - getStart();
	}

	public BaseUnit getTableName() {
		return tableName;
	}

	public void setTableName(BaseUnit tableName) {
		this.tableName = tableName;
	}

	public BaseUnit getTableAlias() {
		return tableAlias;
	}

	public void setTableAlias(BaseUnit tableAlias) {
		this.tableAlias = tableAlias;
	}

	public BaseUnit getFieldName() {
		return fieldName;
	}

	public void setFieldName(BaseUnit fieldName) {
		this.fieldName = fieldName;
	}

	public BaseUnit getChildTableName() {
		return childTableName;
	}

	public void setChildTableName(BaseUnit childTableName) {
		this.childTableName = childTableName;
	}

	public CommonTree getTree() {
		return tree;
	}

	public void setTree(CommonTree tree) {
		this.tree = tree;
	}

}
