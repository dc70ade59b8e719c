/*
 * Holds the character range, text, parent statement and editor of an HQL segment, and gives
 * subclasses shared helpers: a length from the range, a case-insensitive test for aggregate
 * function names, a walk up the parent chain to the root statement, and a static keyword list for
 * completion filtered by a typed prefix. Subclasses fill the range through the setters, and the
 * parent and root links are how segments reach table data and document offsets held by the
 * enclosing statement.
 */
package dravedor.gdt.hql;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IEditorPart;

/**
 * HQL段对象基类，同时也表示整块HQL语句
 */
public abstract class AbstractHQL implements IHQL{
	/**
	 * Character offsets of the segment; length() and the subclasses' range checks compare
	 * positions against these two values.
	 */
	private int start;
	private int end;
	/**
	 * Raw text of the segment; unit objects compare it against aliases and table names.
	 */
	private String content;
	//所属语句或最接近的父语句对象
	private HQLStatement hqlStatement;
	//所属编辑器
	private IEditorPart editorPart;
	
	public int getStart() {
		return start;
	}
	public void setStart(int start) {
		this.start = start;
	}
	public int getEnd() {
		return end;
	}
	public void setEnd(int end) {
		this.end = end;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public HQLStatement getHqlStatement() {
		return hqlStatement;
	}
	public void setHqlStatement(HQLStatement hqlStatement) {
		this.hqlStatement = hqlStatement;
	}	
	public IEditorPart getEditorPart() {
		return editorPart;
	}
	public void setEditorPart(IEditorPart editorPart) {
		this.editorPart = editorPart;
	}
	
	/**
	 * 获得语句段的长度
	 * @return
	 */
	public int length(){
		// Example: start 7 and end 19 give 12; nothing checks that end is set or is not below
		// start, so an unset end gives a negative length.
		return getEnd() - getStart();
	}
	
	/**
	 * 判断是否为函数
	 * @param name
	 * @return
	 */
	public boolean isFunction(String name){
		// Null or blank names return false before trim() is called, so there is no null
		// dereference here.
		if(name == null || "".equals(name.trim()))return false;
		// Trimming and upper-casing make the match case-insensitive, e.g. " count " becomes
		// "COUNT" and returns true.
		name = name.trim().toUpperCase();
		if(name.equals(FUNCTION_AVG) || name.equals(FUNCTION_COUNT) || name.equals(FUNCTION_MAX) || name.equals(FUNCTION_MIN) || name.equals(FUNCTION_SUM)){
			return true;
		}
		return false;
	}
	
	/**
	 * 获得根(HQLStatement)对象
	 * @return
	 */
	public HQLStatement getRoot(){
		HQLStatement obj = hqlStatement;
		// Moves up one level at a time until a statement reports isRoot(); gives null when this
		// segment has no parent statement.
		while(obj != null && !(obj.isRoot())){
			obj = obj.getRoot();
		};
		return obj;
	}
	
	/**
	 * 根据当前位置返回合适的HQL关键字
	 * @param prefix
	 * @return
	 */
	public static List<String> getKeyList(String prefix){
		// Keywords are tested in a fixed order and appended in that order, so the suggestion order
		// is the order of these checks.
		List<String> keys = new ArrayList<String>();
		// A null prefix throws here, and an empty prefix matches every keyword because every
		// string starts with "". Example: prefix "s" yields "select", "set" and "sum()", in that
		// order.
		if((KEY_SELECT).startsWith(prefix.toUpperCase())){
			keys.add((KEY_SELECT).toLowerCase());
		}
		
		if((KEY_FROM).startsWith(prefix.toUpperCase())){
			keys.add((KEY_FROM).toLowerCase());
		}
		
		if((KEY_WHERE).startsWith(prefix.toUpperCase())){
			keys.add((KEY_WHERE).toLowerCase());
		}

		// Two-word keywords match only from their first word, e.g. "order b" matches "ORDER BY",
		// but "by" matches nothing.
		if((KEY_ORDER_BY).startsWith(prefix.toUpperCase())){
			keys.add((KEY_ORDER_BY).toLowerCase());
		}
		
		if((KEY_GROUP_BY).startsWith(prefix.toUpperCase())){
			keys.add((KEY_GROUP_BY).toLowerCase());
		}
		
		if((KEY_UPDATE).startsWith(prefix.toUpperCase())){
			keys.add((KEY_UPDATE).toLowerCase());
		}
		
		if((KEY_SET).startsWith(prefix.toUpperCase())){
			keys.add((KEY_SET).toLowerCase());
		}
		
		if((KEY_DELETE).startsWith(prefix.toUpperCase())){
			keys.add((KEY_DELETE).toLowerCase());
		}
		
		if((KEY_INSERT).startsWith(prefix.toUpperCase())){
			keys.add((KEY_INSERT).toLowerCase());
		}
		
		if((GROUP_BY_HAVING).startsWith(prefix.toUpperCase())){
			keys.add((GROUP_BY_HAVING).toLowerCase());
		}
		
		if((KEY_AND).startsWith(prefix.toUpperCase())){
			keys.add((KEY_AND).toLowerCase());
		}
		
		if((KEY_OR).startsWith(prefix.toUpperCase())){
			keys.add((KEY_OR).toLowerCase());
		}
		
		if((FROM_AS).startsWith(prefix.toUpperCase())){
			keys.add((FROM_AS).toLowerCase());
		}
		
		if((ORDER_BY_DESC).startsWith(prefix.toUpperCase())){
			keys.add((ORDER_BY_DESC).toLowerCase());
		}
		
		if((ORDER_BY_ASC).startsWith(prefix.toUpperCase())){
			keys.add((ORDER_BY_ASC).toLowerCase());
		}
		
		if((SELECT_DISTINCT).startsWith(prefix.toUpperCase())){
			keys.add((SELECT_DISTINCT).toLowerCase());
		}
		if((FUNCTION_COUNT).startsWith(prefix.toUpperCase())){
			// COUNT is suggested with "(*)", and the other functions with empty "()".
			keys.add((FUNCTION_COUNT).toLowerCase() + "(*)");
		}
		if((FUNCTION_MIN).startsWith(prefix.toUpperCase())){
			keys.add((FUNCTION_MIN).toLowerCase() + "()");
		}
		if((FUNCTION_MAX).startsWith(prefix.toUpperCase())){
			keys.add((FUNCTION_MAX).toLowerCase() + "()");
		}
		if((FUNCTION_SUM).startsWith(prefix.toUpperCase())){
			keys.add((FUNCTION_SUM).toLowerCase() + "()");
		}
		if((FUNCTION_AVG).startsWith(prefix.toUpperCase())){
			keys.add((FUNCTION_AVG).toLowerCase() + "()");
		}
		if((BETWEEN).startsWith(prefix.toUpperCase())){
			keys.add((BETWEEN).toLowerCase());
		}
		// A new list on each call; it is empty when no keyword starts with the prefix.
		return keys;
	}
}
