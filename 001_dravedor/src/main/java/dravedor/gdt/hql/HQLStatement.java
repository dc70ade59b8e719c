/*
 * Parses an HQL string taken from Java source into one object per clause, then uses those objects
 * to check table, alias and field names against the layer's known tables or to build completion
 * proposals at the cursor. The constructors fetch the HQL text, build an ANTLR tree and hand it to
 * parserHql, which creates a clause statement for each clause and passes this object in as its
 * owner; subqueries get the third constructor, which copies layer and namespace from their parent.
 * Layer name and namespace come from the primary type's package: the segment after ".layers." and
 * everything before it. syntaxCheck walks the clauses and collects HQLProblem entries, mapping HQL
 * offsets to document positions through the string literal nodes kept in a static list.
 * getContentAssistList checks that the layer is deployed as source, moves to a subquery under the
 * cursor if there is one, and scans backwards from the cursor to choose between table, alias,
 * field and child-field proposals.
 */
package dravedor.gdt.hql;

import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.DELETESTATEMENT;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.INSERTINTO;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.QUERYCLAUSE;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.SETCLAUSE;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.UPDATECLAUSE;
import static dravedor.gdt.hql.antlr.check.DravedorHqlParser.WHERECLAUSE;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.gdt.code.HQLProblem;
import dravedor.gdt.core.LayerWatcher;
import dravedor.gdt.hql.statement.BaseStatement;
import dravedor.gdt.hql.statement.DeleteStatement;
import dravedor.gdt.hql.statement.FromStatement;
import dravedor.gdt.hql.statement.GroupByStatement;
import dravedor.gdt.hql.statement.InsertStatement;
import dravedor.gdt.hql.statement.OrderByStatement;
import dravedor.gdt.hql.statement.SelectStatement;
import dravedor.gdt.hql.statement.SetStatement;
import dravedor.gdt.hql.statement.UpdateStatement;
import dravedor.gdt.hql.statement.WhereStatement;
import dravedor.gdt.hql.statement.unit.BaseUnitdStatement;
import dravedor.gdt.hql.statement.unit.DeleteUnitStatement;
import dravedor.gdt.hql.statement.unit.FieldUnitStatement;
import dravedor.gdt.hql.statement.unit.FromUnitStatement;
import dravedor.gdt.hql.statement.unit.GroupByUnitStatement;
import dravedor.gdt.hql.statement.unit.InsertIntoUnitStatement;
import dravedor.gdt.hql.statement.unit.InsertTableUnitStatement;
import dravedor.gdt.hql.statement.unit.OrderByUnitStatement;
import dravedor.gdt.hql.statement.unit.SelectUnitStatement;
import dravedor.gdt.hql.statement.unit.SetUnitStatement;
import dravedor.gdt.hql.statement.unit.UpdateUnitStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.TableHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.tree.CommonTree;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.internal.core.SourceType;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.text.java.JavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;

public class HQLStatement extends AbstractHQL{

	/**
	 * Mode values for the static operate field; only the AST-node constructor writes one of them
	 * (CHECK).
	 */
	public static final int ASSIST = 0;
	public static final int CHECK = 1;
	
	/**
	 * Static, so a mode set by one checking construction is seen by every instance, including
	 * subqueries and later assist instances.
	 */
	public static int operate;
	/**
	 * getResource reads this through getRoot(), so only the root statement needs it; the subquery
	 * constructor leaves it unset.
	 */
	public ICompilationUnit unit;	
	/**
	 * For package "x.y.layers.app.dao" the layer is "app" and the namespace is "x.y"; both stay
	 * null when the package does not match the layers pattern or the HQL is blank.
	 */
	private String layerName;	
	private String namespace;
	
	private boolean root = true;
	/**
	 * Start offset of the HQL expression node in the Java document.
	 */
	public int docIndex;
	/**
	 * Cursor offset relative to the HQL content, set only by the assist constructor;
	 * getContentAssistList uses it to find the region and subquery under the cursor.
	 */
	private int cursorposition;
	/**
	 * Set by parserHql to the kind of the last top-level clause parsed; it stays 0 when nothing
	 * was parsed, which getAssistList treats as nothing to propose.
	 */
	private int hqlType;
	/**
	 * The string literal nodes whose concatenated values form the HQL text; static, so subqueries
	 * map their offsets through the list filled by the root's checking constructor.
	 */
	private static List<StringLiteral> childNode;
	
	/**
	 * Each clause object is null when the statement has no such clause; every check, assist and
	 * collection method tests for null before use.
	 */
	private SelectStatement select = null;
	private FromStatement from = null;
	private WhereStatement where = null;
	private OrderByStatement orderBy = null;
	private GroupByStatement groupBy = null;
	private UpdateStatement update = null;
	private SetStatement set = null;
	private DeleteStatement delete = null;
	private InsertStatement insert = null;
	
	/**
	 * Assist constructor: reads the HQL around the invocation, records where the cursor falls
	 * inside it and where the expression starts in the document, then parses with the assist tree
	 * type. Blank HQL returns early, leaving all clauses, layerName and namespace null.
	 */
	public HQLStatement (ContentAssistInvocationContext content, ICompilationUnit unit) throws Exception {
		this.unit = unit;
		
		setContent(ASTHelper.getHql(content, unit));
		// End is the content length so region lookups cover the whole string.
		setEnd(getContent().length());
		cursorposition = ASTHelper.getRelativeIndex(content, unit);
		setDocIndex(ASTHelper.getHqlNode(content, unit).getStartPosition());
		if(StringUtils.isBlank(getContent())){
			return;
		}
		// Parsing happens before the layer is resolved; the clause objects do not need the layer
		// while being built.
		parserHql(ASTHelper.getAntlrTree(getContent(), ASTHelper.COMMONTREE_TYPE_ASSIST), getContent());
		IType primaryType = unit.findPrimaryType();
		if(primaryType instanceof SourceType){
			String packgeName = primaryType.getPackageFragment().getElementName();
			// The pattern needs at least one segment before "layers" and one after it. Tracing
			// "x.y.layers.app.dao": ".layers." starts at 3, so the layer starts at 3 + 8 = 11; the
			// next dot is at 14, giving layer "app" and namespace "x.y".
			if(packgeName.matches("^(\\w+\\.)+layers\\.\\w+(\\.\\w+)*")){
				// When no dot follows the layer segment, as in "x.y.layers.app", the whole
				// remainder is the layer name.
				if ( packgeName.indexOf(".",packgeName.indexOf(".layers.") + 8) != -1 ) {
					layerName = packgeName.substring(packgeName.indexOf(".layers.") + 8,packgeName.indexOf(".",packgeName.indexOf(".layers.") + 8));
				}else{
					layerName = packgeName.substring(packgeName.indexOf(".layers.") + 8);
				}
				namespace = packgeName.substring(0,packgeName.indexOf(".layers."));
			}
		}
	}
	
	/**
	 * Checking constructor: registers itself as its own owning statement so that getRoot and the
	 * clause objects resolve to it, collects the literal nodes used for offset mapping, parses
	 * with the check tree type and switches the shared mode to CHECK. Blank HQL returns before the
	 * parse, the mode switch and the layer lookup.
	 */
	public HQLStatement(ICompilationUnit unit,ASTNode node) throws Exception{
		
		this.unit = unit;
		
		setHqlStatement(this);
		
		setContent(ASTHelper.getHql(node));
		
		setDocIndex(node.getStartPosition());
		
		// Replaces the shared static list, so offsets of every instance map against the node of
		// the most recent checking construction.
		childNode = ASTHelper.getAllChildNode(node);
		
		String content = getContent();
		
		if(StringUtils.isBlank(content)){
			return;
		}
		
		// The local copy of the content is parsed; any other top-level node than the four clause
		// kinds makes parserHql throw and abort construction.
		parserHql(ASTHelper.getAntlrTree(content,ASTHelper.COMMONTREE_TYPE_CHECK),content);
		
		operate = CHECK;
		
		IType primaryType = unit.findPrimaryType();
		if(primaryType instanceof SourceType){
			String packgeName = primaryType.getPackageFragment().getElementName();
			if(packgeName.matches("^(\\w+\\.)+layers\\.\\w+(\\.\\w+)*")){
				if ( packgeName.indexOf(".",packgeName.indexOf(".layers.") + 8) != -1 ) {
					layerName = packgeName.substring(packgeName.indexOf(".layers.") + 8,packgeName.indexOf(".",packgeName.indexOf(".layers.") + 8));
				}else{
					layerName = packgeName.substring(packgeName.indexOf(".layers.") + 8);
				}
				namespace = packgeName.substring(0,packgeName.indexOf(".layers."));
			}
		}
	}
	
	/**
	 * Subquery constructor: start and end must be set before parserHql, because the last clause of
	 * a query gets hql.length() + getStart() as its end. Layer and namespace are copied from the
	 * parent so table lookups in the subquery use the same layer.
	 */
	public HQLStatement(CommonTree tree,String hql ,int startIndex , int endIndex,HQLStatement hqlStatement){
		setStart(startIndex);
		setEnd(endIndex);
		setContent(hql);
		parserHql(tree,hql);
		setHqlStatement(hqlStatement);
		this.layerName = hqlStatement.layerName;
		this.namespace = hqlStatement.namespace;
	}
	
	/**
	 * Replaced by a fresh list on every syntaxCheck call, so problems never accumulate across
	 * calls.
	 */
	private List<HQLProblem> problems = new ArrayList<HQLProblem>();	
	
	/**
	 * Runs the per-clause checks in a fixed order and returns this call's problems. WHERE and SET
	 * subqueries are checked through their own syntaxCheck and their problems appended. Resetting
	 * tableFieldMaps makes each check load field lists again, while the unfiltered table list in
	 * tableLists stays cached for the object's lifetime.
	 */
	public List<HQLProblem> syntaxCheck(){
		problems = new ArrayList<HQLProblem>();
		tableFieldMaps = new HashMap<>();
		if(from != null){
			checkFrom();
		}
		if(select != null){
			checkSelect();
		}
		if(orderBy != null){
			checkOrderBy();
		}
		if(groupBy != null){
			checkGroupBy();
		}
		if(update != null){
			checkUpdate();
		}
		if(delete != null){
			checkDelete();
		}
		if(set != null){
			checkSet();
		}
		if(where != null){
			checkWhere();
		}
		if(insert != null){
			checkInsert();
		}
		return problems;
	}

	/**
	 * Collects table names from FROM, UPDATE and DELETE units and, recursively, from WHERE
	 * subqueries; the set removes duplicates. The INSERT target and SET subqueries are not
	 * included.
	 */
	public Set<String> getTableNames(){
		Set<String> list = new HashSet<>();
		if(from != null){
			from.getFromFieldList().stream().forEach(f -> {
				list.add(f.getTableName().getContent());
			});
		}
		if(update != null){
			update.getUpdateFieldList().stream().forEach(f -> {
				list.add(f.getTableName().getContent());
			});
		}
		if(delete != null){
			delete.getDeleteFieldList().stream().forEach(f -> {
				list.add(f.getTableName().getContent());
			});
		}
		if(where != null){
			List<HQLStatement> subquerys = where.getSubquerys();
			for(int i=0;i<subquerys.size();i++){
				list.addAll(subquerys.get(i).getTableNames());
			}
		}
		return list;
	}
	
	/**
	 * 检查表
	 */
	private void checkFrom(){
		// Reports each FROM unit whose table name is not in the layer's full table list. Names are
		// compared exactly as written, and units without a table name are skipped.
		List<String> tableNames = getTableList(layerName, namespace, null);
		List<FromUnitStatement> fromFields = from.getFromFieldList();
		for(FromUnitStatement fromField : fromFields){
			if(fromField.getTableName() != null && !tableNames.contains(fromField.getTableName().getContent())){
				// The message starts with the clause's flag text, so it names the clause the error
				// belongs to.
				String errinfo = from.getFlag() + "错误：" + fromField.getTableName() + "表不存在";
				int startIndex = 0;
				// Converts the unit's HQL offset to a document offset; the problem then spans
				// start to start + length - 1.
				startIndex = getFieldInASTNodeIndex(fromField.getStart());
				problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex+fromField.getLength()-1, 0, errinfo));
			}
		}
	}
	
	/**
	 * Field checks use the fixed region name "WHERE" instead of the clause flag; subqueries are
	 * checked recursively and their problems appended.
	 */
	private void checkWhere(){
		List<FieldUnitStatement> fields = where.getFields();
		List<HQLStatement> subquerys = where.getSubquerys();
		
//		1. 检查表字段有效性
//		2. 检查子查询
		for(int i=0;i<fields.size();i++){
			checkTableAliasAndField(fields.get(i),"WHERE");
		}
		
		for(int i=0;i<subquerys.size();i++){
			problems.addAll(subquerys.get(i).syntaxCheck());
		}
	}
	
	/**
	 * Per UPDATE unit, an unknown table is reported and the alias check skipped through continue;
	 * a known table whose alias text is empty is reported as lacking an alias.
	 */
	private void checkUpdate(){
		List<String> tableNames = getTableList(layerName, namespace, null);
		
		List<UpdateUnitStatement> updateFields = update.getUpdateFieldList();
		for(UpdateUnitStatement field : updateFields){
			if(field.getTableName() != null && !tableNames.contains(field.getTableName().getContent())){
				String errinfo = update.getFlag() + "错误：" + field.getTableName() + "表不存在";
				int startIndex = 0;
				startIndex = getFieldInASTNodeIndex(field.getStart());
				problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex+field.getLength()-1, 0, errinfo));
				continue;
			}
			if("".equals(field.getTableAlias().getContent())){
				String errinfo = update.getFlag() + "错误：" + field.getTableName() + "表不存在表别名";
				int startIndex = 0;
				startIndex = getFieldInASTNodeIndex(field.getStart());
				problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex+field.getLength()-1, 0, errinfo));
				continue;
			}
		}
	}

	private void checkDelete(){
		// Only table existence is checked for DELETE units; aliases and fields are checked through
		// the WHERE clause.
		List<String> tableNames = getTableList(layerName, namespace, null);
		
		List<DeleteUnitStatement> deleteFields = delete.getDeleteFieldList();
		for(DeleteUnitStatement field : deleteFields){
			if(field.getTableName() != null && !tableNames.contains(field.getTableName().getContent())){
				String errinfo = delete.getFlag() + "错误：" + field.getTableName() + "表不存在";
				int startIndex = 0;
				startIndex = getFieldInASTNodeIndex(field.getStart());
				problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex+field.getLength()-1, 0, errinfo));
			}
		}
	}
		
	/**
	 * 检查select字段
	 */
	private void checkSelect(){
		// For a function in the select list, each field argument is checked on its own; a plain
		// select unit is checked directly.
		List<SelectUnitStatement> selectFields = select.getSelectFieldList();
		for(SelectUnitStatement selectField : selectFields){
			if(selectField.isFunction()){
				List<FieldUnitStatement> fields = selectField.getFunctionObject().getFieldList();
				for(FieldUnitStatement fieldUnitStatement : fields){
					checkTableAliasAndField(fieldUnitStatement, select.getFlag());
				}
			}else{	
				checkTableAliasAndField(selectField,select.getFlag());
			}
		}
	}
	
	/**
	 * 检查OrderBy字段
	 */
	private void checkOrderBy(){
		// Each ORDER BY unit is checked against the aliases and fields of the clause chosen by
		// hqlType.
		List<OrderByUnitStatement> orderByFields = orderBy.getOrderByFieldList();
		for(OrderByUnitStatement orderByField : orderByFields){
			checkTableAliasAndField(orderByField,orderBy.getFlag());
		}
	}
	
	/**
	 * 检查GroupBy字段
	 */
	private void checkGroupBy(){
		// Each GROUP BY unit is checked the same way as ORDER BY units.
		List<GroupByUnitStatement> groupByFields = groupBy.getGroupByFieldList();
		for(GroupByUnitStatement groupByField : groupByFields){
			checkTableAliasAndField(groupByField,groupBy.getFlag());
		}
	}
	
	/**
	 * 检查Set字段
	 */
	private void checkSet(){
		// A SET unit may have a field, a subquery value or both; the field is checked against the
		// aliases, and the subquery runs its own full syntaxCheck.
		List<SetUnitStatement> setFields = set.getSetFieldList();
		for(SetUnitStatement setField : setFields){
			if(setField.getField() != null){
				checkTableAliasAndField(setField.getField(), set.getFlag());
			}
			if(setField.isSubQuery()){
				problems.addAll(setField.getSubQueryObj().syntaxCheck());
			}
		}
	}
	
	/**
	 * Checks stop at the first of three failures: no target table, an unknown target table, or no
	 * field list. Only when all three pass is each listed column checked, and every unknown column
	 * is reported.
	 */
	private void checkInsert(){
		//检查表名
		InsertTableUnitStatement insertTable = insert.getInsertTable();
		if(insertTable == null){
			String errinfo = insert.getFlag() + "错误：没有表名";
			int startIndex = 0;
			startIndex = getFieldInASTNodeIndex(insert.getStart());
			problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex + insert.getLength()-1, 0, errinfo));
			return ;
		}
		List<String> tableNames = getTableList(layerName, namespace, null);
		if(!tableNames.contains(insertTable.getTableName().getContent())){
			String errinfo = insert.getFlag() + "错误：" + insertTable.getTableName() + "表不存在";
			int startIndex = 0;
			startIndex = getFieldInASTNodeIndex(insertTable.getStart());
			// The range length comes from the whole INSERT clause, not from the table unit.
			problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex+insert.getLength()-1, 0, errinfo));
			return ;
		}
		//检查字段
		InsertIntoUnitStatement field = insert.getFields();
		if(field == null){
			String errinfo = insert.getFlag() + "错误：没有字段";
			int startIndex = 0;
			startIndex = getFieldInASTNodeIndex(insert.getStart());
			problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex + insert.getLength()-1, 0, errinfo));
			return ;
		}
		// Unfiltered lookup, so the column list is cached in tableFieldMaps under the table name.
		List<String> fields = getTableFieldList(insertTable.getTableName().getContent(), null);
		for(int i=0;i<field.getFields().size();i++){
			if(!fields.contains(field.getFields().get(i).getFieldName().getContent())){
				String errinfo = insert.getFlag()+"错误："+field.getFields().get(i).getFieldName()+"字段不存在";
				int startIndex = getFieldInASTNodeIndex(field.getFields().get(i).getStart());
				problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex+insert.getLength()-1, 0, errinfo));
				continue;
			}
		}
	}
	
	/**
	 * Picks the field and alias lists from the clause that matches hqlType: FROM for queries and
	 * INSERT ... SELECT, UPDATE or DELETE otherwise. A qualified unit gets its alias's table
	 * fields, an unqualified one gets the fields of all tables. For a unit with a child table
	 * name, the child must be a field of the alias's table and the field must be among the
	 * data-type fields of that child. A lookup that throws is logged and leaves the lists empty,
	 * so every alias and field checked afterwards is reported.
	 */
	private void checkTableAliasAndField(BaseUnitdStatement field,String regionName){
		List<String> fields= new ArrayList<String>();
		List<String> tableAlias = new ArrayList<String>();
		List<String> child = new ArrayList<String>();
		String errinfo = "";
		try{
			//获取字段
			if( (from != null && hqlType == HQL_TYPE_QUERY) || hqlType == HQL_TYPE_INSERT){
				if(field.getTableAlias() != null){
					fields = from.getFields(field.getTableAlias().getContent());
					
					if(field.getChildTableName() != null) 
					{
						String tableName = from.getTableName(field.getTableAlias().getContent());
						// The child's own fields are the data-type fields found for the alias's
						// table and the child name.
						child = TableHelper.findDataTypeFields(tableName, field.getChildTableName().getContent());
					}
				}else{
					fields = from.getFields();
				}
				tableAlias = from.getTableAlias();
			}else if( (update != null && hqlType == HQL_TYPE_UPDATE)){
				if(field.getTableAlias() != null){
					fields = update.getTableFields(field.getTableAlias().getContent());
					if(field.getChildTableName() != null) 
					{
						String tableName = update.getTableName(field.getTableAlias().getContent());
						child = TableHelper.findDataTypeFields(tableName, field.getChildTableName().getContent());
					}
				}else{
					fields = update.getUpdateAllFields();
				}
				tableAlias = update.getTableAlias();
			}else if( (delete != null && hqlType == HQL_TYPE_DELETE)){
				if(field.getTableAlias() != null){
					fields = delete.getTableFields(field.getTableAlias().getContent());
					
					if(field.getChildTableName() != null) 
					{
						String tableName = delete.getTableName(field.getTableAlias().getContent());
						child = TableHelper.findDataTypeFields(tableName, field.getChildTableName().getContent());
					}
				}else{
					fields = delete.getDeleteAllFields();
				}
				tableAlias = delete.getTableAlias();
			}
		}catch(Exception e){
			JavaPlugin.log(e);
		}
		
		//检查表别名
		if(field.getTableAlias() != null && !tableAlias.contains(field.getTableAlias().getContent())){
			errinfo = regionName+"错误：表别名" + field.getTableAlias() + "不存在";
			int startIndex = 0;
			startIndex = getFieldInASTNodeIndex(field.getStart());
			problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex + field.getLength() -1, 0, errinfo));
			return ;
		}
		
		//检查字段
		if(field.getChildTableName() != null)
		{
			int startIndex = 0;
			startIndex = getFieldInASTNodeIndex(field.getStart());
			if(!fields.contains(field.getChildTableName().getContent())) 
			{
				errinfo = regionName+"错误：字段" + field.getChildTableName() + "不存在";
				problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex + field.getLength() -1, 0, errinfo));
			}
			
			if(!child.contains(field.getFieldName().getContent())) 
			{
				errinfo = regionName+"错误：字段" + field.getFieldName() + "不存在";
				problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex + field.getLength() -1, 0, errinfo));
			}
		}
		else {
			// A unit without a field name, such as one naming only a table, adds no field problem.
			if(field.getFieldName() != null && !fields.contains(field.getFieldName().getContent())){
				errinfo = regionName+"错误：字段" + field.getFieldName() + "不存在";
				int startIndex = 0;
				startIndex = getFieldInASTNodeIndex(field.getStart());
				problems.add(new HQLProblem(getResource().getName(), startIndex, startIndex + field.getLength() -1, 0, errinfo));
			}
		}
	}
	
	/**
	 * 联想
	 * @param content
	 * @return
	 * @throws Exception 
	 */
	public List<JavaCompletionProposal> getContentAssistList(ContentAssistInvocationContext content) throws Exception{
		// Returns no proposals unless the invocation is in a Java source type whose package
		// matches the layers pattern and whose layer is deployed in Source mode. "app", "plg" and
		// "ext" are looked up as a solution, solution plugin or solution extension keyed by
		// namespace; any other layer is looked up by its name. The proposals are then built for
		// the subquery under the cursor, if any.
		if (content instanceof JavaContentAssistInvocationContext) {
			ICompilationUnit compilationUnit = ((JavaContentAssistInvocationContext) content).getCompilationUnit();
			
			IType primaryType = compilationUnit.findPrimaryType();
			if (primaryType instanceof SourceType) {
				String packgeName = primaryType.getPackageFragment()
						.getElementName();
				// 判断包名
				if (!packgeName.matches("^(\\w+\\.)+layers\\.\\w+(\\.\\w+)*")) {
					return Collections.emptyList();
				}
				
				String layerName;
				if ( packgeName.indexOf(".",packgeName.indexOf(".layers.") + 8) != -1 ) {
					layerName = packgeName.substring(packgeName.indexOf(".layers.") + 8,packgeName.indexOf(".",packgeName.indexOf(".layers.") + 8));
				}else{
					layerName = packgeName.substring(packgeName.indexOf(".layers.") + 8);
				}
				String namespace = packgeName.substring(0,packgeName.indexOf(".layers."));
				// app plg ext layer 验证
				if("app".equals(layerName)){
					SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
					SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(namespace);
					if(!( solutionDefinition != null && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source)){
						return Collections.emptyList();
					}
				}else if("plg".equals(layerName)){
					SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
					SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(namespace);
					if(!( solutionPluginDefinition != null && solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source)){
						return Collections.emptyList();
					}
				}else if("ext".equals(layerName)){
					SolutionExtensionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
					SolutionExtensionDefinition extensionDefinition = solutionDefinitionManager.getSolutionExtension(namespace);
					if(!( extensionDefinition != null && extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)){
						return Collections.emptyList();
					}
				}else{
					LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
					LayerDefination layerDefination = layerDefinationManager.getLayer(layerName);
					if(!(layerDefination != null && layerDefination.getDeploymentMode() == LayerDeploymentMode.Source)){
						return Collections.emptyList();
					}
				}
				
				// If the clause under the cursor reports a subquery there, proposals are computed
				// against that subquery's clauses instead of this statement's.
				HQLStatement hqlObj = getSubQuery(cursorposition);
				// The relative cursor is used to walk the HQL text, while the absolute invocation
				// offset places the replacement ranges of the proposals.
				return getAssistList(layerName, namespace ,hqlObj ,cursorposition,content.getInvocationOffset());
			}
		}
		return Collections.emptyList();
	}
	
	/**
	 * 获取联想列表类
	 * @param layerName
	 * @param namespace
	 * @param hqlObj
	 * @param index
	 * @param invocationOffset
	 * @return
	 * @throws Exception
	 */
	private List<JavaCompletionProposal> getAssistList(String layerName, String namespace ,HQLStatement hqlObj ,int index,int invocationOffset) throws Exception{
		// Scans backwards from the cursor to the end of the clause keyword and classifies what is
		// being typed: a table name (FROM, UPDATE, DELETE or the INSERT target), alias.prefix,
		// alias.field.prefix, a bare prefix in other clauses, or an INSERT column prefix. The
		// variables set decide which branch builds proposals: fields, child fields, tables or
		// aliases.
		String prefix = null;
		String prefix2 = null;
		String tableName = null;
		String tableAlias = null;
		String tableAlias_prefix = null;
		String fieldName = null;
		JavaCompletionProposal javacompletionprosal = null;
		List<JavaCompletionProposal> contextAssistList = new ArrayList<JavaCompletionProposal>();
		// The region is found in hqlObj, which is this statement or the subquery chosen by the
		// caller.
		String regionName = hqlObj.getRegion(hqlObj, index);
		
		BaseStatement basicObject = hqlObj.getBasicObject(regionName);
		if(regionName == null) return contextAssistList;
		
		// The clause decides whether the cursor is at a place where proposals make sense.
		if(!basicObject.checkCondition(index)){
			return contextAssistList;
		}
		
		// i indexes hqlObj's content; subtracting hqlObj's start makes a subquery's text
		// addressable from an offset in the whole HQL. The scan stops at the last keyword
		// character, so the keyword never becomes part of a prefix.
		int i = index - hqlObj.getStart();
		while(i > basicObject.getStart() + basicObject.getFlag().length()-1 - hqlObj.getStart()){
			char ch = hqlObj.getContent().charAt(i);
			// A delimiter met before any dot means the typed word is unqualified; what it is taken
			// for depends on the region.
			if(ch == ' ' || ch == ',' || ch == '(' || ch == '=' ){
				//FROM、UPDATE、DELETE、INSERT获取表名、表别名前缀
				if("FROM".equals(regionName) || "UPDATE".equals(regionName) || "DELETE".equals(regionName)){
					tableName = hqlObj.getContent().substring(i+1, index+1 - hqlObj.getStart());
				}else if("INSERT".equals(regionName)){
					// In INSERT the clause says whether the cursor is in the column list or at the
					// table name; anywhere else nothing is proposed.
					int asssitType = ((InsertStatement)basicObject).getAssistType(index); 
					if(asssitType == InsertStatement.ASSIST_TYPE_TABLEFIELD){
						prefix = hqlObj.getContent().substring(i+1, index+1 - hqlObj.getStart());
						// For INSERT columns the target table name is stored as the alias, and the
						// INSERT branch below turns it back into the table name.
						tableAlias = ((InsertStatement)basicObject).getInsertTable().getTableName().getContent();
					}else if(asssitType == InsertStatement.ASSIST_TYPE_TABLENAME){
						tableName = hqlObj.getContent().substring(i+1, index+1 - hqlObj.getStart());
					}else{
						return contextAssistList;
					}
				}else{
					tableAlias_prefix = hqlObj.getContent().substring(i+1, index+1 - hqlObj.getStart());
				}
				break;
			}else if(ch == '.'){
				// With text "SELECT a.na", the cursor at 10 and the keyword ending at 5: the dot
				// is found at 8, prefix becomes "na" and the inner scan stops at the space at 6,
				// giving alias "a". A cursor right after the dot skips this block and leaves
				// prefix null.
				if(i != index - hqlObj.getStart()){
					prefix = hqlObj.getContent().substring(i+1, index+1 - hqlObj.getStart());
					for(int j=i-1;j>basicObject.getStart()-hqlObj.getStart();j--){
						char ch2 = hqlObj.getContent().charAt(j);
						if(ch2 == ' ' || ch2 == ',' || ch2 == '('|| ch == '=' || ch2 == '='){
							tableAlias = hqlObj.getContent().substring(j+1, i);
							break;
						}else if(ch2 == '.'){
							fieldName = hqlObj.getContent().substring(j+1, i);
							for(int k=j-1;k>basicObject.getStart()-hqlObj.getStart();k--){
								char ch3 = hqlObj.getContent().charAt(k);
								if(ch3 == ' '  || ch3 == ',' || ch3 == '(' || ch3 == '='){
									tableAlias = hqlObj.getContent().substring(k+1, j);
									break;
								}
							}
							break;
						}
					}
					break;
				}
				// Cursor sits right on the dot, so only the alias, or the alias and field, are
				// read with no typed prefix.
				for(int j=i-1;j>basicObject.getStart()-hqlObj.getStart();j--){
					char ch2 = hqlObj.getContent().charAt(j);
					if(ch2 == ' ' || ch2 == ',' || ch2 == '('|| ch2 == '='){
						tableAlias = hqlObj.getContent().substring(j+1, i);
						break;
					}else if(ch2 == '.'){
						fieldName = hqlObj.getContent().substring(j+1, i);
						for(int k=j-1;k>basicObject.getStart()-hqlObj.getStart();k--){
							char ch3 = hqlObj.getContent().charAt(k);
							if(ch3 == ' ' || ch3 == ',' || ch3 == '(' || ch3 == '='){
								tableAlias = hqlObj.getContent().substring(k+1, j);
								break;
							}
						}
						break;
					}
				}
				break;
			}
			--i;
		}
		for(int j=index-hqlObj.getStart();j>basicObject.getStart() + basicObject.getFlag().length()-1-hqlObj.getStart();j--){
			char ch = hqlObj.getContent().charAt(j);
			// 单词结束
			if(ch == ' ' || ch == ',' ){
				if(prefix2 == null){
					prefix2 = getContent().substring(j+1,cursorposition+1);
					break;
				}
			}else if(ch == '.' || ch == '(' || ch == '>' || ch == '<'|| ch == '=' || ch == '-' || ch == '+' || ch == '*' || ch == '/'){
				// 联想不完全，停止该区域联想
				break;
			}
		}
		
		// 获取字段列表
		if(tableName == null && fieldName == null && tableAlias != null){
			if(hqlType == 0){
				return contextAssistList;
			}
			if(hqlType == HQL_TYPE_QUERY){
				FromStatement fromObject = hqlObj.from;
				if(fromObject != null){
					tableName = fromObject.getTableName(tableAlias);
				}else{
					return contextAssistList;
				}
			}else if(hqlType == HQL_TYPE_UPDATE){
				UpdateStatement updateObject = hqlObj.update;
				if(updateObject != null){
					tableName = updateObject.getTableName(tableAlias);
				}else{
					return contextAssistList;
				}
			}else if(hqlType == HQL_TYPE_DELETE){
				DeleteStatement deleteObject = hqlObj.delete;
				if(deleteObject != null){
					tableName = deleteObject.getTableName(tableAlias);
				}else{
					return contextAssistList;
				}
			}else if(hqlType == HQL_TYPE_INSERT){
				// Inside the INSERT clause the alias variable already holds the target table name;
				// elsewhere, as in the SELECT part, it is an alias of the FROM clause.
				if(cursorposition >= hqlObj.insert.getStart() && cursorposition <= hqlObj.insert.getEnd()){
					tableName = tableAlias;
				}else{
					FromStatement fromObject = hqlObj.from;
					if(fromObject != null){
						tableName = fromObject.getTableName(tableAlias);
					}else{
						return contextAssistList;
					}
				}
			}
			
			// A non-null prefix fetches a filtered list from LayerWatcher; a null prefix uses the
			// cached full list.
			List<String> fields = getTableFieldList(tableName, prefix);
			if(fields == null){
				return contextAssistList;
			}
			for(String field : fields){
				// A prefix is replaced by the proposal: with prefix "na" at offset 100 the
				// replacement covers 98 to 100; without one the text is inserted at the cursor.
				if(prefix == null || "".equals(prefix)){
					javacompletionprosal = new JavaCompletionProposal(field, invocationOffset, 0, null, field, 1);
				}else{
					javacompletionprosal = new JavaCompletionProposal(field, invocationOffset - prefix.length(), prefix.length(), null, field, 1);
				}
				contextAssistList.add(javacompletionprosal);
			}
			return contextAssistList;
		}
		// 子字段
		else if(tableName == null && fieldName != null && tableAlias != null){
			// Resolves the alias to its table, then the field to its data-type table, and proposes
			// that table's fields filtered by the prefix; hqlType INSERT sets no table here.
			String _tableName = null;
			if(hqlType == HQL_TYPE_QUERY){
				_tableName = hqlObj.from.getTableName(tableAlias);
			}else if(hqlType == HQL_TYPE_DELETE){
				_tableName = hqlObj.delete.getTableName(tableAlias);
			}else if(hqlType == HQL_TYPE_UPDATE){
				_tableName = hqlObj.update.getTableName(tableAlias);
			}
			_tableName = TableHelper.getDataTypeTableName(_tableName, fieldName);
			List<String> childFields = TableHelper.getDataTypeFields(_tableName, prefix);
			for(int j=0;j<childFields.size();j++){
				String childField = childFields.get(j);
				if(prefix != null){
					javacompletionprosal = new JavaCompletionProposal(childField, invocationOffset - prefix.length(), prefix.length(), null, childField, 1);
				}else{
					javacompletionprosal = new JavaCompletionProposal(childField, invocationOffset, 0, null, childField, 1);
				}
				contextAssistList.add(javacompletionprosal);
			}
			return contextAssistList;
		}else if( fieldName == null && tableAlias == null && tableName != null){
			// Proposes tables whose names match the typed text and replaces it: "ord" typed at
			// offset 50 is replaced from 47.
			List<String> tableNames = getTableList(layerName, namespace, tableName);
			for(String table : tableNames){
				javacompletionprosal = new JavaCompletionProposal(table, invocationOffset - tableName.length() ,tableName.length() , null, table, 1);
				contextAssistList.add(javacompletionprosal);
			}
			return contextAssistList;
		}else if( fieldName == null && tableAlias == null && tableName == null){
			// Nothing qualified was typed, so aliases matching the bare prefix are proposed; a
			// missing clause surfaces as NullPointerException and is rethrown as an Exception
			// saying the alias lookup failed.
			List<String> tableAliasList = new ArrayList<String>();
			try{
				if(hqlType == HQL_TYPE_UPDATE){
					tableAliasList = hqlObj.update.findTableAlias(tableAlias_prefix);
				}else if(hqlType == HQL_TYPE_QUERY || hqlType == HQL_TYPE_INSERT){
					tableAliasList = hqlObj.from.findTableAlias(tableAlias_prefix);
				}else if(hqlType == HQL_TYPE_DELETE){
					tableAliasList = hqlObj.delete.findTableAlias(tableAlias_prefix);
				}else{
					throw new Exception("获取表别名失败");
				}
			}catch(NullPointerException e){
				throw new Exception("获取表别名失败",e);
			}
			for(String _tableAlias : tableAliasList){
				if(tableAlias_prefix != null && !"".equals(tableAlias_prefix)){
					javacompletionprosal = new JavaCompletionProposal(_tableAlias, invocationOffset - tableAlias_prefix.length(), tableAlias_prefix.length(), null, _tableAlias, 1);
				}else{
					javacompletionprosal = new JavaCompletionProposal(_tableAlias, invocationOffset, 0, null, _tableAlias, 1);
				}
				contextAssistList.add(javacompletionprosal);
			}
			return contextAssistList;
		}
		return contextAssistList;
	}
	
	/**
	 * Unfiltered table list for the layer, loaded on first use and never cleared for this object.
	 */
	private List<String> tableLists = null;
	/**
	 * A null filter returns the cached full list; any filter goes to LayerWatcher every time.
	 */
	private List<String> getTableList(String layerName, String namespace, String filterText){
		if(filterText == null){
			if(tableLists == null){
				tableLists = LayerWatcher.getTableList(layerName, namespace, filterText);
			}
			return tableLists;
		}else{
			return LayerWatcher.getTableList(layerName, namespace, filterText);
		}
	}
	
	/**
	 * Looks up a table's columns in this statement's layer and namespace. Filtered lookups are
	 * never cached; unfiltered ones are stored per table name, and a later unfiltered call returns
	 * the stored list itself.
	 */
	public final List<String> getTableFieldList(String tableName, String filterText) {
		List<String> tableFields = new ArrayList<String>();
		if (filterText != null) {
			tableFields.addAll(LayerWatcher.getTableFieldList(layerName, namespace, tableName, filterText));
		} else {
			if (tableFieldMaps.containsKey(tableName)) {
				return tableFieldMaps.get(tableName);
			} else {
				tableFields.addAll(LayerWatcher.getTableFieldList(layerName, namespace, tableName, filterText));
				tableFieldMaps.put(tableName, tableFields);
			}
		}
		return tableFields;
	}
	
	/**
	 * Per-table cache of unfiltered column lists; syntaxCheck replaces it at the start of each
	 * check.
	 */
	private Map<String, List<String>> tableFieldMaps = new HashMap<String, List<String>>();
	
	/**
	 * Maps region names from getRegion to clause objects; an unknown or null name gives null.
	 */
	private BaseStatement getBasicObject(String regionName) {
		if ("SELECT".equals(regionName)) {
			return select;
		} else if ("FROM".equals(regionName)) {
			return from;
		} else if ("WHERE".equals(regionName)) {
			return where;
		} else if ("ORDER BY".equals(regionName)) {
			return orderBy;
		} else if ("GROUP BY".equals(regionName)) {
			return groupBy;
		} else if ("UPDATE".equals(regionName)) {
			return update;
		} else if ("SET".equals(regionName)) {
			return set;
		} else if ("DELETE".equals(regionName)) {
			return delete;
		} else if ("INSERT".equals(regionName)) {
			return insert;
		}
		return null;
	}
	
	/**
	 * Tests the clauses in a fixed order and returns the first whose inclusive start-to-end span
	 * contains the index, so where two spans share an index the earlier clause in this order wins.
	 * An index of 0 or less gives no region.
	 */
	private String getRegion(HQLStatement hqlObj,int index){
		if(index <= 0) return null;
		if( hqlObj.select != null && hqlObj.select.getStart() <= index && hqlObj.select.getEnd() >= index){
			return "SELECT";
		}else if( hqlObj.from != null && hqlObj.from.getStart() <= index && hqlObj.from.getEnd() >= index){
			return "FROM";
		}else if( hqlObj.where != null && hqlObj.where.getStart() <= index && hqlObj.where.getEnd() >= index){
			return "WHERE";
		}else if( hqlObj.groupBy != null && hqlObj.groupBy.getStart() <= index && hqlObj.groupBy.getEnd() >= index){
			return "GROUP BY";
		}else if( hqlObj.orderBy != null && hqlObj.orderBy.getStart() <= index && hqlObj.orderBy.getEnd() >= index){
			return "ORDER BY";
		}else if( hqlObj.update != null && hqlObj.update.getStart() <= index && hqlObj.update.getEnd() >= index){
			return "UPDATE";
		}else if( hqlObj.set != null && hqlObj.set.getStart() <= index && hqlObj.set.getEnd() >= index){
			return "SET";
		}else if( hqlObj.delete != null && hqlObj.delete.getStart() <= index && hqlObj.delete.getEnd() >= index){
			return "DELETE";
		}else if( hqlObj.insert != null && hqlObj.insert.getStart() <= index && hqlObj.insert.getEnd() >= index){
			return "INSERT";
		}else{
			return null;
		}
	}
	
	/**
	 * 获取字段在ASTNode中的位置
	 * @param position
	 * @return
	 */
	private int getFieldInASTNodeIndex(int position){
		// The HQL is the concatenation of the literal values, so this walks them while summing
		// their lengths. With "SELECT a " at document 100 and "FROM t" at 120, position 11 falls 2
		// characters into the second literal and maps to 120 + 2 + 1 = 123, the +1 skipping the
		// opening quote. Positions past all literals give -1.
		String consumed = "";
		for(int i=0;i<childNode.size();i++){
			if(position >= consumed.length() && position < consumed.length() + childNode.get(i).getLiteralValue().length()){
				return  childNode.get(i).getStartPosition() + position - consumed.length() + 1;
			}
			consumed = consumed.concat(childNode.get(i).getLiteralValue());
		}
		return -1;
	}
	
	/**
	 * Only an "HQL" or "SUBQUERYCLAUSE" root with children is parsed; an empty tree leaves every
	 * clause null and hqlType 0. Each child must be one of the four statement kinds, otherwise a
	 * RuntimeException reporting a parse error is thrown.
	 */
	private void parserHql(CommonTree tree,String hql){
		if((!"HQL".equals(tree.getText()) && !"SUBQUERYCLAUSE".equals(tree.getText())) ||
				tree.getChildCount() == 0){
			return ;
		}
		
		List<CommonTree> child = tree.getChildren();
		for(int i=0;i<child.size();i++){
			CommonTree s_tree = child.get(i);
			if("QUERYCLAUSE".equals(s_tree.getText())){
				parserQueryClause(s_tree,hql);
				hqlType = HQL_TYPE_QUERY;
			}else if("UPDATESTATEMENT".equals(s_tree.getText())){
				parserUpdateClause(s_tree, hql);
				hqlType = HQL_TYPE_UPDATE;
			}else if("DELETECLAUSE".equals(s_tree.getText())){
				parserDeleteClause(s_tree, hql);
				hqlType = HQL_TYPE_DELETE;
			}else if("INSERTCLAUSE".equals(s_tree.getText())){
				parserInsertClause(s_tree, hql);
				hqlType = HQL_TYPE_INSERT;
			}else{
				throw new RuntimeException("解析错误");
			}
		}
	}
	
	/**
	 * Each clause ends one character before the next sibling's position, and the last ends at
	 * hql.length() + getStart(). For "SELECT a FROM t" with FROM at 9, the select clause ends at
	 * 8.
	 */
	private void parserQueryClause(CommonTree tree,String hql){
		List<CommonTree> child = tree.getChildren();
		for(int i=0;i<child.size();i++){
			CommonTree s_tree = child.get(i);
			if("SELECTCLAUSE".equals(s_tree.getText())){
				if(i < child.size() - 1)
					select = new SelectStatement(s_tree, child.get(i+1).getCharPositionInLine() - 1,this);
				else
					select = new SelectStatement(s_tree, hql.length() + getStart(),this);
			}else if("FROMCLAUSE".equals(s_tree.getText())){
				if(i < child.size() - 1)
					from = new FromStatement(s_tree, child.get(i+1).getCharPositionInLine() - 1,this);
				else
					from = new FromStatement(s_tree, hql.length() + getStart(),this);
			}else if("WHERECLAUSE".equals(s_tree.getText())){
				if(i < child.size() - 1)
					where = new WhereStatement(s_tree, child.get(i+1).getCharPositionInLine() - 1, getContent(), this);
				else
					where = new WhereStatement(s_tree, hql.length() + getStart(), getContent(), this);
			}else if("GROUPCLAUSE".equals(s_tree.getText())){
				if(i < child.size() - 1)
					groupBy = new GroupByStatement(s_tree, child.get(i+1).getCharPositionInLine() - 1, getContent(), this);
				else
					groupBy = new GroupByStatement(s_tree, hql.length() + getStart(), getContent(), this);
			}else if("ORDERCLAUSE".equals(s_tree.getText())){
				if(i < child.size() - 1)
					orderBy = new OrderByStatement(s_tree, child.get(i+1).getCharPositionInLine() - 1, this);
				else
					orderBy = new OrderByStatement(s_tree, hql.length() + getStart(), this);
			}
		}
	}
	
	/**
	 * Clause nodes are matched by token type here, and the UPDATE and SET clauses end at the next
	 * sibling's position itself, with no -1.
	 */
	private void parserUpdateClause(CommonTree tree,String hql){
		List<CommonTree> list = tree.getChildren();
		for(int i=0;i<list.size();i++){
			if(list.get(i).getType() == UPDATECLAUSE){
				if (i < list.size() - 1) {
					update = new UpdateStatement(list.get(i), list.get(i+1).getCharPositionInLine(), this);
				} else {
					update = new UpdateStatement(list.get(i), hql.length() + getStart(), this);
				}
			}else if(list.get(i).getType() == SETCLAUSE){
				if (i < list.size() - 1) {
					set = new SetStatement(list.get(i), list.get(i+1).getCharPositionInLine(), getContent(), this);
				} else {
					set = new SetStatement(list.get(i), hql.length() + getStart(), getContent(), this);
				}
			}else if(list.get(i).getType() == WHERECLAUSE){
				if (i < list.size() - 1) {
					where = new WhereStatement(list.get(i), list.get(i).getCharPositionInLine(), getContent(), this);
				} else {
					where = new WhereStatement(list.get(i), hql.length() + getStart(), getContent(), this);
				}
			}
		}
	}
	
	/**
	 * Works like parserQueryClause for the DELETE target and its WHERE clause.
	 */
	private void parserDeleteClause(CommonTree tree,String hql){
		List<CommonTree> list = tree.getChildren();
		for(int i=0;i<list.size();i++){
			if(list.get(i).getType() == DELETESTATEMENT){
				if (i < list.size() - 1) {
					delete = new DeleteStatement(list.get(i), list.get(i+1).getCharPositionInLine() - 1, this);
				} else {
					delete = new DeleteStatement(list.get(i), hql.length() + getStart(), this);
				}
			}else if(list.get(i).getType() == WHERECLAUSE){
				if (i < list.size() - 1) {
					where = new WhereStatement(list.get(i), list.get(i+1).getCharPositionInLine() - 1, getContent(), this);
				} else {
					where = new WhereStatement(list.get(i), hql.length() + getStart(), getContent(), this);
				}
			}
		}
	}
	
	/**
	 * For INSERT ... SELECT the query part is parsed into this object's select, from and where,
	 * which is why field checks and assist for INSERT read the FROM clause.
	 */
	private void parserInsertClause(CommonTree tree,String hql){
		List<CommonTree> list = tree.getChildren();
		for(int i=0;i<list.size();i++){
			if(list.get(i).getType() == INSERTINTO){
				if (i < list.size() - 1) {
					insert = new InsertStatement(list.get(i), list.get(i+1).getCharPositionInLine() - 1, this);
				} else {
					insert = new InsertStatement(list.get(i), hql.length() + getStart(), this);
				}
			}else if(list.get(i).getType() == QUERYCLAUSE){
				parserQueryClause(list.get(i), hql);
			}
		}
	}
	
	private HQLStatement getSubQuery(int index){
		// The region is taken from this statement, so only a subquery directly inside one of its
		// clauses is found.
		BaseStatement basicObject = getBasicObject(getRegion(this,index));
		if(basicObject != null && basicObject.inSubQuery(index)){
			return basicObject.getSubQuery(index);
		}
		return this;
	}

	/**
	 * Forwards to every clause that is present, in a fixed order.
	 */
	public void instialize() {
		if(select != null){
			select.instialize();
		}
		if(from != null){
			from.instialize();
		}
		if(where != null){
			where.instialize();
		}
		if(orderBy != null){
			orderBy.instialize();
		}
		if(groupBy != null){
			groupBy.instialize();
		}
		if(update != null){
			update.instialize();
		}
		if(set != null){
			set.instialize();
		}
		if(delete != null){
			delete.instialize();
		}
		if(insert != null){
			insert.instialize();
		}
	}
	
	public IResource getResource() {
		// Resolved through the root so subquery statements report problems against the root's
		// file; null when the root has no compilation unit.
		if(getRoot().unit == null){
			return null;
		}
		return getRoot().unit.getResource();
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public int getDocIndex() {
		return docIndex;
	}

	public void setDocIndex(int docIndex) {
		this.docIndex = docIndex;
	}
	
	/**
	 * Flattens the unit statements of every present clause, recursing into WHERE subqueries only
	 * when the clause reports having them. INSERT adds its table and field units as returned,
	 * which may be null.
	 */
	public List<BaseUnitdStatement> getBaseUnitdStatements(){
		List<BaseUnitdStatement> list = new ArrayList<BaseUnitdStatement>();
		if(select != null){
			list.addAll(select.getSelectFieldList());
		}
		if(from != null){
			list.addAll(from.getFromFieldList());
		}
		if(where != null){
			list.addAll(where.getFields());
			if(where.isSubQuery()){
				for(HQLStatement hqlStatement : where.getSubquerys()){
					list.addAll(hqlStatement.getBaseUnitdStatements());
				}
			}
		}
		if(orderBy != null){
			list.addAll(orderBy.getOrderByFieldList());
		}
		if(groupBy != null){
			list.addAll(groupBy.getGroupByFieldList());
		}
		if(update != null){
			list.addAll(update.getUpdateFieldList());
		}
		if(set != null){
			list.addAll(set.getSetFieldList());
		}
		if(delete != null){
			list.addAll(delete.getDeleteFieldList());
		}
		if(insert != null){
			list.add(insert.getInsertTable());
			list.add(insert.getFields());
		}
		return list;
	}
	
	/**
	 * 取包名中 .layers. 之后的层名
	 * @param packageName
	 * @return
	 */
	private String extractLayerName(String packageName){
		// Returns the segment between ".layers." and the next dot: "x.layers.app.dao" gives "app".
		// With no dot after the segment, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		String temp = packageName.substring(packageName.indexOf(".layers.")+".layers.".length());
		return temp.substring(0, temp.indexOf("."));
	}
	
}
