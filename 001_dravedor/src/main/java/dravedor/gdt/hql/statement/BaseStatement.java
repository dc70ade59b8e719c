/*
 * Base for clause objects built from an ANTLR CommonTree node. The constructor takes the start
 * from the node's token column and the end from the caller. Subclasses implement parser() to read
 * the node's children and checkCondition() to judge a cursor position. instialize() runs parser()
 * once and sets a flag, so getters that call it first parse lazily. By default, inSubQuery and
 * getSubQuery report no subquery.
 */
package dravedor.gdt.hql.statement;

import dravedor.gdt.hql.AbstractHQL;
import dravedor.gdt.hql.HQLStatement;

import org.antlr.runtime.tree.CommonTree;

/**
 * App中每个语句段的基类，为下层具体对象和上层HQL提供统一接口,
 * 同时具有paser()，多态和尽可能延迟加载的思想
 *
 */
public abstract class BaseStatement extends AbstractHQL{
	//存放语段的标志信息，即关键字，(SELECT,FROM,WHERE等)
	private String flag = null;
	//语句树
	private CommonTree tree = null;
	//标志是否处理完
	private boolean initialize = false;
	
	public BaseStatement(CommonTree tree, String flag, int end, HQLStatement hqlStatement){
		this.tree = tree;
		this.flag = flag;
		// The start is the node token's charPositionInLine, and the end is supplied by the caller.
		setStart(tree.getCharPositionInLine());
		setEnd(end);
		setHqlStatement(hqlStatement);
	}
	
	/**
	 * 提供一个传入单一参数的接口，用于检查当前坐标position在此语句中的合法性
	 * @param position
	 * @return
	 */
	public abstract boolean checkCondition(int position);
	
	/**
	 * 实现一个语法树的处理接口，解析语句中的所有字段，获得分析需要的所有细节结果
	 */
	public abstract void parser();

	/**
	 * 检查index是否在子查询中，并具有类似功能的接口(默认实现)，让之后的使用能方便调用
	 * @param index
	 * @return
	 */
	public boolean inSubQuery(int index){
		return false;
	}
	
	/**
	 * 检查index是否在子查询中，并获得其HQLStatement对像
	 * @param index
	 * @return
	 */
	public HQLStatement getSubQuery(int index){
		return null;
	}
	
	/**
	 * 返回语段的总长度，由统一语段的起始和结束位置来计算得出
	 * @return
	 */
	public int getLength(){
		return getEnd() - getStart();
	}
	
	public String getFlag() {
		return flag;
	}
	
	public CommonTree getTree() {
		return tree;
	}

	/**
	 * 初始化处理（功能为调用处理函数parser()）
	 */
	public void instialize(){
		// The flag guards only this path; a subclass that calls parser() directly runs it again
		// and appends to its lists a second time.
		if(!initialize){
			parser();
			initialize = true;
		}
	}
}
