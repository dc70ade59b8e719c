/*
 * Holds one condition entry for form parameters: a parameter kind, its string value, and the
 * connective and brackets that place it in a where-clause chain, defaulting to And with no
 * brackets. FormParamType lists the five parameter kinds an entry can take.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.gotmodel.query.QueryWhereAndOr;
import dravedor.erp.gotmodel.query.QueryWhereLeftBracket;
import dravedor.erp.gotmodel.query.QueryWhereRightBracket;

import java.io.Serializable;

public class FormParamConditionItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public FormParamType type;
	public String value;
	
	public QueryWhereAndOr andOr = QueryWhereAndOr.And;	                    //关系运算
	public QueryWhereLeftBracket leftBracket = QueryWhereLeftBracket.None;	//左括号
	public QueryWhereRightBracket rightBracket = QueryWhereRightBracket.None;	//右括号
	
	public enum FormParamType {
		ParamString,
		MenuItemId,
		CallerMenuItemId,
		CallerLookupField,
		CallerKey
	}
}
