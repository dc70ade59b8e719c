/*
 * HQL联想文法：编辑中的HQL由ASTHelper.getAntlrTree(hql, COMMONTREE_TYPE_ASSIST)解析，
 * 与检查文法(dravedor.gdt.hql.antlr.check)记号、语法树相同，只是容许未写完的语句：
 * 子句内容可空、比较右侧可缺、字段路径可以"."结尾、列表可以","结尾。
 * 记号类型按名称字母序编号，语句对象按编号识别节点，增删记号须保持编号不变。
 */
grammar DravedorHql;

options {
	output = AST;
	ASTLabelType = CommonTree;
	backtrack = true;
	memoize = true;
}

tokens {
	// 关键字：小写由字面规则识别，其余大小写由IDENT按名称识别
	AND='and'; AS='as'; AVG='avg'; BETWEEN='between'; BY='by'; COUNT='count'; DELETE='delete'; DISTINCT='distinct';
	ESCAPE='escape'; EXISTS='exists'; FALSE='false'; FROM='from'; GROUP='group'; HAVING='having'; IN='in'; INSERT='insert';
	INTO='into'; IS='is'; JOIN='join'; LEFT='left'; LIKE='like'; MAX='max'; MIN='min'; NOT='not';
	NULL='null'; ON='on'; OR='or'; ORDER='order'; SELECT='select'; SET='set'; SUM='sum'; TRUE='true';
	UPDATE='update'; WHERE='where'; SORT='desc';
	// 语法树节点
	HQL; QUERYCLAUSE; SUBQUERYCLAUSE; SELECTCLAUSE; FROMCLAUSE; FROMCLASS; FROMJOIN; WHERECLAUSE;
	GROUPCLAUSE; GROUPFIELDS; GROUPFLAG; HAVINGCLAUSE; ORDERCLAUSE; ORDERFIELD; ORDERFLAG;
	UPDATESTATEMENT; UPDATECLAUSE; SETCLAUSE; ASSIGNMENT; DELETECLAUSE; DELETESTATEMENT;
	INSERTCLAUSE; INSERTINTO; INSERTINTOFLAG; INTOTABLE; INTOTABLEFIELDS; INTOTABLEFIELD;
	PATH; FUNCTION; CONSTANT;
}

@header {
package dravedor.gdt.hql.antlr.assist;
}

@lexer::header {
package dravedor.gdt.hql.antlr.assist;
}

@lexer::members {
	private static final java.util.Map<String, Integer> KEYWORDS = new java.util.HashMap<String, Integer>();
	static {
		KEYWORDS.put("and", AND); KEYWORDS.put("as", AS); KEYWORDS.put("avg", AVG); KEYWORDS.put("between", BETWEEN); KEYWORDS.put("by", BY); KEYWORDS.put("count", COUNT);
		KEYWORDS.put("delete", DELETE); KEYWORDS.put("distinct", DISTINCT); KEYWORDS.put("escape", ESCAPE); KEYWORDS.put("exists", EXISTS); KEYWORDS.put("false", FALSE); KEYWORDS.put("from", FROM);
		KEYWORDS.put("group", GROUP); KEYWORDS.put("having", HAVING); KEYWORDS.put("in", IN); KEYWORDS.put("insert", INSERT); KEYWORDS.put("into", INTO); KEYWORDS.put("is", IS);
		KEYWORDS.put("join", JOIN); KEYWORDS.put("left", LEFT); KEYWORDS.put("like", LIKE); KEYWORDS.put("max", MAX); KEYWORDS.put("min", MIN); KEYWORDS.put("not", NOT);
		KEYWORDS.put("null", NULL); KEYWORDS.put("on", ON); KEYWORDS.put("or", OR); KEYWORDS.put("order", ORDER); KEYWORDS.put("select", SELECT); KEYWORDS.put("set", SET);
		KEYWORDS.put("sum", SUM); KEYWORDS.put("true", TRUE); KEYWORDS.put("update", UPDATE); KEYWORDS.put("where", WHERE);
		KEYWORDS.put("asc", SORT);
		KEYWORDS.put("desc", SORT);
	}

	// 非法字符不跳过：整条HQL视为语法错误
	@Override
	public void reportError(RecognitionException e) {
		throw new RuntimeException("HQL词法错误：" + getErrorHeader(e) + " " + getErrorMessage(e, getTokenNames()), e);
	}
}

statement
	: body EOF -> ^(HQL body)
	;

body
	: queryStatement
	| updateStatement
	| deleteStatement
	| insertStatement
	;

queryStatement
	: selectClause? fromClause whereClause? groupClause? orderClause?
		-> ^(QUERYCLAUSE selectClause? fromClause whereClause? groupClause? orderClause?)
	;

subquery
	: queryStatement -> ^(SUBQUERYCLAUSE queryStatement)
	;

selectClause
	: SELECT DISTINCT? (selectItem (COMMA selectItem)* COMMA?)? -> ^(SELECTCLAUSE SELECT DISTINCT? selectItem*)
	;

selectItem
	: selectExpression (AS? IDENT)? -> selectExpression
	;

selectExpression
	: aggregate
	| path
	| constant
	;

aggregate
	: name=aggregateName lp='(' aggregateArgument rp=')' -> ^(FUNCTION $name $lp aggregateArgument $rp)
	;

aggregateName
	: COUNT | SUM | AVG | MAX | MIN
	;

aggregateArgument
	: STAR
	| DISTINCT? path
	;

fromClause
	: FROM (fromItem fromRest* COMMA?)? -> ^(FROMCLAUSE FROM fromItem? fromRest*)
	;

fromRest
	: COMMA fromItem -> fromItem
	| fromJoin
	;

fromItem
	: table=IDENT AS? alias=IDENT? -> ^(FROMCLASS $table AS? $alias?)
	;

fromJoin
	: LEFT? JOIN table=IDENT AS? alias=IDENT? (ON condition)? -> ^(FROMJOIN $table AS? $alias? ON? condition?)
	;

whereClause
	: WHERE condition? -> ^(WHERECLAUSE WHERE condition?)
	;

groupClause
	: GROUP BY (path (COMMA path)* COMMA?)? havingClause?
		-> ^(GROUPCLAUSE ^(GROUPFIELDS ^(GROUPFLAG GROUP BY) path*) havingClause?)
	;

havingClause
	: HAVING condition? -> ^(HAVINGCLAUSE HAVING condition?)
	;

orderClause
	: ORDER BY (orderItem (COMMA orderItem)* COMMA?)? -> ^(ORDERCLAUSE ^(ORDERFLAG ORDER BY) orderItem*)
	;

orderItem
	: path SORT? -> ^(ORDERFIELD path SORT?)
	;

updateStatement
	: UPDATE fromItem setClause whereClause?
		-> ^(UPDATESTATEMENT ^(UPDATECLAUSE UPDATE fromItem) setClause whereClause?)
	;

setClause
	: SET (assignment (COMMA assignment)* COMMA?)? -> ^(SETCLAUSE SET assignment*)
	;

assignment
	: path (ASSIGN expression?)? -> ^(ASSIGNMENT path ASSIGN? expression?)
	;

deleteStatement
	: DELETE FROM? fromItem whereClause?
		-> ^(DELETECLAUSE ^(DELETESTATEMENT DELETE FROM? fromItem) whereClause?)
	;

insertStatement
	: INSERT INTO table=IDENT insertFields queryStatement?
		-> ^(INSERTCLAUSE ^(INSERTINTO ^(INSERTINTOFLAG INSERT INTO) ^(INTOTABLE $table) insertFields) queryStatement?)
	;

insertFields
	: lp='(' (insertField (COMMA insertField)* COMMA?)? rp=')' -> ^(INTOTABLEFIELDS $lp insertField* $rp)
	;

insertField
	: IDENT -> INTOTABLEFIELD[$IDENT]
	;

// 条件、表达式：记号平铺在子句节点下，字段(PATH)、常量(CONSTANT)、子查询(SUBQUERYCLAUSE)各成节点
condition
	: andCondition (OR andCondition)*
	;

andCondition
	: notCondition (AND notCondition)*
	;

notCondition
	: NOT? predicate
	;

predicate
	: EXISTS '(' subquery ')'
	| expression comparison?
	| '(' condition ')'
	;

comparison
	: (ASSIGN | NE | LT | LE | GT | GE) expression?
	| IS NOT? NULL
	| NOT? IN inList
	| NOT? BETWEEN expression AND expression
	| NOT? LIKE expression (ESCAPE expression)?
	;

inList
	: '(' subquery ')'
	| '(' expression (COMMA expression)* ')'
	| parameter
	;

expression
	: term ((PLUS | MINUS | STAR | DIV | CONCAT) term)*
	;

term
	: MINUS term
	| '(' subquery ')'
	| '(' expression ')'
	| aggregate
	| functionCall
	| path
	| constant
	| parameter
	;

functionCall
	: IDENT '(' (expression (COMMA expression)*)? ')'
	;

path
	: IDENT (DOT IDENT)* DOT? -> ^(PATH IDENT+ DOT*)
	;

constant
	: value=constantValue -> ^(CONSTANT $value)
	;

constantValue
	: STRING | NUM_INT | NUM_DOUBLE | NUM_FLOAT | TRUE | FALSE
	;

parameter
	: COLON IDENT
	| QUESTION
	;

IDENT
	: ('a'..'z' | 'A'..'Z' | '_' | '\u0080'..'\ufffe') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9' | '\u0080'..'\ufffe')*
		{
			Integer keyword = KEYWORDS.get(getText().toLowerCase());
			if (keyword != null) {
				$type = keyword;
			}
		}
	;

NUM_INT : ('0'..'9')+ ;
NUM_DOUBLE : ('0'..'9')+ '.' ('0'..'9')+ ('d' | 'D')? | ('0'..'9')+ ('d' | 'D') ;
NUM_FLOAT : ('0'..'9')+ ('.' ('0'..'9')+)? ('f' | 'F') ;

STRING : '\'' (~'\'' | '\'\'')* '\'' ;

ASSIGN : '=' ;
NE : '<>' | '!=' | '^=' ;
LE : '<=' ;
LT : '<' ;
GE : '>=' ;
GT : '>' ;
CONCAT : '||' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
DIV : '/' ;
COMMA : ',' ;
DOT : '.' ;
COLON : ':' ;
QUESTION : '?' ;

SPACE : (' ' | '\t' | '\r' | '\n')+ { $channel = HIDDEN; } ;
