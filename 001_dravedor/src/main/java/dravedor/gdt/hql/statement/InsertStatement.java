/*
 * Represents an INSERT clause. parser() records where the INSERTINTOFLAG node ends and wraps the
 * INTOTABLE and INTOTABLEFIELDS children. The getters parse lazily via instialize().
 * getAssistType() classifies a cursor position as inside the table-name zone, the field-list zone
 * or neither, using those offsets, and the three constants name the possible results.
 */
package dravedor.gdt.hql.statement;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.INSERTINTOFLAG;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.INTOTABLE;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.INTOTABLEFIELDS;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.hql.statement.unit.InsertIntoUnitStatement;
import dravedor.gdt.hql.statement.unit.InsertTableUnitStatement;
import dravedor.gdt.util.ASTHelper;

import java.util.List;

import org.antlr.runtime.tree.CommonTree;

/**
 * Insert语句
 */
public class InsertStatement extends BaseStatement{
	/**
	 * Result codes returned by getAssistType().
	 */
	public static final int ASSIST_TYPE_NULL = 0;
	public static final int ASSIST_TYPE_TABLENAME = 1;
	public static final int ASSIST_TYPE_TABLEFIELD = 2;
	//插入对象(表)
	private InsertTableUnitStatement insertTable = null;
	//插入字段
	private InsertIntoUnitStatement fields = null;
	//INSERT_INTO结束位置
	private int flagEndIndex = -1;
	
	public InsertStatement(CommonTree tree, int end, HQLStatement hqlStatement){
		super(tree, KEY_INSERT, end, hqlStatement);
	}
	
	/**
	 * 在INSERT语句关键字范围内则不用进行智能提示，否则可以不受任何限制
	 */
	@Override
	public boolean checkCondition(int index) {
		// Positions inside the "INSERT" keyword (6 characters) get no completion.
		if(index < getStart() + getFlag().length()) return false;
		return true;
	}

	@Override
	public void parser() {
		// When several children share a type, the last one overwrites the earlier ones.
		List<CommonTree> list = getTree().getChildren();
		for(int i = 0;i < list.size();i++){
			if(list.get(i).getType() == INSERTINTOFLAG){
				flagEndIndex = ASTHelper.getCommonTreeEndIndex(list.get(i));
			}else if(list.get(i).getType() == INTOTABLE){
				this.insertTable = new InsertTableUnitStatement(list.get(i), getHqlStatement());
			}else if(list.get(i).getType() == INTOTABLEFIELDS){
				this.fields = new InsertIntoUnitStatement(list.get(i), getHqlStatement());
			}
		}
	}
	
	public int getAssistType(int index){
		// Needs an INTOTABLEFIELDS child, because getFields() is null without one. Example: flag
		// end 11, fields at 20 to 35; index 15 gives TABLENAME, 25 gives TABLEFIELD, and 35 gives
		// NULL since the end is exclusive.
		if(index >= getFlagEndIndex() && index < getFields().getStart()){
			return ASSIST_TYPE_TABLENAME;
		}else if(index >= getFields().getStart() && index < getFields().getEnd()){
			return ASSIST_TYPE_TABLEFIELD;
		}
		return ASSIST_TYPE_NULL;
	}
	
	public InsertTableUnitStatement getInsertTable() {
		instialize();
		return insertTable;
	}

	public InsertIntoUnitStatement getFields() {
		instialize();
		return fields;
	}

	public int getFlagEndIndex() {
		instialize();
		return flagEndIndex;
	}
}
