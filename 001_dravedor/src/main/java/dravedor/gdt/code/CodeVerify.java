/*
 * Walks a JDT syntax tree for one Java file and attaches layer markers to the file's resource,
 * through MarkUtil.createLayerMark, wherever the code breaks package and layer rules tested via
 * LayerUtil. verify() first deletes the file's old markers. It then stops for files with no
 * package or a base package; otherwise it checks the imports and descends through type, member,
 * statement and expression nodes with a family of recursive parser* dispatchers. Along the way,
 * the validate* methods check static modifiers, receiver chains of field accesses and calls, and
 * public or protected signatures when the current layer enables the spec. The ast field is the
 * only shared state: every marker takes its resource and line number from it, and the static
 * verify reuses one instance and overwrites that field on each call.
 */
package dravedor.gdt.code;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.gdt.util.Dravedor;
import dravedor.gdt.util.LayerUtil;
import dravedor.gdt.util.MarkUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeMemberDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.ArrayAccess;
import org.eclipse.jdt.core.dom.ArrayCreation;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.AssertStatement;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CastExpression;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConditionalExpression;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.InstanceofExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleMemberAnnotation;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.SynchronizedStatement;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.ThrowStatement;
import org.eclipse.jdt.core.dom.TryStatement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclarationStatement;
import org.eclipse.jdt.core.dom.TypeLiteral;
import org.eclipse.jdt.core.dom.TypeParameter;
import org.eclipse.jdt.core.dom.VariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * 代码检查:静态检查层控制
 * 
 */
public final class CodeVerify {

	/**
	 * Shared logger; exceptions caught while clearing markers or inside a single check are logged
	 * here instead of propagating to the caller.
	 */
	private static Logger log= Logger.getLogger(CodeVerify.class);
	/**
	 * Unit under check. Marker resources, line numbers and the package comparisons in
	 * upLayerPackage and acrossSolutionRef all read it, so it must be set before any parser method
	 * runs.
	 */
	private CompilationUnit ast;

	/**
	 * Lazily created instance behind the static entry point; its only state is the ast field,
	 * which each static call replaces.
	 */
	private static CodeVerify defaultInspect;
	/**
	 * Binds a checker to one unit; call verify() afterwards to clear and recompute that file's
	 * markers.
	 */
	public CodeVerify(CompilationUnit ast) {
		super();
		this.ast = ast;
	}

	/**
	 * Static entry: creates the shared instance on first use, then points it at the given unit and
	 * runs the full check. The instance and its field are shared, so overlapping calls would check
	 * whichever unit was assigned last.
	 */
	public static void verify(CompilationUnit ast) {
		if(defaultInspect==null){
			defaultInspect=new CodeVerify(ast);
		}
		// On the first call this repeats the constructor's assignment; on later calls it is what
		// moves the shared checker to the new unit.
		defaultInspect.ast=ast;
		defaultInspect.verify();
	}
	
	/**
	 * Runs one pass over the unit. Any exception aborts the rest of the pass and is only logged at
	 * debug level, so markers created before the failure stay and later nodes go unchecked.
	 */
	public void verify(){
		try {
			// Clearing runs before the package test, so a file whose package is now base or
			// missing also loses its stale markers.
			cleanLayerMark(ast);
			// A default-package unit has a null getPackage(); returning here also protects the
			// later code that reads the package name without a null check.
			if (ast.getPackage() == null
					|| LayerUtil.isBasePackage(ast.getPackage().getName()
							.getFullyQualifiedName())) {
				return;
			}
			this.parserCompilationUnit(ast);
		} catch (Exception e) {
			log.debug("层控制校验失败", e);
		}
	}

	/**
	 * 校验代码入口
	 * 
	 * @param unit
	 */
	private void parserCompilationUnit(CompilationUnit unit) {
		//1.校验类及引用
		this.parserImports(unit.imports());
		//2.校验方法体代码
		this.parserBodyDeclaration(unit.types());
	}

	/**
	 * Checks each single-type import in source order. A resolved layer type that fails
	 * isHostingHighestLayer gets one marker; then an import from a higher layer is marked, or else
	 * a cross-solution import is marked. One import can therefore carry at most two markers.
	 */
	@SuppressWarnings("unchecked")
	private void parserImports(List<ImportDeclaration> importDeclarationList) {
		for (ImportDeclaration importDeclaration : importDeclarationList) {
			// An on-demand import such as a.b.* names a package rather than a type, so there is no
			// type binding to judge and it is passed over.
			if (importDeclaration.isOnDemand()) {
				continue;
			}

			// Null when the imported name cannot be resolved; each use below is guarded against
			// that.
			ITypeBinding typeBinding = importDeclaration.getName()
					.resolveTypeBinding();
			// 检查被引用的层控制类是否最高层语义
			if (typeBinding != null
					&& typeBinding.getPackage() != null
					&& LayerUtil.isLayerPackage(typeBinding.getPackage()
							.getName())) {
				//被引用对象为层控制类
				boolean layerException = LayerUtil.isLayerPackage(typeBinding
						.getQualifiedName())
						&& !LayerUtil.isHostingHighestLayer(typeBinding
								.getQualifiedName());
				// Needs the binding's package and its qualified name both to pass isLayerPackage,
				// and the type to fail isHostingHighestLayer.
				if (layerException) {
					MarkUtil
							.createLayerMark(
									getResource(),
									importDeclaration.getStartPosition(),
									importDeclaration.getLength(),
									this.ast.getLineNumber(importDeclaration
											.getStartPosition()), "当前层控制类不是最高层类");
				}
			}

			// 无法解析的引用不再继续检查
			if (typeBinding == null || typeBinding.getPackage() == null) {
				// Unresolved or package-less bindings stop here, before the layer comparisons that
				// need a package name.
				continue;
			}

			// 检查是否引用上层类型
			String typeBindingPackageName = typeBinding.getPackage().getName();
			// upLayerPackage returns false unless both this unit's package and the imported one
			// contain ".layers.", so imports of ordinary libraries never reach this marker.
			if (this.upLayerPackage(typeBindingPackageName)) {
				MarkUtil.createLayerMark(getResource(), importDeclaration
						.getStartPosition(), importDeclaration.getLength(),
						this.ast.getLineNumber(importDeclaration
								.getStartPosition()), "不允许引用上层类型");
				// The continue keeps an upward reference from also being tested, and possibly
				// marked, as a cross-solution reference.
				continue;
			}
			
			//检查是否跨应用模块引用
			if (this.acrossSolutionRef(typeBindingPackageName)) {
				// Reached only for imports that are not upward references; acrossSolutionRef
				// decides from the two package names and the registered solution plugins.
				MarkUtil.createLayerMark(getResource(), importDeclaration
						.getStartPosition(), importDeclaration.getLength(),
						this.ast.getLineNumber(importDeclaration
								.getStartPosition()), "不允许跨应用进行类型引用");
			}
		}
	}

	/**
	 * For a type in a layer package, marks it when it is not a package member, meaning nested or
	 * local, with separate messages for interfaces and classes. Then, for every type, walks its
	 * type-parameter bounds, implemented interfaces and body.
	 */
	@SuppressWarnings("unchecked")
	private void parserTypeDeclaration(TypeDeclaration typeDeclaration) {
		if (typeDeclaration == null) {
			return;
		}

		// An unresolved binding lands in the empty first branch, so such a type is descended into
		// but never marked itself.
		if (typeDeclaration.resolveBinding() == null
				|| !LayerUtil.isLayerPackage(typeDeclaration.resolveBinding()
						.getPackage().getName())) {
			// 非业务层
		} else if (!typeDeclaration.isPackageMemberTypeDeclaration()) {
			// 业务层内部定义（类、接口）
			if (typeDeclaration.isInterface()) {
				// A nested or local interface inside a layer-package type is marked over its whole
				// declaration.
				MarkUtil.createLayerMark(getResource(), typeDeclaration
						.getStartPosition(), typeDeclaration.getLength(),
						this.ast.getLineNumber(typeDeclaration
								.getStartPosition()), "层控制类不允许定义内部接口");
			} else {
				// The same rule for nested or local classes.
				MarkUtil.createLayerMark(getResource(), typeDeclaration
						.getStartPosition(), typeDeclaration.getStartPosition()
						+ typeDeclaration.getLength(), this.ast
						.getLineNumber(typeDeclaration.getStartPosition()),
						"层控制类不允许定义内部类");
			}
		}

		// Bounds and implemented interfaces go through parserType, so fully qualified layer
		// references there face the same checks as field and local types.
		this.parserTypeParameter(typeDeclaration.typeParameters());
		this.parserType(typeDeclaration.superInterfaceTypes());
		this.parserBodyDeclaration(typeDeclaration.bodyDeclarations());
	}

	/**
	 * JDT hands back untyped lists here; each element that is a BodyDeclaration is dispatched, and
	 * anything else is skipped.
	 */
	@SuppressWarnings("unchecked")
	private void parserBodyDeclaration(List<?> bodyDeclarations) {
		for (Object element : bodyDeclarations) {
			if (element instanceof BodyDeclaration) {
				parserBodyDeclaration((BodyDeclaration) element);
			}
		}
	}

	/**
	 * Dispatches on the concrete JDT class; each branch matches one node kind, and any other
	 * BodyDeclaration subtype falls through with no check.
	 */
	private void parserBodyDeclaration(BodyDeclaration bodyDeclaration) {
		if (bodyDeclaration == null) {
			return;
		}

		if (bodyDeclaration instanceof AnnotationTypeDeclaration) {
			this.parserAnnotationTypeDeclaration((AnnotationTypeDeclaration) bodyDeclaration);
		} else if (bodyDeclaration instanceof EnumDeclaration) {
			this.parserEnumDeclaration((EnumDeclaration) bodyDeclaration);
		} else if (bodyDeclaration instanceof TypeDeclaration) {
			this.parserTypeDeclaration((TypeDeclaration) bodyDeclaration);
		} else if (bodyDeclaration instanceof AnnotationTypeMemberDeclaration) {
			this
					.parserAnnotationTypeMemberDeclaration((AnnotationTypeMemberDeclaration) bodyDeclaration);
		} else if (bodyDeclaration instanceof EnumConstantDeclaration) {
			this
					.parserEnumConstantDeclaration((EnumConstantDeclaration) bodyDeclaration);
		} else if (bodyDeclaration instanceof FieldDeclaration) {
			this.parserFieldDeclaration((FieldDeclaration) bodyDeclaration);
		} else if (bodyDeclaration instanceof Initializer) {
			this.parserInitializer((Initializer) bodyDeclaration);
		} else if (bodyDeclaration instanceof MethodDeclaration) {
			this.parserMethodDeclaration((MethodDeclaration) bodyDeclaration);
		}
	}

	/**
	 * For annotation types only the member declarations are visited; the annotation type is not
	 * subject to the nested-type rule, which parserTypeDeclaration applies to TypeDeclaration
	 * alone.
	 */
	@SuppressWarnings("unchecked")
	private void parserAnnotationTypeDeclaration(
			AnnotationTypeDeclaration annotationTypeDeclaration) {
		if (annotationTypeDeclaration == null) {
			return;
		}
		this.parserBodyDeclaration(annotationTypeDeclaration
				.bodyDeclarations());
	}

	/**
	 * Walks the enum's own members first and then its constants. Enums are not TypeDeclaration
	 * nodes, so a nested enum gets no nested-type marker.
	 */
	@SuppressWarnings("unchecked")
	private void parserEnumDeclaration(EnumDeclaration enumDeclaration) {
		if (enumDeclaration == null) {
			return;
		}
		this.parserBodyDeclaration(enumDeclaration.bodyDeclarations());
		this.parserBodyDeclaration(enumDeclaration.enumConstants());
	}

	/**
	 * Checks the declared type of the annotation member and walks its default-value expression,
	 * which is null when no default is written.
	 */
	private void parserAnnotationTypeMemberDeclaration(
			AnnotationTypeMemberDeclaration annotationTypeMemberDeclaration) {
		if (annotationTypeMemberDeclaration == null) {
			return;
		}
		this.parserType(annotationTypeMemberDeclaration.getType());
		this.parserExpression(annotationTypeMemberDeclaration.getDefault());
	}

	/**
	 * Walks the constant's constructor arguments and any constant-specific class body; members of
	 * that body go through the same member checks as a normal class.
	 */
	@SuppressWarnings("unchecked")
	private void parserEnumConstantDeclaration(
			EnumConstantDeclaration enumConstantDeclaration) {
		if (enumConstantDeclaration == null) {
			return;
		}
		this.parserExpression(enumConstantDeclaration.arguments());
		this
				.parserAnonymousClassDeclaration(enumConstantDeclaration
						.getAnonymousClassDeclaration());
	}

	/**
	 * Marks every initializer block whose nearest enclosing TypeDeclaration is in a layer package,
	 * then walks its body. The modifiers are not examined, so instance initializers are marked as
	 * well as static ones.
	 */
	private void parserInitializer(Initializer initializer) {
		if (initializer == null) {
			return;
		}

		// Climbs the ancestors instead of taking the direct parent, because an initializer in an
		// enum or anonymous class has another parent kind. The loop stops at the first
		// TypeDeclaration, or at null above the root.
		ASTNode parent = initializer.getParent();
		while (parent != null && !(parent instanceof TypeDeclaration)) {
			parent = parent.getParent();
		}
		// A null parent casts to null, meaning no enclosing class was found, and the marker test
		// below is skipped.
		TypeDeclaration typeDeclaration = (TypeDeclaration) parent;

		//层控制类不允许定义静态代码块
		if (typeDeclaration != null && LayerUtil.isLayerPackage(typeDeclaration.resolveBinding().getPackage().getName())) {
			// The marker covers the whole initializer, from the static keyword when present to the
			// closing brace.
			MarkUtil.createLayerMark(getResource(), initializer.getStartPosition(), initializer
					.getLength(), this.ast.getLineNumber(initializer
					.getStartPosition()), "层控制类中不允许定义静态代码块");
		}

		// The body is walked whether or not a marker was created.
		this.parserBlock(initializer.getBody());
	}

	/**
	 * Applies the static-modifier rule first, then checks the declared type once for all
	 * fragments, then walks each fragment's initializer.
	 */
	@SuppressWarnings("unchecked")
	private void parserFieldDeclaration(FieldDeclaration fieldDeclaration) {
		if (fieldDeclaration == null) {
			return;
		}
		this.validateModifiers(fieldDeclaration);
		this.parserType(fieldDeclaration.getType());
		this.parserVariableDeclaration(fieldDeclaration.fragments());
	}

	/**
	 * Steps run in this order: modifier rule, type-parameter bounds, return type, table naming
	 * rule, parameter types, body. The three spec checks run only for public or protected methods
	 * while the current layer's enableSpec() is true; the layer manager is looked up again for
	 * each check.
	 */
	@SuppressWarnings("unchecked")
	private void parserMethodDeclaration(MethodDeclaration methodDeclaration) {
		if (methodDeclaration == null) {
			return;
		}
		this.validateModifiers(methodDeclaration);
		// The declaring node: a TypeDeclaration for class and interface methods, or an enum or
		// anonymous class body otherwise. Only the first kind takes part in the naming rule below.
		ASTNode parent = methodDeclaration.getParent();
		
		//定义了类型参数
		List<TypeParameter> typeParameters = methodDeclaration
				.typeParameters();
		// Bounds are walked through parserType every time, whatever the spec setting.
		this.parserTypeParameter(typeParameters);
		//启用规范时，公开方法校验类型参数
		if (ObjectContainer.getInstance(LayerDefinationManager.class)
				.getCurrentLayer().enableSpec()
				&& (Modifier.isPublic(methodDeclaration.getModifiers()) || Modifier
						.isProtected(methodDeclaration.getModifiers()))) {
			// With the spec on, each bound goes through validateMethodDeclarationTypeParameter; a
			// method without type parameters passes an empty array and nothing happens.
			this
					.validateMethodDeclarationTypeParameter(typeParameters
							.toArray(new TypeParameter[typeParameters.size()]));
		}
		//声明类型
		this.parserType(methodDeclaration.getReturnType2());
		//启用规范时，公开方法校验返回值
		if (ObjectContainer.getInstance(LayerDefinationManager.class)
				.getCurrentLayer().enableSpec()
				&& (Modifier.isPublic(methodDeclaration.getModifiers()) || Modifier
						.isProtected(methodDeclaration.getModifiers()))) {
			// getReturnType2() is null for constructors; validateMethodDeclarationType returns on
			// a null element, so constructors get no return-type marker.
			this.validateMethodDeclarationType(methodDeclaration
					.getReturnType2());
		}
		
		//表层控制类命名校验
		if(parent instanceof TypeDeclaration 
				&& ((TypeDeclaration)parent).isPackageMemberTypeDeclaration() //内部类不校验 
				&& !((TypeDeclaration)parent).isInterface()){ //接口不校验
			// A package-member type's parent is the CompilationUnit, so this cast holds for the
			// types admitted by the test above.
			CompilationUnit compilationUnit=(CompilationUnit)parent.getParent();
			// The rule applies only to concrete classes declared directly in a file whose package
			// passes isTablePackage.
			if(LayerUtil.isTablePackage(compilationUnit.getPackage().getName().getFullyQualifiedName())){
				SimpleName methodName=methodDeclaration.getName();
				// The prefix test runs on the lowercased name, so "getName", "Settle", "issue" and
				// "hasher" all match; for example a method named "isolate" is marked because
				// "isolate" starts with "is".
				if(methodName.getFullyQualifiedName().toLowerCase().startsWith("get")
						||methodName.getFullyQualifiedName().toLowerCase().startsWith("set")
						||methodName.getFullyQualifiedName().toLowerCase().startsWith("is")
						||methodName.getFullyQualifiedName().toLowerCase().startsWith("has")){
					// Only the method name is highlighted, not the whole declaration.
					MarkUtil.createLayerMark(getResource(), methodName
							.getStartPosition(), methodName.getStartPosition()
							+ methodName.getLength(), this.ast
							.getLineNumber(methodName.getStartPosition()),
							"Table中方法名不能以get、set、is、has开头");
				}
			}
		}
		
		//方法参数
		List<SingleVariableDeclaration> parameters = methodDeclaration
				.parameters();
		// Each parameter's declared type and initializer go through the general walk; parameters
		// have no initializer, so only the type matters.
		this.parserVariableDeclaration(parameters);
		//启用规范时，公开方法校验参数类型
		if (ObjectContainer.getInstance(LayerDefinationManager.class)
				.getCurrentLayer().enableSpec()
				&& (Modifier.isPublic(methodDeclaration.getModifiers()) || Modifier
						.isProtected(methodDeclaration.getModifiers()))) {
			// Every parameter type is checked separately; one bad parameter marks only its own
			// type node.
			for (SingleVariableDeclaration variableDeclaration : parameters) {
				this.validateMethodDeclarationType(variableDeclaration
						.getType());
			}
		}

		//方法实体
		this.parserBlock(methodDeclaration.getBody());
	}

	/**
	 * A null body occurs for abstract, interface and native methods and for a try without finally;
	 * returning here spares every caller a null check.
	 */
	private void parserBlock(Block block) {
		if (block == null) {
			return;
		}
		this.parserStatements(block.statements());
	}

	/**
	 * Filters the raw statement list to Statement nodes and dispatches each in order.
	 */
	@SuppressWarnings("unchecked")
	private void parserStatements(List<?> statements) {
		for (Object e : statements) {
			if (e instanceof Statement) {
				parserStatement((Statement) e);
			}
		}
	}

	/**
	 * Dispatches on statement class. Kinds not listed here, such as labeled, break, continue and
	 * empty statements, are not descended into.
	 */
	private void parserStatement(Statement statement) {
		if (statement == null) {
			return;
		}

		if (statement instanceof AssertStatement) {
			parserAssertStatement((AssertStatement) statement);
		} else if (statement instanceof Block) {
			parserBlock((Block) statement);
		} else if (statement instanceof ConstructorInvocation) {
			parserConstructorInvocation((ConstructorInvocation) statement);
		} else if (statement instanceof DoStatement) {
			parserDoStatement((DoStatement) statement);
		} else if (statement instanceof ExpressionStatement) {
			parserExpressionStatement((ExpressionStatement) statement);
		} else if (statement instanceof EnhancedForStatement) {
			parserEnhancedForStatement((EnhancedForStatement) statement);
		} else if (statement instanceof ForStatement) {
			parserForStatement((ForStatement) statement);
		} else if (statement instanceof IfStatement) {
			parserIfStatement((IfStatement) statement);
		} else if (statement instanceof ReturnStatement) {
			parserReturnStatement((ReturnStatement) statement);
		} else if (statement instanceof SuperConstructorInvocation) {
			parserSuperConstructorInvocation((SuperConstructorInvocation) statement);
		} else if (statement instanceof SwitchStatement) {
			parserSwitchStatement((SwitchStatement) statement);
		} else if (statement instanceof SwitchCase) {
			parserSwitchCase((SwitchCase) statement);
		} else if (statement instanceof SynchronizedStatement) {
			parserSynchronizedStatement((SynchronizedStatement) statement);
		} else if (statement instanceof ThrowStatement) {
			parserThrowStatement((ThrowStatement) statement);
		} else if (statement instanceof TryStatement) {
			parserTryStatement((TryStatement) statement);
		} else if (statement instanceof TypeDeclarationStatement) {
			parserTypeDeclarationStatement((TypeDeclarationStatement) statement);
		} else if (statement instanceof VariableDeclarationStatement) {
			parserVariableDeclarationStatement((VariableDeclarationStatement) statement);
		} else if (statement instanceof WhileStatement) {
			parserWhileStatement((WhileStatement) statement);
		}
	}

	private void parserAssertStatement(AssertStatement assertStatement) {
		if (assertStatement == null) {
			return;
		}
		// TODO 暂不检查
		System.out.println("AssertStatement待处理：" + assertStatement);
	}

	private void parserConstructorInvocation(
			ConstructorInvocation constructorInvocation) {
		if (constructorInvocation == null) {
			return;
		}
		// TODO 暂不检查
		System.out.println("ConstructorInvocation待处理：" + constructorInvocation);
	}

	/**
	 * Walks the body before the loop condition, matching source order.
	 */
	private void parserDoStatement(DoStatement doStatement) {
		if (doStatement == null) {
			return;
		}
		this.parserStatement(doStatement.getBody());
		this.parserExpression(doStatement.getExpression());
	}

	/**
	 * Expression statements are where most standalone calls, assignments and increments enter the
	 * expression walk.
	 */
	private void parserExpressionStatement(
			ExpressionStatement expressionStatement) {
		if (expressionStatement == null) {
			return;
		}
		this.parserExpression(expressionStatement.getExpression());
	}

	/**
	 * Checks the loop variable's declared type, then the iterated expression, then the body.
	 */
	private void parserEnhancedForStatement(
			EnhancedForStatement enhancedForStatement) {
		if (enhancedForStatement == null) {
			return;
		}
		this.parserVariableDeclaration(enhancedForStatement.getParameter());
		this.parserExpression(enhancedForStatement.getExpression());
		this.parserStatement(enhancedForStatement.getBody());
	}

	/**
	 * Initializers can be VariableDeclarationExpression nodes, which the expression dispatcher
	 * sends to the type and fragment checks; the condition may be null for for(;;).
	 */
	@SuppressWarnings("unchecked")
	private void parserForStatement(ForStatement forStatement) {
		if (forStatement == null) {
			return;
		}
		this.parserExpression(forStatement.initializers());
		this.parserExpression(forStatement.getExpression());
		this.parserExpression(forStatement.updaters());
		this.parserStatement(forStatement.getBody());
	}

	/**
	 * The else branch may be null, which parserStatement ignores.
	 */
	private void parserIfStatement(IfStatement ifStatement) {
		if (ifStatement == null) {
			return;
		}
		this.parserExpression(ifStatement.getExpression());
		this.parserStatement(ifStatement.getThenStatement());
		this.parserStatement(ifStatement.getElseStatement());
	}

	/**
	 * A bare return has a null expression, which parserExpression ignores.
	 */
	private void parserReturnStatement(ReturnStatement returnStatement) {
		if (returnStatement == null) {
			return;
		}
		this.parserExpression(returnStatement.getExpression());
	}

	/**
	 * Walks super(...) arguments, the optional qualifying outer-instance expression (null when
	 * unqualified) and any explicit type arguments.
	 */
	@SuppressWarnings("unchecked")
	private void parserSuperConstructorInvocation(
			SuperConstructorInvocation superConstructorInvocation) {
		if (superConstructorInvocation == null) {
			return;
		}
		this.parserExpression(superConstructorInvocation.arguments());
		this.parserExpression(superConstructorInvocation.getExpression());
		this.parserType(superConstructorInvocation.typeArguments());
	}

	/**
	 * JDT keeps case labels and case bodies in one flat list, so labels reach parserSwitchCase
	 * through the statement dispatcher.
	 */
	private void parserSwitchStatement(SwitchStatement switchStatement) {
		if (switchStatement == null) {
			return;
		}
		this.parserExpression(switchStatement.getExpression());
		this.parserStatements(switchStatement.statements());
	}

	/**
	 * The default label has a null expression, which is ignored.
	 */
	private void parserSwitchCase(SwitchCase switchCase) {
		if (switchCase == null) {
			return;
		}
		this.parserExpression(switchCase.getExpression());
	}

	/**
	 * Walks the lock expression, then the guarded block.
	 */
	private void parserSynchronizedStatement(
			SynchronizedStatement synchronizedStatement) {
		if (synchronizedStatement == null) {
			return;
		}
		this.parserExpression(synchronizedStatement.getExpression());
		this.parserBlock(synchronizedStatement.getBody());
	}

	private void parserThrowStatement(ThrowStatement throwStatement) {
		if (throwStatement == null) {
			return;
		}
		this.parserExpression(throwStatement.getExpression());
	}

	/**
	 * Walks the try body, each catch clause in order, then the finally block if there is one.
	 */
	private void parserTryStatement(TryStatement tryStatement) {
		if (tryStatement == null) {
			return;
		}
		this.parserBlock(tryStatement.getBody());
		this.parserCatchClauses(tryStatement.catchClauses());
		this.parserBlock(tryStatement.getFinally());
	}

	/**
	 * Filters the raw clause list to CatchClause nodes; the single-clause overload shares this
	 * method's name.
	 */
	@SuppressWarnings("unchecked")
	private void parserCatchClauses(List<?> catchClauses) {
		for (Object e : catchClauses) {
			if (e instanceof CatchClause) {
				this.parserCatchClauses((CatchClause) e);
			}
		}
	}

	/**
	 * The exception parameter's declared type goes through parserType, so a fully qualified layer
	 * exception type can be marked here.
	 */
	private void parserCatchClauses(CatchClause catchClause) {
		if (catchClause == null) {
			return;
		}
		this.parserVariableDeclaration(catchClause.getException());
		this.parserBlock(catchClause.getBody());
	}

	/**
	 * A local class is routed back through member dispatch; not being a package member, inside a
	 * layer-package type it receives the nested-class marker from parserTypeDeclaration.
	 */
	private void parserTypeDeclarationStatement(
			TypeDeclarationStatement typeDeclarationStatement) {
		if (typeDeclarationStatement == null) {
			return;
		}
		this.parserBodyDeclaration(typeDeclarationStatement.getDeclaration());
	}

	/**
	 * The declared type is checked once for all fragments, since in int a, b the fragments carry
	 * no type of their own.
	 */
	@SuppressWarnings("unchecked")
	private void parserVariableDeclarationStatement(
			VariableDeclarationStatement variableDeclarationStatement) {
		if (variableDeclarationStatement == null) {
			return;
		}
		this.parserType(variableDeclarationStatement.getType());
		this.parserVariableDeclaration(variableDeclarationStatement
				.fragments());
	}

	/**
	 * Walks the condition, then the body.
	 */
	private void parserWhileStatement(WhileStatement whileStatement) {
		if (whileStatement == null) {
			return;
		}
		this.parserExpression(whileStatement.getExpression());
		this.parserStatement(whileStatement.getBody());
	}

	/**
	 * Filters a raw list to VariableDeclaration nodes; fields, locals and parameters all pass
	 * through here.
	 */
	@SuppressWarnings("unchecked")
	private void parserVariableDeclaration(List<?> variableDeclarations) {
		for (Object e : variableDeclarations) {
			if (e instanceof VariableDeclaration) {
				this.parserVariableDeclaration((VariableDeclaration) e);
			}
		}
	}

	/**
	 * A SingleVariableDeclaration carries its own type; a VariableDeclarationFragment does not,
	 * which is why callers check the owning declaration's type separately.
	 */
	private void parserVariableDeclaration(
			VariableDeclaration variableDeclaration) {
		if (variableDeclaration == null) {
			return;
		}
		if (variableDeclaration instanceof SingleVariableDeclaration) {
			this
					.parserSingleVariableDeclaration((SingleVariableDeclaration) variableDeclaration);
		} else if (variableDeclaration instanceof VariableDeclarationFragment) {
			this
					.parserVariableDeclarationFragment((VariableDeclarationFragment) variableDeclaration);
		}
	}

	/**
	 * Used for method parameters, catch parameters and enhanced-for variables; checks the type,
	 * then any initializer.
	 */
	private void parserSingleVariableDeclaration(
			SingleVariableDeclaration singleVariableDeclaration) {
		if (singleVariableDeclaration == null) {
			return;
		}
		this.parserType(singleVariableDeclaration.getType());
		this.parserExpression(singleVariableDeclaration.getInitializer());
	}

	/**
	 * Only the initializer is walked; the type was checked by the caller.
	 */
	private void parserVariableDeclarationFragment(
			VariableDeclarationFragment variableDeclarationFragment) {
		if (variableDeclarationFragment == null) {
			return;
		}
		this
				.parserExpression(variableDeclarationFragment.getInitializer());
	}

	/**
	 * Filters a raw list to Expression nodes and dispatches each in order.
	 */
	@SuppressWarnings("unchecked")
	private void parserExpression(List<?> expressions) {
		for (Object element : expressions) {
			if (element instanceof Expression) {
				parserExpression((Expression) element);
			}
		}
	}

	/**
	 * Dispatches on expression class. Literals and any other unlisted expression kinds are not
	 * descended into.
	 */
	private void parserExpression(Expression expression) {
		if (expression == null) {
			return;
		}

		if (expression instanceof NormalAnnotation) {
			parserNormalAnnotation((NormalAnnotation) expression);
		} else if (expression instanceof SingleMemberAnnotation) {
			parserSingleMemberAnnotation((SingleMemberAnnotation) expression);
		} else if (expression instanceof ArrayAccess) {
			parserArrayAccess((ArrayAccess) expression);
		} else if (expression instanceof ArrayCreation) {
			parserArrayCreation((ArrayCreation) expression);
		} else if (expression instanceof ArrayInitializer) {
			parserArrayInitializer((ArrayInitializer) expression);
		} else if (expression instanceof Assignment) {
			parserAssignment((Assignment) expression);
		} else if (expression instanceof CastExpression) {
			parserCastExpression((CastExpression) expression);
		} else if (expression instanceof ClassInstanceCreation) {
			parserClassInstanceCreation((ClassInstanceCreation) expression);
		} else if (expression instanceof ConditionalExpression) {
			parserConditionalExpression((ConditionalExpression) expression);
		} else if (expression instanceof FieldAccess) {
			parserFieldAccess((FieldAccess) expression);
		} else if (expression instanceof InfixExpression) {
			parserInfixExpression((InfixExpression) expression);
		} else if (expression instanceof InstanceofExpression) {
			parserInstanceofExpression((InstanceofExpression) expression);
		} else if (expression instanceof MethodInvocation) {
			parserMethodInvocation((MethodInvocation) expression);
		} else if (expression instanceof Name) {
			parserName((Name) expression);
		} else if (expression instanceof ParenthesizedExpression) {
			parserParenthesizedExpression((ParenthesizedExpression) expression);
		} else if (expression instanceof PostfixExpression) {
			parserPostfixExpression((PostfixExpression) expression);
		} else if (expression instanceof PrefixExpression) {
			parserPrefixExpression((PrefixExpression) expression);
		} else if (expression instanceof SuperFieldAccess) {
			parserSuperFieldAccess((SuperFieldAccess) expression);
		} else if (expression instanceof SuperMethodInvocation) {
			parserSuperMethodInvocation((SuperMethodInvocation) expression);
		} else if (expression instanceof ThisExpression) {
			parserThisExpression((ThisExpression) expression);
		} else if (expression instanceof TypeLiteral) {
			parserTypeLiteral((TypeLiteral) expression);
		} else if (expression instanceof VariableDeclarationExpression) {
			parserVariableDeclarationExpression((VariableDeclarationExpression) expression);
		}
	}

	private void parserNormalAnnotation(NormalAnnotation normalAnnotation) {
		if (normalAnnotation == null) {
			return;
		}
		// TODO 暂不检查
		System.out.println("NormalAnnotation待处理：" + normalAnnotation);
	}

	private void parserSingleMemberAnnotation(
			SingleMemberAnnotation singleMemberAnnotation) {
		if (singleMemberAnnotation == null) {
			return;
		}
		this.parserExpression(singleMemberAnnotation.getValue());
	}

	private void parserArrayAccess(ArrayAccess arrayAccess) {
		if (arrayAccess == null) {
			return;
		}
		this.parserExpression(arrayAccess.getIndex());
	}

	/**
	 * Both sides are walked; a left side that is a FieldAccess also goes through
	 * validateFieldAccess.
	 */
	private void parserAssignment(Assignment assignment) {
		if (assignment == null) {
			return;
		}
		this.parserExpression(assignment.getLeftHandSide());
		this.parserExpression(assignment.getRightHandSide());
	}

	/**
	 * Checks the target type before the operand.
	 */
	private void parserCastExpression(CastExpression castExpression) {
		if (castExpression == null) {
			return;
		}
		this.parserType(castExpression.getType());
		this.parserExpression(castExpression.getExpression());
	}

	/**
	 * Walks the condition, then both branches.
	 */
	private void parserConditionalExpression(
			ConditionalExpression conditionalExpression) {
		if (conditionalExpression == null) {
			return;
		}
		this.parserExpression(conditionalExpression.getExpression());
		this.parserExpression(conditionalExpression.getThenExpression());
		this.parserExpression(conditionalExpression.getElseExpression());
	}

	/**
	 * The receiver is walked before this access is validated, so accesses and calls nested inside
	 * it get their markers first.
	 */
	private void parserFieldAccess(FieldAccess fieldAccess) {
		if (fieldAccess == null) {
			return;
		}
		this.parserExpression(fieldAccess.getExpression());
		this.validateFieldAccess(fieldAccess);
	}

	/**
	 * Walks the left operand, then the right operand.
	 */
	private void parserInfixExpression(InfixExpression infixExpression) {
		if (infixExpression == null) {
			return;
		}
		this.parserExpression(infixExpression.getLeftOperand());
		this.parserExpression(infixExpression.getRightOperand());
	}

	/**
	 * Walks the tested value, then checks the type it is tested against.
	 */
	private void parserInstanceofExpression(
			InstanceofExpression instanceofExpression) {
		if (instanceofExpression == null) {
			return;
		}
		this.parserExpression(instanceofExpression.getLeftOperand());
		this.parserType(instanceofExpression.getRightOperand());
	}

	/**
	 * First marks a call to a static, parameterless method named "instance" that is declared in a
	 * class whose package passes isFormBase. Then it walks the arguments and the receiver, and
	 * last runs validateMethodInvocation on the call's receiver chain. An unresolved call skips
	 * only the first check.
	 */
	private void parserMethodInvocation(MethodInvocation methodInvocation) {
		if (methodInvocation == null) {
			return;
		}
		
		if(methodInvocation.resolveMethodBinding()!=null){
			// getMethodDeclaration() maps a call on a generic or parameterized method back to its
			// declaration, so the modifiers, name and parameter count tested below are the
			// declared ones.
			IMethodBinding methodDeclaration=methodInvocation.resolveMethodBinding().getMethodDeclaration();
			// All four conditions must hold; for example a call to instance(String) on the same
			// class is not marked, because its parameter count is 1, not 0.
			if(methodDeclaration.getDeclaringClass().getPackage()!=null
					&& LayerUtil.isFormBase(methodDeclaration.getDeclaringClass().getPackage().getName())
					&& Modifier.isStatic(methodDeclaration.getModifiers())
					&& ("instance".equals(methodDeclaration.getName()) && methodDeclaration.getParameterTypes().length==0)){
				MarkUtil.createLayerMark(getResource(), methodInvocation
						.getStartPosition(), methodInvocation.getLength(), this.ast
						.getLineNumber(methodInvocation.getStartPosition()),
						"二次开发方法不能调用FormBase类的instance方法");
			}
		}
		
		// Arguments are walked before the receiver, and both before the call itself is validated.
		this.parserExpression(methodInvocation.arguments());
		this.parserExpression(methodInvocation.getExpression());
		this.validateMethodInvocation(methodInvocation);
	}

	/**
	 * Parentheses add nothing, so only the inner expression is walked.
	 */
	private void parserParenthesizedExpression(
			ParenthesizedExpression parenthesizedExpression) {
		if (parenthesizedExpression == null) {
			return;
		}
		this.parserExpression(parenthesizedExpression.getExpression());
	}

	/**
	 * Walks the operand of prefix operators such as !, - and ++.
	 */
	private void parserPrefixExpression(PrefixExpression prefixExpression) {
		if (prefixExpression == null) {
			return;
		}
		this.parserExpression(prefixExpression.getOperand());
	}

	private void parserSuperFieldAccess(SuperFieldAccess superFieldAccess) {
		if (superFieldAccess == null) {
			return;
		}
		// TODO 暂不检查
		System.out.println("SuperFieldAccess暂不处理：" + superFieldAccess);
	}

	/**
	 * Only the arguments are walked; the super call is not passed to validateMethodInvocation.
	 */
	private void parserSuperMethodInvocation(
			SuperMethodInvocation superMethodInvocation) {
		if (superMethodInvocation == null) {
			return;
		}
		this.parserExpression(superMethodInvocation.arguments());
	}

	/**
	 * Finds the nearest enclosing method or type declaration and marks the this when that method
	 * passes LayerUtil.isUtilMethod. A this inside an anonymous class's method stops at that inner
	 * method, and one in a field initializer reaches the TypeDeclaration first and is never
	 * marked.
	 */
	private void parserThisExpression(ThisExpression thisExpression) {
		if (thisExpression == null) {
			return;
		}
		//查找this所在的方法或类型声明
		ASTNode parent = thisExpression.getParent();
		// The loop ends at the first MethodDeclaration or TypeDeclaration, or at null above the
		// root.
		while (parent != null && !(parent instanceof MethodDeclaration)
				&& !(parent instanceof TypeDeclaration)) {
			parent = parent.getParent();
		}
		
		//Util中方法不能使用this
		if(parent instanceof MethodDeclaration){
			MethodDeclaration methodDeclaration=(MethodDeclaration)parent;
			if(LayerUtil.isUtilMethod(methodDeclaration.resolveBinding())){
				MarkUtil.createLayerMark(getResource(), thisExpression
				.getStartPosition(), thisExpression.getLength(), this.ast
				.getLineNumber(thisExpression.getStartPosition()),
				"Util注解方法内不能使用this关键字");
			}
		}
	}

	/**
	 * Checks the type written before .class, then inspects the resolved type of the whole literal.
	 */
	private void parserTypeLiteral(TypeLiteral typeLiteral) {
		if (typeLiteral == null) {
			return;
		}
		this.parserType(typeLiteral.getType());
		
		//无效的class.class调用
		ITypeBinding typeBinding=typeLiteral.resolveTypeBinding();
		// The literal resolves to the parameterized Class type; for example Foo.class in package
		// a.b yields "java.lang.Class<a.b.Foo>", which the prefix and suffix test below recognise.
		if(typeBinding!=null){
			String qualifiedName=typeBinding.getQualifiedName();
			if(qualifiedName.startsWith("java.lang.Class<") && qualifiedName.endsWith(">")){
				qualifiedName.substring("java.lang.Class<".length(), qualifiedName.length()-1);
				if(LayerUtil.isLayerPackage(typeBinding.getPackage().getName())){
					MarkUtil.createLayerMark(getResource(), typeLiteral.getType().getStartPosition(), typeLiteral.getType().getLength(), this.ast
							.getLineNumber(typeLiteral.getType().getStartPosition()),
							"无效字段class");
				}
				
			}
		}
		
	}

	/**
	 * Used for declarations inside for headers; checks the declared type once, then each
	 * fragment's initializer.
	 */
	private void parserVariableDeclarationExpression(
			VariableDeclarationExpression variableDeclarationExpression) {
		if (variableDeclarationExpression == null) {
			return;
		}
		this.parserType(variableDeclarationExpression.getType());
		this.parserVariableDeclaration(variableDeclarationExpression
				.fragments());
	}

	/**
	 * Walks the operand of postfix ++ or --.
	 */
	private void parserPostfixExpression(
			PostfixExpression postfixExpression) {
		if (postfixExpression == null) {
			return;
		}
		this.parserExpression(postfixExpression.getOperand());
	}

	/**
	 * Applies the new-instance rule first, then the general type checks to the same type, so a
	 * qualified layer type can carry both kinds of marker. Then it walks the constructor arguments
	 * and any anonymous class body.
	 */
	private void parserClassInstanceCreation(
			ClassInstanceCreation classInstanceCreation) {
		if (classInstanceCreation == null) {
			return;
		}
		this.parserNewStatement(classInstanceCreation);
		this.parserType(classInstanceCreation.getType());
		this.parserExpression(classInstanceCreation.arguments());
		this
				.parserAnonymousClassDeclaration(classInstanceCreation
						.getAnonymousClassDeclaration());
	}

	/**
	 * Checks the element type, passes name-valued dimension expressions on, and walks the
	 * initializer if present.
	 */
	private void parserArrayCreation(ArrayCreation arrayCreation) {
		if (arrayCreation == null) {
			return;
		}
		this.parserType(arrayCreation.getType());
		this.parserDimensions(arrayCreation.dimensions());
		this.parserArrayInitializer(arrayCreation.getInitializer());
	}

	/**
	 * Walks each element of a braced initializer, including nested initializers for
	 * multi-dimensional arrays.
	 */
	private void parserArrayInitializer(ArrayInitializer arrayInitializer) {
		if (arrayInitializer == null) {
			return;
		}
		this.parserExpression(arrayInitializer.expressions());
	}

	/**
	 * Members of an anonymous class go through the ordinary member checks; the class itself is not
	 * a TypeDeclaration, so it gets no nested-class marker.
	 */
	@SuppressWarnings("unchecked")
	private void parserAnonymousClassDeclaration(
			AnonymousClassDeclaration anonymousClassDeclaration) {
		if (anonymousClassDeclaration == null) {
			return;
		}
		this
				.parserBodyDeclaration(anonymousClassDeclaration
						.bodyDeclarations());
	}

	/**
	 * Only dimension expressions that are Name nodes are passed on; other dimension expressions
	 * are skipped.
	 */
	@SuppressWarnings("unchecked")
	private void parserDimensions(List<?> dimensions) {
		for (Object element : dimensions) {
			if (element instanceof Name) {
				this.parserName((Name) element);
			}
		}
	}

	/**
	 * Filters a raw list to TypeParameter nodes.
	 */
	@SuppressWarnings("unchecked")
	private void parserTypeParameter(List<?> typeParameters) {
		for (Object element : typeParameters) {
			if (element instanceof TypeParameter) {
				this.parserTypeParameter((TypeParameter) element);
			}
		}
	}

	//泛型参数格式：TypeParameter，如 <T extends Base>
	@SuppressWarnings("unchecked")
	private void parserTypeParameter(TypeParameter typeParameter) {
		if (typeParameter == null) {
			return;
		}
		// Each bound in <T extends A & B> goes through parserType separately.
		this.parserType(typeParameter.typeBounds());
	}

	/**
	 * Filters a raw list to Type nodes and checks each.
	 */
	@SuppressWarnings("unchecked")
	private void parserType(List<?> types) {
		for (Object element : types) {
			if (element instanceof Type) {
				this.parserType((Type) element);
			}
		}
	}

	/**
	 * Reduces a type to the simple types inside it: arrays to their element type, and
	 * parameterized types to the raw type plus each argument. Only simple types written with a
	 * qualified name, such as a.b.Foo, are then tested here; short names such as Foo come from
	 * imports, and parserImports already tests those.
	 */
	@SuppressWarnings("unchecked")
	private void parserType(Type type) {
		if (type == null) {
			return;
		}

		// 1.数组类型 2.泛型 3.普通类型
		if (type.isArrayType()) {
			// getElementType() drops every dimension at once: Foo[][] goes straight to Foo.
			ArrayType arrayType = (ArrayType) type;
			this.parserType(arrayType.getElementType());
		} else if (type.isParameterizedType()) {
			// For example List<a.b.Foo> checks List, then a.b.Foo.
			ParameterizedType parameterizedType = (ParameterizedType) type;
			this.parserType(parameterizedType.getType());
			this.parserType(parameterizedType.typeArguments());
		} else if (type.isSimpleType()) {
			SimpleType simpleType = (SimpleType) type;
			// Null when the reference cannot be resolved; the isClass test below also excludes
			// interfaces, enums and annotations.
			ITypeBinding typeBinding = type.resolveBinding();
			if(simpleType.getName() instanceof QualifiedName){
				// 跨域应用的类解析，typeBinding=null
				if (typeBinding != null
						&& typeBinding.isClass()) {
					// 检查被引用的层控制类是否最高层类
					boolean layerException = LayerUtil.isLayerPackage(typeBinding
							.getPackage().getName())
							&& !LayerUtil.isHostingHighestLayer(typeBinding
									.getQualifiedName());
					// Reached for a layer-package class that fails isHostingHighestLayer; the
					// marker depends on comparing the current layer with the layer of this unit's
					// package.
					if (layerException) {
						//被引用对象为层控制类
						//判断类型为当前层，非下层类、同层类型
						//当前层
						LayerDefinationManager layerDefinationManager=ObjectContainer.
							getInstance(LayerDefinationManager.class);
						// The current layer comes from the container's LayerDefinationManager,
						// while packageLayerDefination is derived from the unit's own package, not
						// the referenced type's.
						LayerDefination current=layerDefinationManager.getCurrentLayer();
						//声明类型所在层
						LayerDefination packageLayerDefination = LayerUtil.getLayerDefination(ast.getPackage().getName().getFullyQualifiedName());
						// This return leaves parserType entirely, so the up-layer and
						// cross-solution checks below are also skipped for this type.
						if(!current.getLayerName().equals(packageLayerDefination.getLayerName())){
							//声明的是同层类型、下层类型，不提示处理
							return;
						}
						//其他类型，校验是否为最高层类型
						MarkUtil.createLayerMark(getResource(), type
								.getStartPosition(), type.getLength(), this.ast
								.getLineNumber(type.getStartPosition()),
								"当前层控制类不是最高层类");
					}

					// 检查是否引用上层类型
					if(upLayerPackage(typeBinding.getPackage().getName())){
						// The up-layer and cross-solution markers are exclusive: at most one of
						// the two is created per type reference.
						MarkUtil.createLayerMark(getResource(), type
								.getStartPosition(), type.getLength(), this.ast
								.getLineNumber(type.getStartPosition()), "不允许引用上层类型");
					}else if(this.acrossSolutionRef(typeBinding.getPackage().getName())){
						// Uses the same acrossSolutionRef rule as imports, applied to a qualified
						// type written inline.
						MarkUtil.createLayerMark(getResource(), type.getStartPosition(), type.getLength(), this.ast
								.getLineNumber(type.getStartPosition()), "不允许跨应用进行类型引用");
					}
				}
			}
		}
	}

	private void parserName(Name name) {
		if (name == null) {
			return;
		}
		if (name.isQualifiedName()) {
			QualifiedName qualifiedName = (QualifiedName) name;
			qualifiedName.getQualifier().resolveTypeBinding();
			qualifiedName.getName().resolveBinding();
		}
	}

	/**
	 * 校验new语句
	 * 
	 * @param expression
	 */
	@SuppressWarnings("unchecked")
	private void parserNewStatement(Expression expression) {
		// Holds the type being instantiated; it stays null for any other expression kind, and
		// parserNewType then returns at once.
		if (expression == null) {
			return;
		}
		// new对象块
		Type type = null;

		// For new X(...) where X is written as a simple or qualified type in a layer package, the
		// whole creation expression is marked. A parameterized type such as new ArrayList<X>()
		// skips this marker but still reaches parserNewType.
		if (expression instanceof ClassInstanceCreation) {
			ClassInstanceCreation classInstanceCreation = (ClassInstanceCreation) expression;
			type = classInstanceCreation.getType();
			if (type.isSimpleType() || type.isQualifiedType()) {
				ITypeBinding resolveBinding = type.resolveBinding();
				// Null when the instantiated type cannot be resolved, in which case no marker is
				// created.
				if (resolveBinding != null
						&& LayerUtil.isLayerPackage(resolveBinding.getPackage()
								.getName())) {
					MarkUtil.createLayerMark(getResource(),
							 expression.getStartPosition(),
							 expression.getLength(),
							this.ast.getLineNumber(expression.getStartPosition()),
							"层控制类不能使用new创建相关实例");
				}
			}
		} else if (expression instanceof ArrayCreation) {
			// For array creation the ArrayType node itself is handed on, and parserNewType unwraps
			// its dimensions.
			ArrayCreation arrayCreation = (ArrayCreation) expression;
			type = arrayCreation.getType();
		}

		// The type is passed on whether or not the marker above was created.
		this.parserNewType(type);
	}

	/**
	 * 校验new类型
	 * 
	 * @param type
	 */
	@SuppressWarnings("unchecked")
	private void parserNewType(Type type) {
		// Unwraps arrays one dimension at a time and parameterized types into the raw type and
		// each argument, handing every leaf type to parserType.
		if (type == null) {
			return;
		}
		if (type.isArrayType()) {
			// 数组.如A[]
			ArrayType arrayType = (ArrayType) type;
			// getComponentType() removes one dimension, so A[][] becomes A[] and then A over two
			// recursive calls.
			this.parserNewType(arrayType.getComponentType());
		} else if (type.isParameterizedType()) {
			// 泛型，如List<A>.校验泛型主体类型，以及范型参数里的类型
			ParameterizedType parameterizedType = (ParameterizedType) type;
			this.parserNewType(parameterizedType.getType());
			// 校验泛型参数
			List<Type> typeArguments = parameterizedType.typeArguments();
			// Each type argument is unwrapped the same way; for example Map<String, a.b.X[]> ends
			// at String and a.b.X.
			for (Type tempType : typeArguments) {
				this.parserNewType(tempType);
			}
		} else {
			// 简化（含一般）、全限定名类型。如A、com.xx.A，均校验
			this.parserType(type);
		}
	}

	/**
	 * 清除层标记
	 * 
	 * @param ast
	 */
	private void cleanLayerMark(CompilationUnit ast) {
		// Removes markers of exactly the LAYER_MARKER_ID type (subtypes are not included) from the
		// file and anything beneath it. Any failure, such as a unit with no Java element, is
		// logged and the pass continues.
		try {
			IJavaElement javaElement = ast.getJavaElement();
			IResource resource = javaElement.getResource();
			resource.deleteMarkers(Dravedor.LAYER_MARKER_ID, false,
					IResource.DEPTH_INFINITE);
		} catch (Exception e) {
			log.error("删除层标记异常", e);
		}
	}

	/**
	 * @deprecated 获取当前正在加工的文件
	 * @return
	 */
	@Deprecated
	private IResource getResource() {
		// Returns the file resource only when the AST was built from an ICompilationUnit;
		// otherwise null is passed to MarkUtil. Each marker call repeats this lookup.
		IJavaElement javaElement = ast.getJavaElement();
		if (javaElement instanceof ICompilationUnit) {
			ICompilationUnit compilationUnit = (ICompilationUnit) javaElement;
			return compilationUnit.getResource();
		}
		return null;
	}

	/**
	 * 校验修饰符
	 * 
	 * @param declaration
	 */
	@SuppressWarnings("unchecked")
	private void validateModifiers(BodyDeclaration declaration) {
		// 静态成员必须为private final

		CompilationUnit unit = (CompilationUnit) declaration.getRoot();
		// getRoot() of a member in this tree is the CompilationUnit; its package is non-null here
		// because verify() returns early for package-less units.
		String packageFullyQualifiedName = unit.getPackage().getName()
				.getFullyQualifiedName();
		// Files in base, enum or data-type packages are exempt from the static-member rule.
		if (LayerUtil.isBasePackage(packageFullyQualifiedName)
				|| LayerUtil.isEnumsPackage(packageFullyQualifiedName)
				|| LayerUtil.isDataTypePackage(packageFullyQualifiedName)) {
			// 基础应用层不检查
			// 枚举类不检查
			// 数据类型类不检查
			return;
		}

		// isDataArea() selects the stricter mode: there, any static member that is not both
		// private and final is marked, whatever its package. For example public static final int X
		// is marked (not private), private static final int Y passes, and a private static method
		// is marked (not final).
		if (LayerUtil.isDataArea()) {
			// 多账套环境检查
			if (Modifier.isStatic(declaration.getModifiers())
					&& (!Modifier.isPrivate(declaration.getModifiers()) || !Modifier
							.isFinal(declaration.getModifiers()))) {
				MarkUtil
						.createLayerMark(
								getResource(),
								declaration.getStartPosition(),
								declaration.getLength(),
								this
										.getLineNumber(declaration
												.getStartPosition()),
								"多账套环境不允许定义静态成员");
			}
		} else {
			// 应用层检查
			if (Modifier.isStatic(declaration.getModifiers())
					&& LayerUtil.isLayerPackage(packageFullyQualifiedName)
					&& (!Modifier.isPrivate(declaration.getModifiers()) || !Modifier
							.isFinal(declaration.getModifiers()))) {
				// Outside that mode the same modifier test applies only when the file's own
				// package passes isLayerPackage.
				MarkUtil
						.createLayerMark(
								getResource(),
								declaration.getStartPosition(),
								declaration.getLength(),
								this
										.getLineNumber(declaration
												.getStartPosition()),
								"层控制类中不允许定义静态成员");
			}

			return;
		}
	}

	/**
	 * 字段引用校验：静态引用与实例引用的字段访问
	 * 
	 * @param fieldAccess
	 */
	private void validateFieldAccess(FieldAccess fieldAccess) {
		if (fieldAccess == null) {
			return;
		}
		try {
			// Targets accesses whose receiver is a call, optionally a parenthesised cast of one,
			// such as ((T) x.m()).f. Plain variable or this receivers are not examined.
			Expression expression = fieldAccess.getExpression();

			// 若是括号内的强制转型表达式，则获取实际的表达式
			if (expression instanceof ParenthesizedExpression) {
				ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression) expression;
				expression = parenthesizedExpression.getExpression();
				// A cast to a non-layer type ends the check; for a layer type the cast is peeled
				// off and its operand examined instead.
				if (expression instanceof CastExpression) {
					CastExpression castExpression = (CastExpression) expression;
					ITypeBinding binding = castExpression.getType()
							.resolveBinding();
					if (!LayerUtil.isLayerPackage(binding.getPackage()
							.getName())) {
						// 基础包的对象，可忽略
						return;
					}
					// 获取原本待转型的表达式
					expression = castExpression.getExpression();
				}
			}

			if (!(expression instanceof MethodInvocation)) {
				// 调用方式暂不关注
				return;
			}

			// This is the call that yields the receiver; its binding, receiver type and name
			// decide which rule applies.
			MethodInvocation methodInvocation = (MethodInvocation) expression;
			IMethodBinding methodBinding = methodInvocation
					.resolveMethodBinding();

			// 静态字段引用，其表达式为本类型参数方法引用
			ITypeBinding typeBinding = methodInvocation.getExpression()
					.resolveTypeBinding();
			// The call's own receiver must resolve to a type; otherwise there is nothing to
			// compare and the access is left alone.
			if (typeBinding == null) {
				// 静态引用表达式不能为空
				return;
			}
			// Binary names are compared so that nested types, written with $, match on both sides;
			// for example a receiver of type a.b.Foo calling a method that returns a.b.Foo
			// satisfies the equality below.
			String invocationName = typeBinding.getBinaryName();
			// All three must hold: the called method is declared in a layer package, it returns
			// its own receiver's type, and it takes no parameters.
			if (LayerUtil
					.isLayerPackage(methodBinding.getDeclaringClass()
							.getPackage().getName())
					&& invocationName.equals(methodBinding.getReturnType()
							.getBinaryName())
					&& methodBinding.getParameterTypes().length == 0) {

				// When the call's name equals getUtilsMethodName(), the field passes only if one
				// of its annotations matches the util annotation; otherwise the access is marked.
				if (LayerUtil.getUtilsMethodName().equals(
						methodBinding.getName())) {
					// An annotation matches when the simple name of the class enclosing its
					// annotation type equals getUtilAnnotationName().
					IAnnotationBinding[] annotations = fieldAccess
							.resolveFieldBinding().getAnnotations();
					for (IAnnotationBinding annotationBinding : annotations) {
						if (LayerUtil.getUtilAnnotationName().equals(
								annotationBinding.getAnnotationType()
										.getDeclaringClass().getName())) {
							return;
						}
					}

					// 静态引用，不能访问实例字段
					MarkUtil.createLayerMark(getResource(), fieldAccess
							.getStartPosition(), fieldAccess.getStartPosition()
							+ fieldAccess.getLength(), this.ast
							.getLineNumber(fieldAccess.getStartPosition()),
							"静态引用不能访问实例字段");

				} else if (LayerUtil.getInstanceMthodName().equals(
						methodBinding.getName())) {
					// When the call's name equals getInstanceMthodName(), the rule is reversed: a
					// field carrying the util annotation is marked, once for each matching
					// annotation.
					IAnnotationBinding[] annotations = fieldAccess
							.resolveFieldBinding().getAnnotations();
					for (IAnnotationBinding annotationBinding : annotations) {
						if (LayerUtil.getUtilAnnotationName().equals(
								annotationBinding.getAnnotationType()
										.getDeclaringClass().getName())) {
							MarkUtil.createLayerMark(getResource(),
									fieldAccess.getStartPosition(), fieldAccess
											.getLength(),
									this.getLineNumber(fieldAccess
											.getStartPosition()), "实例引用不能访问静态字段");
						}
					}
				}

			}
		} catch (Exception e) {
			// Any exception, such as an unresolved binding, abandons only this access's check; the
			// tree walk continues with the next node.
			log.error("validateFieldAccess Error", e);
		}
	}

	/**
	 * 方法调用校验：静态引用调用实例方法、实例引用调用静态方法
	 * 
	 * @param methodInvocation
	 */
	private void validateMethodInvocation(MethodInvocation methodInvocation) {
		if (methodInvocation == null) {
			return;
		}
		try {
			// 待调用的方法值
			IMethodBinding methodBinding = methodInvocation
					.resolveMethodBinding();

			// Unresolved calls, and calls whose declaring class has no package, are not checked.
			if (methodBinding == null
					|| methodBinding.getDeclaringClass().getPackage() == null) {
				return;
			}
			// Only calls to methods declared in a layer package are examined.
			if (LayerUtil.isLayerPackage(methodBinding.getDeclaringClass()
					.getPackage().getName())) {
				Expression expression = methodInvocation.getExpression();

				// 若是括号内的强制转型表达式，则获取实际的表达式
				if (expression instanceof ParenthesizedExpression) {
					ParenthesizedExpression parenthesizedExpression = (ParenthesizedExpression) expression;
					expression = parenthesizedExpression.getExpression();
					if (expression instanceof CastExpression) {
						CastExpression castExpression = (CastExpression) expression;
						ITypeBinding binding = castExpression.getType()
								.resolveBinding();
						if (!LayerUtil.isLayerPackage(binding.getPackage()
								.getName())) {
							// 基础包的对象，可忽略
							return;
						}
						// 获取原本待转型的表达式
						expression = castExpression.getExpression();
					}
				}

				// The receiver is itself a call r() in a chain r().m(). The rule applies only when
				// r is static, takes no parameters, is declared in a base-package class and
				// returns a type from a layer package.
				if (expression instanceof MethodInvocation) {
					MethodInvocation invocation = (MethodInvocation) expression;
					IMethodBinding invocationMethodBinding = invocation
							.resolveMethodBinding();

					// 静态方法
					if (!Modifier.isStatic(invocationMethodBinding
							.getModifiers())
							|| invocationMethodBinding.getParameterTypes().length != 0) {
						// 非静态方法，不校验
						// 静态调用的方法必须是无参方法，否则不校验
						return;
					}

					// The class declaring the receiver call must pass isBasePackage, or the chain
					// is ignored.
					if (!LayerUtil.isBasePackage(invocationMethodBinding
							.getDeclaringClass().getPackage().getName())) {
						// 方法所在类必须为基础包
						return;
					}
					// The receiver call must return a type whose package passes isLayerPackage, or
					// the chain is ignored.
					if (!LayerUtil.isLayerPackage(invocationMethodBinding
							.getReturnType().getPackage().getName())) {
						// 非业务层调用
						return;
					}

					// 静态调用如：ConditionAwareJsonObject.newInstance().util().get
					if ("newInstance".equals(invocationMethodBinding.getName())) {
						// 实例引用不能调用静态方法
						if (LayerUtil.isUtilMethod(methodInvocation
								.resolveMethodBinding())) {
							// After newInstance(), calling a method that passes isUtilMethod is
							// marked; for example X.newInstance().u() is marked when u is such a
							// method.
							MarkUtil.createLayerMark(getResource(),
									methodInvocation.getStartPosition(),
									methodInvocation.getStartPosition()
											+ methodInvocation.getLength(),
									this.getLineNumber(methodInvocation
											.getStartPosition()), "实例引用不能调用静态方法");
						}
					} else if ("util".equals(invocationMethodBinding.getName())) {
						// 静态引用不能调用实例方法
						if (!LayerUtil.isUtilMethod(methodInvocation
								.resolveMethodBinding())) {
							// After util(), calling a method that fails isUtilMethod is marked,
							// the reverse of the newInstance() case.
							MarkUtil.createLayerMark(getResource(),
									methodInvocation.getStartPosition(),
									methodInvocation.getLength(),
									this.getLineNumber(methodInvocation
											.getStartPosition()), "静态引用不能调用实例方法");
						}
					}
				} else if (expression instanceof SimpleName) {
					// The receiver is a bare name. If it resolves to a layer-package type, calling
					// a method that passes isUtilMethod on it is marked.
					ITypeBinding typeBinding = expression.resolveTypeBinding();
					if (typeBinding != null
							&& LayerUtil.isLayerPackage(typeBinding
									.getPackage().getName())) {
						// 实例对象不能调用util方法
						if (LayerUtil.isUtilMethod(methodInvocation
								.resolveMethodBinding())) {
							MarkUtil.createLayerMark(getResource(),
									methodInvocation.getStartPosition(),
									methodInvocation.getStartPosition()
											+ methodInvocation.getLength(),
									this.getLineNumber(methodInvocation
											.getStartPosition()), "实例对象不能访问Util注解方法");
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure is logged together with the call's source text, and only this call's
			// check is abandoned.
			log.error("校验方法调用失败：" + methodInvocation, e);
		}
	}

	/**
	 * 校验方法定义
	 */
	private void validateMethodDeclarationType(Type... types) {
		// For each type: a simple type from a layer package that is neither a base nor a data-type
		// package is marked. A parameterized type recurses into its arguments only, so
		// List<a.b.Foo> tests a.b.Foo but not List. Array and other type kinds are not tested.
		for (Type type : types) {

			// A null entry ends the whole loop, which is how the null return type of a constructor
			// is handled.
			if (type == null) {
				return;
			}
			if (type.isSimpleType()) {
				SimpleType simpleType = (SimpleType) type;
				ITypeBinding typeBinding = simpleType.resolveBinding();
				// Unresolved types, and types without a package, are skipped rather than marked.
				if (typeBinding == null || typeBinding.getPackage() == null) {
					continue;
				}
				if (LayerUtil
						.isLayerPackage(typeBinding.getPackage().getName())
						&& !LayerUtil.isBasePackage(typeBinding.getPackage()
								.getName())
						&& !LayerUtil.isDataTypePackage(typeBinding
								.getPackage().getName())) {
					MarkUtil.createLayerMark(getResource(), type
							.getStartPosition(), type.getLength(),
							this.getLineNumber(type.getStartPosition()),
							"层控制类方法定义中必须使用泛型");
				}
			} else if (type.isParameterizedType()) {
				ParameterizedType parameterizedType = (ParameterizedType) type;
				List<Type> arguments = parameterizedType.typeArguments();
				validateMethodDeclarationType(arguments.toArray(new Type[arguments.size()]));
			}
		}
	}

	/**
	 * 校验泛型声明
	 */
	private void validateMethodDeclarationTypeParameter(
			TypeParameter... parameters) {
		// Every bound of every type parameter is checked; for example <T extends A & B> checks A
		// and B.
		for (TypeParameter parameter : parameters) {
			List<Type> typeBounds = parameter.typeBounds();
			validateMethodDeclarationTypeParameterExtend(typeBounds
					.toArray(new Type[typeBounds.size()]));
		}
	}

	/**
	 * 校验泛型继承
	 */
	private void validateMethodDeclarationTypeParameterExtend(Type... types) {
		// A bound from a layer package (other than a data-type package) is marked outright. A
		// bound from a base package must belong to its entity's create layer. Parameterized bounds
		// have their arguments checked with the looser validateMethodDeclarationType rule.
		for (Type type : types) {

			if (type.isSimpleType()) {
				SimpleType simpleType = (SimpleType) type;
				ITypeBinding typeBinding = simpleType.resolveBinding();
				if (typeBinding == null || typeBinding.getPackage() == null) {
					continue;
				}

				// This test comes first, so a type whose package passes both isLayerPackage and
				// isBasePackage gets the outright marker rather than the create-layer comparison.
				if (LayerUtil
						.isLayerPackage(typeBinding.getPackage().getName())
						&& !LayerUtil.isDataTypePackage(typeBinding
								.getPackage().getName())) {
					MarkUtil
							.createLayerMark(
									getResource(),
									type.getStartPosition(),
									type.getLength(),
									this.getLineNumber(type.getStartPosition()),
									"方法定义中泛型定义继承的层控制类必须是层控制类创建层的Base类");
				} else if (LayerUtil.isBasePackage(typeBinding.getPackage()
						.getName())
						&& !LayerUtil.isDataTypePackage(typeBinding
								.getPackage().getName())) {
					// The bound's qualified name yields the layer it was declared in, plus the
					// entity type and entity name used to look up the entity's create layer.
					String entityClassName = typeBinding.getQualifiedName();
					LayerDefination inputEntityLayerDefination = LayerUtil
							.getLayerDefination(entityClassName);
					dravedor.erp.gotmodel.core.EntityType bizClassType = LayerUtil
							.getEntityType(entityClassName);
					String bizClassName = LayerUtil
							.getEntityName(entityClassName);
					LayerDefination createLayerDefination = LayerUtil
							.getEntityCreateLayerDefination(bizClassType,
									bizClassName);
					// With no create layer registered for the entity there is nothing to compare,
					// so the bound is accepted.
					if (createLayerDefination == null) {
						// 实体创建层不存在
						continue;
					}
					// Layers are compared by name; a bound declared in any layer other than the
					// create layer is marked.
					if (!inputEntityLayerDefination.getLayerName().equals(
							createLayerDefination.getLayerName())) {
						// 原类在当前层，但非创建层上定义的同名扩展类
						MarkUtil
								.createLayerMark(
										getResource(),
										type.getStartPosition(),
										type.getLength(),
										this.getLineNumber(type
												.getStartPosition()),
										"方法泛型定义继承必须为实体创建层Base类");
						continue;
					}
				}

			} else if (type.isParameterizedType()) {
				ParameterizedType parameterizedType = (ParameterizedType) type;
				List<Type> arguments = parameterizedType.typeArguments();
				validateMethodDeclarationType(arguments
						.toArray(new Type[arguments.size()]));
			}
		}
	}

	/**
	 * Line lookup in the current unit; used interchangeably with the direct ast.getLineNumber
	 * calls elsewhere.
	 */
	private int getLineNumber(int position) {
		return this.ast.getLineNumber(position);
	}

	/**
	 * 检查是否为不同的层异常（只有应用方案的plg与app、ext与plg间可跨方案引用）
	 * @param typeBindingPackageName
	 * @return
	 */
	private boolean acrossSolutionRef(String typeBindingPackageName){
		// Example: this unit is in "s1.layers.plg.model" and the type is in "s2.layers.app.model".
		// fromRef is "s1" and fromLayerName "plg"; toRef is "s2" and toLayerName "app". The
		// prefixes differ, so the reference counts as cross-solution unless the plugin registered
		// for "s1" reports "s2" as its solution name. A shared prefix always returns false.
		String packageName=ast.getPackage().getName().getFullyQualifiedName();
		if(!packageName.contains(".layers.") || !typeBindingPackageName.contains(".layers.")){
			//非标准层
			return false;
		}
		// Packages under the common "dravedor.erp.layers." prefix on either side never count as
		// cross-solution.
		if(packageName.startsWith("dravedor.erp.layers.") || typeBindingPackageName.startsWith("dravedor.erp.layers.")){
			//通用领域模版
			return false;
		}
		// The prefix is everything before the first ".layers."; the layer name is the next three
		// characters only, so a segment such as "plgx" reads as "plg". At least three characters
		// must follow ".layers.", or substring throws and verify() logs the exception and ends the
		// pass.
		String fromRef=packageName.substring(0,packageName.indexOf(".layers."));
		String fromLayerName=packageName.substring(fromRef.length()+".layers.".length()
				,fromRef.length()+".layers.".length()+3);
		String toRef=typeBindingPackageName.substring(0,typeBindingPackageName.indexOf(".layers."));
		String toLayerName=typeBindingPackageName.substring(toRef.length()+".layers.".length()
				,toRef.length()+".layers.".length()+3);
		if(!fromRef.equals(toRef)){
			//跨应用，判断是否方案集成包(SolutionName方式)
			boolean enableRef=false;
			// plg referring to app is accepted when the plugin looked up by the referring prefix
			// names the referenced prefix as its solution.
			if("plg".equals(fromLayerName)
					&& "app".equals(toLayerName)){
				SolutionPluginDefinition solution=ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugin(fromRef);
				if(solution!=null && solution.getSolutionName().equals(toRef)){
					enableRef=true;
				}
			}else if("ext".equals(fromLayerName)
					&& "plg".equals(toLayerName)){
				//应用方案的plg层实体，可被方案的ext层引用
				SolutionPluginDefinition solution=ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class)
					.getSolutionPlugin(toRef);
				if(solution!=null && solution.getSolutionName().equals(fromRef)){
					enableRef=true;
				}
			}
			
			// Any other pairing across different prefixes, or a failed plugin lookup, counts as
			// cross-solution.
			if(!enableRef){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 上层包路径
	 * @param typeBindingPackageName
	 * @return
	 */
	private boolean upLayerPackage(String typeBindingPackageName){
		// True only when both packages contain ".layers." and the current file's layer level is
		// strictly lower than the referenced type's level as reported by LayerUtil.getLayerLevel;
		// equal levels return false.
		String packageName=this.ast.getPackage().getName().getFullyQualifiedName();
		if(packageName.contains(".layers.") && typeBindingPackageName.contains(".layers.")){
			// For example "s.layers.ext.a" gives "ext" and "s.layers.app.b" gives "app"; the
			// comparison uses only the levels of these two names.
			int current=LayerUtil.getLayerLevel(this.extractLayerName(packageName));
			int typeBinding=LayerUtil.getLayerLevel(this.extractLayerName(typeBindingPackageName));
			if(current<typeBinding){
				return true;
			}
			return false;
		}else {
			return false;
		}
	}
	
	private String extractLayerName(String packageName){
		// Takes the segment between the first ".layers." and the next dot: "s.layers.app.model"
		// gives "app". A package ending at the layer segment, such as "s.layers.app", has no
		// further dot, so substring throws.
		String temp=packageName.substring(packageName.indexOf(".layers.")+".layers.".length());
		return temp.substring(0,temp.indexOf("."));
	}
}
