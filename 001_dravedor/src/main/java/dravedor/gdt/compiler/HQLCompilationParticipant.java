/*
 * Checks HQL strings in Java sources inside the JDT compiler. While a file is being edited,
 * reconcile works only if workspace auto-build and the real-time check preference are on and the
 * source names the Hql type. It walks the AST for Hql declarations and assignments, runs
 * HQLStatement.syntaxCheck on each and hands the problems to the reconcile context under the HQL
 * marker id. During a build, buildStarting handles every .java file: it runs CodeVerify, deletes
 * the file's old HQL markers, and if real-time check is on, doCheck writes one resource marker per
 * problem.
 */
package dravedor.gdt.compiler;

import dravedor.gdt.code.CodeHQLReference;
import dravedor.gdt.code.CodeVerify;
import dravedor.gdt.code.HQLProblem;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.EclipsePluginUtils;
import dravedor.gdt.util.Dravedor;
import dravedor.gdt.util.PreferenceStoreUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.BuildContext;
import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.core.compiler.CompilationParticipant;
import org.eclipse.jdt.core.compiler.ReconcileContext;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

public class HQLCompilationParticipant extends CompilationParticipant {
	private static Logger log = Logger.getLogger(HQLCompilationParticipant.class);
	@Override
	public boolean isActive(IJavaProject project) {
		// Returning true enables the participant for every Java project, so all gating happens
		// inside reconcile and buildStarting.
		return true;
	}
	@Override
	public void cleanStarting(IJavaProject project) {
		super.cleanStarting(project);
	}
	
	@Override
	public void reconcile(ReconcileContext context) {
		super.reconcile(context);
		boolean automaticallyBuild = EclipsePluginUtils.isAutomaticallyBuild();
		// Returning here skips putProblems entirely, so reconcile adds no HQL problems while
		// auto-build is off.
		if(!automaticallyBuild) {
			return;
		}
		if( !PreferenceStoreUtil.isRealTimeCheck() ) {
			 return;
		}
		List<CategorizedProblem> problems = new ArrayList<CategorizedProblem>();
		
		try {
			// AST level 14
			final CompilationUnit domUnit = context.getAST(14);
			
			// The reconciled element is cast to ICompilationUnit, because its source and resource
			// are needed for the text filter, for HQLStatement and for problem paths.
			ICompilationUnit iCompilationUnit = ((ICompilationUnit)domUnit.getJavaElement());
			String source = iCompilationUnit.getSource();
			// This is a cheap text filter: a unit whose source never spells out the fully
			// qualified Hql name is not walked at all.
			if(!source.contains("dravedor.erp.gotmodel.table.Hql")) {
				return;
			}
			final List<ASTNode> nodes = new ArrayList<ASTNode>();
			domUnit.accept(new ASTVisitor() {
				@Override
				public boolean visit(VariableDeclarationStatement node) {
					
					// A declaration is kept when ASTHelper finds Hql in its modifiers and its
					// printed form contains '=', so declarations with no initializer are skipped.
					if( ASTHelper.isContainsHql( node.modifiers() , ASTHelper.COMMONTREE_TYPE_CHECK)
						&&
						node.toString().indexOf("=") != -1
						) {
						nodes.add(node);
					}
					// Returning false stops the walk inside the matched or unmatched declaration,
					// so nodes nested in it are not visited on their own.
					return false;
				}
				
				@Override
				public boolean visit(FieldDeclaration node) {
					if( ASTHelper.isContainsHql( node.modifiers()  , ASTHelper.COMMONTREE_TYPE_CHECK)
					&&
					node.toString().indexOf("=") != -1
					) {
						nodes.add(node);
					}
					return false;
				}
				/**
				 * 有可能给Hql类型赋值
				 */
				@Override
				public boolean visit(Assignment node) {
					// An assignment is kept when ASTHelper resolves its target against this unit
					// as an Hql declaration.
					if(ASTHelper.getDeclarationNode(node, iCompilationUnit, ASTHelper.COMMONTREE_TYPE_CHECK)) {
						nodes.add(node);
					}
					return false;
				}
				
				@Override
				public boolean visit(LambdaExpression node) {
					// The body is walked explicitly with this same visitor, and returning false
					// keeps the default traversal from walking it a second time.
					node.getBody().accept( this );
					return false;
				}
			});
			
			for( ASTNode _node:nodes ) {
				 // Each collected node is mapped to the node that holds the HQL text, and a null
				 // result is skipped.
				 ASTNode node = ASTHelper.findHqlNode(_node);
				 
				 if(node != null) {
					String hql = ASTHelper.getHql(node);
					
					//如果去除空格后hql长度为0, 则不校验
					if("".equals(hql.trim())) {
						// Blank HQL, for example "   ", trims to an empty string and yields no
						// problem.
						continue;
					}
					try{
						//创建语句对象
						HQLStatement statement = new HQLStatement(iCompilationUnit, node);
						//找出所有错误
						List<HQLProblem> syntaxChecks = statement.syntaxCheck();
						for( CategorizedProblem problem:syntaxChecks) {
							problem.setSourceLineNumber( domUnit.getLineNumber( problem.getSourceStart() ) );
							problems.add( problem );
						}
					}catch (Exception e) {
						problems.add( new HQLProblem( iCompilationUnit.getResource().getFullPath().toString(),
								node.getStartPosition(), node.getStartPosition()+node.getLength(),
								domUnit.getLineNumber(node.getStartPosition()),
								"文件HQL语法检查错误")
								);
					}
				 }
			}
			// The array is put even when it is empty, so a clean unit still reports an explicit
			// empty problem set for this marker type.
			context.putProblems(Dravedor.HQL_MARKER_ID, problems.toArray(new CategorizedProblem[problems.size()]));
		} catch (JavaModelException e) {
			// If getSource or other model calls fail, the failure is only logged and no problems
			// are put.
			log.error("编译时, 进行Hql语法检查出现异常", e);
		}
		
		
		
	}
	
	@Override
	public void buildStarting(BuildContext[] files, boolean isBatch) {
		for(BuildContext context:files) {
			// Each file is handled in its own try block, so an exception in one file is logged and
			// the loop continues with the next.
			try {
				
				IFile file = context.getFile();
				
				if(file.getFileExtension().equals("java")) {
					ICompilationUnit unit = JavaCore.createCompilationUnitFrom(file);
					
					CompilationUnit domCompilationUnit = ASTHelper.parseDomCompilationUnit(unit);
					
					//特殊字段检查
					CodeVerify.verify(domCompilationUnit);
					
					//先删除以前的标记
					Dravedor.deleteMarker(unit.getResource(), Dravedor.HQL_MARKER_ID);
					
					if( PreferenceStoreUtil.isRealTimeCheck() ) {
						//Hqlstring的引用
						List<ASTNode> referenceNodes = ASTHelper.findHQLNode(unit);
						doCheck(referenceNodes, unit);
					}
					
				}
			} catch (Exception e) {
				log.error("HQL编译检测时出现异常", e);
			}
		}
	}

	/**
	 * Unlike reconcile, this path writes persistent markers on the resource. It does not skip
	 * blank HQL or a null result from findHqlNode.
	 */
	private void doCheck(Collection<ASTNode> referenceNodes,ICompilationUnit unit) {
		for( ASTNode astNode : referenceNodes ) {
			ASTNode node = ASTHelper.findHqlNode(astNode);
			try{
				
				
				//创建语句对象
				HQLStatement hqlStatement = new HQLStatement(unit, node);
				//找出所有错误
				List<HQLProblem> syntaxChecks = hqlStatement.syntaxCheck();
				for( HQLProblem problem  :syntaxChecks) {
					
					Dravedor.createMarker(
							unit.getResource(), Dravedor.HQL_MARKER_ID, 
							problem.getSourceStart(), problem.getSourceEnd(),
							problem.getMessage());
				}
			}catch (Exception e) {
				// Failures are logged at debug level under CodeHQLReference's logger, with the
				// file's OS path.
				Logger.getLogger(CodeHQLReference.class).debug(
						String.format("%s文件HQL语法检查错误", unit.getResource().getFullPath().toOSString()) ,
						e);
				
				// The fallback marker spans the original reference node rather than the resolved
				// HQL node.
				Dravedor.createMarker(
						unit.getResource(), Dravedor.HQL_MARKER_ID,
						astNode.getStartPosition(), astNode.getStartPosition()+astNode.getLength(),
						"文件HQL语法检查错误");
			}
		}
	}
	
	
	@Override
	public void buildFinished(IJavaProject project) {
		super.buildFinished(project);
	}
	
}
