/*
 * Adds a method to a source type in the layer project when a command asks for it, then opens and
 * saves the file in an editor with the caret on the new method. handleInternal looks for the named
 * method among those the type can override. If one matches by name and parameter type names,
 * overrideMethod builds a JDT implementation stub and copies any CommandArgOption annotations onto
 * it. Otherwise addMethod inserts a prebuilt template chosen by the type's package kind and the
 * method name. The two static maps are filled once in the static initializer and share keys of the
 * form "Kind|methodName"; one holds the templates and the other the fully qualified imports each
 * template needs. Both paths collect an ASTRewrite and an ImportRewrite and apply them to the
 * compilation unit as one edit.
 */
package info.dravedor.command.impl;

import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandArgOption;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.gdt.util.ASTUtil;
import dravedor.gdt.util.JavaElementHelp;
import dravedor.gdt.util.LayerUtil;

import info.dravedor.command.Command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jdt.internal.corext.codemanipulation.CodeGenerationSettings;
import org.eclipse.jdt.internal.corext.codemanipulation.StubUtility2;
import org.eclipse.jdt.internal.corext.codemanipulation.StubUtility2Core;
import org.eclipse.jdt.internal.corext.dom.ASTNodes;
import org.eclipse.jdt.internal.corext.refactoring.util.RefactoringASTParser;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;
import org.eclipse.jdt.internal.ui.preferences.JavaPreferencesSettings;
import org.eclipse.jdt.ui.CodeStyleConfiguration;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

public class OverrideMethodCommandHandlerImpl extends AbstractCommandHandler {
	
	/**
	 * Template declarations keyed "Form|name" or "FormDataSource|name". addMethod can also build
	 * "Table|name" keys, but no such entry is put here, so those lookups find no template and add
	 * nothing.
	 */
	private static Map<String, MethodDeclaration> methodDeclarations = new HashMap<String, MethodDeclaration>();
	/**
	 * Fully qualified names to import for each template key. Every key put into methodDeclarations
	 * below has a matching entry here.
	 */
	private static Map<String, String[]> imports = new HashMap<String, String[]>();
	
	static {
		{
			// A HashMap is enough for a single parameter. Blocks with several parameters use
			// LinkedHashMap because newMethodDeclaration adds parameters in map iteration order.
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			// Builds public CommandResult buttonOK_(CommandArg arg) { return null; } through
			// newMethodDeclaration.
			methodDeclarations.put("Form|buttonOK_", newMethodDeclaration(CommandResult.class.getSimpleName(), "buttonOK_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|buttonOK_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
			});
		}
		
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			methodDeclarations.put("Form|dialogOK_", newMethodDeclaration(CommandResult.class.getSimpleName(), "dialogOK_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|dialogOK_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
			});
		}
		
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			methodDeclarations.put("Form|dialogCancel_", newMethodDeclaration(CommandResult.class.getSimpleName(), "dialogCancel_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|dialogCancel_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
			});
		}
		
		{
			// LinkedHashMap keeps the signature order as (CommandArg arg, Object oldValue, Object
			// newValue). A HashMap could reorder these parameters.
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			parameters.put("oldValue", Object.class.getSimpleName()); //$NON-NLS-1$
			parameters.put("newValue", Object.class.getSimpleName()); //$NON-NLS-1$
			methodDeclarations.put("Form|modifiedEditor_", newMethodDeclaration(CommandResult.class.getSimpleName(), "modifiedEditor_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|modifiedEditor_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
			});
		}
		
		{
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			parameters.put("baseValue", String.class.getSimpleName()); //$NON-NLS-1$
			parameters.put("qt", QueryTable.class.getSimpleName()); //$NON-NLS-1$
			parameters.put("result", FormDataSourceGroupResult.class.getSimpleName()); //$NON-NLS-1$
			// With "void", newMethodDeclaration sets no return type, so the AST default of void
			// stays, and the body is left empty.
			methodDeclarations.put("Form|lookup_", newMethodDeclaration("void", "lookup_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|lookup_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
					QueryTable.class.getName(),
					FormDataSourceGroupResult.class.getName(),
			});
		}
		{
			// A null parameter map gives a method with no parameters. "List<String>" is the one
			// generic return type newMethodDeclaration builds as a parameterized type.
			methodDeclarations.put("Form|lookupColumns_", newMethodDeclaration("List<String>", "lookupColumns_", null)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|lookupColumns_", new String[]{
					List.class.getName(),
			});
		}
		
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			methodDeclarations.put("Form|lookupSelect_", newMethodDeclaration("CommandResult", "lookupSelect_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|lookupSelect_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
			});
		}
		
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			methodDeclarations.put("Form|dataTip_", newMethodDeclaration("String", "dataTip_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|dataTip_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
			});
		}
		
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			methodDeclarations.put("Form|tabPageChanged_", newMethodDeclaration("CommandResult", "tabPageChanged_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|tabPageChanged_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
			});
		}
		
		{
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			parameters.put("openMainFormArg", OpenMainFormArg.class.getSimpleName()); //$NON-NLS-1$
			methodDeclarations.put("Form|mainForm_", newMethodDeclaration("OpenMainFormArg", "mainForm_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("Form|mainForm_", new String[]{
					CommandResult.class.getName(), 
					CommandArg.class.getName(),
					OpenMainFormArg.class.getName(),
			});
		}
		
		{
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			parameters.put("arg", CommandArg.class.getSimpleName()); //$NON-NLS-1$
			parameters.put("oldValue", Object.class.getSimpleName()); //$NON-NLS-1$
			parameters.put("newValue", Object.class.getSimpleName()); //$NON-NLS-1$
			// These types are given as literal simple names instead of class lookups; the imports
			// entry below supplies their fully qualified names.
			parameters.put("baseRecord", "DravedorRecord");
			parameters.put("joinRecord", "DravedorRecord");
			parameters.put("commandResult", "CommandResult");
			methodDeclarations.put("FormDataSource|modifiedField_", newMethodDeclaration("void", "modifiedField_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("FormDataSource|modifiedField_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
					DravedorRecord.class.getName(),
			});
		}
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("record", "DravedorRecord");
			// Builds public Object dataMethod_(DravedorRecord record) { return null; }.
			methodDeclarations.put("FormDataSource|dataMethod_", newMethodDeclaration("Object", "dataMethod_", parameters));
			imports.put("FormDataSource|dataMethod_", new String[]{
					DravedorRecord.class.getName(),
			});
		}
		{
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			// The parameter order here is arg, baseRecord, qt, result, kept by the LinkedHashMap.
			parameters.put("arg", "CommandArg");
			parameters.put("baseRecord", "DravedorRecord");
			parameters.put("qt", "QueryTable");
			parameters.put("result","FormDataSourceGroupResult");
			methodDeclarations.put("FormDataSource|lookup_", newMethodDeclaration("void", "lookup_", parameters));
			imports.put("FormDataSource|lookup_", new String[]{
					CommandArg.class.getName(),
					DravedorRecord.class.getName(),
					QueryTable.class.getName(),
					FormDataSourceGroupResult.class.getName(),
			});
		}
		{
			methodDeclarations.put("FormDataSource|lookupColumns_", newMethodDeclaration("List<String>", "lookupColumns_", null));
			imports.put("FormDataSource|lookupColumns_", new String[]{
					List.class.getName(),
			});
		}
		{
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("arg", "CommandArg");
			methodDeclarations.put("FormDataSource|dataTip_", newMethodDeclaration("String", "dataTip_", parameters));
			imports.put("FormDataSource|dataTip_", new String[]{
					CommandResult.class.getName(),
					CommandArg.class.getName(),
			});
		}
		{
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			parameters.put("arg", "CommandArg"); //$NON-NLS-1$
			parameters.put("openMainFormArg", "OpenMainFormArg"); //$NON-NLS-1$
			methodDeclarations.put("FormDataSource|mainForm_", newMethodDeclaration("OpenMainFormArg", "mainForm_", parameters)); //$NON-NLS-1$ //$NON-NLS-2$
			imports.put("FormDataSource|mainForm_", new String[]{
					CommandResult.class.getName(), 
					CommandArg.class.getName(),
					OpenMainFormArg.class.getName(),
			});
		}
	}
	
	@Override
	protected boolean handleInternal(Command command) throws Exception {
		// The qualified type name from the command is resolved in the layer project.
		IJavaProject project = JavaElementHelp.getLayerProject();
		final IType type = project.findType(command.getArgValue("typeQualifiedName").toString()); //$NON-NLS-1$
		// A missing type, or one that exists only as a binary class, has no source to edit, so the
		// command is logged and still reported as handled.
		if(type == null || type.isBinary()) {
			log.warn("无效的方法覆盖："+command);
			return true;
		}
		
		// Parsing with bindings resolved (true) is needed, because getTypeBinding and the
		// overridable-method search below both work on bindings.
		final RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
		CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);
		
		ITypeBinding typeBinding = ASTNodes.getTypeBinding(unit, type);
		
		String methodName = (String)command.getArgValue("methodName"); //$NON-NLS-1$
		String[] parameterTypes = (String[])command.getArgValue("parameterTypes"); //$NON-NLS-1$
		IMethodBinding methodBinding =  null;
		// Arrays.equals needs the same count and order of parameter type names. For example, a
		// lookup_ request whose types are listed in another order finds no binding and goes to the
		// template path.
		for (IMethodBinding binding : StubUtility2Core.getOverridableMethods(unit.getAST(), typeBinding, false)) {
			if(binding.getName().equals(methodName) && 
					Arrays.equals(parameterTypes, ASTUtil.getParameterTypeNames(binding))) {
				methodBinding = binding;
				break;
			}
		}
		// Only an overridable match gets a stub. Any other request falls back to a template chosen
		// by package kind and method name.
		if(methodBinding != null) {
			overrideMethod(unit, typeBinding, methodBinding);
		}else {
			addMethod(type, methodName, parameterTypes);
		}
		
		// syncExec runs the editor work on the UI thread and blocks this handler until opening,
		// saving and selecting have finished.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				try {
					IEditorPart editorPart = JavaUI.openInEditor(type.getCompilationUnit());
					// Saves the editor for the unit that the edits were applied to.
					editorPart.doSave(null);
					if(editorPart instanceof ITextEditor) {
						//重新解析文件, 查找新的方法
						CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);
						// Takes the first top-level type of the fresh parse as a class
						// declaration. Every method with the requested simple name is revealed in
						// turn, so with overloads the caret ends on the last one in source order.
						TypeDeclaration typeDeclaration= (TypeDeclaration)unit.types().get(0);
						for (MethodDeclaration declaration : typeDeclaration.getMethods()) {
							if(methodName.equals(declaration.getName().getFullyQualifiedName())) {
								((ITextEditor)editorPart).selectAndReveal(declaration.getStartPosition(), 0);
							}
						}
					}
				} catch (Exception e) {
					// A failure here is only logged; handleInternal still returns true.
					log.error("打开文件失败", e);
				}
			}
		});
		
		return true;
	}

	/**
	 * 覆盖方法
	 */
	private void overrideMethod(CompilationUnit unit, ITypeBinding typeBinding, IMethodBinding overrideMethod) throws CoreException {
		
		// The unit was parsed from an ICompilationUnit, so its Java element is that unit, which
		// receives the edits.
		ICompilationUnit cu = (ICompilationUnit)unit.getJavaElement();
		
		AST ast= unit.getAST();
		ASTRewrite astRewrite= ASTRewrite.create(ast);
		ImportRewrite importRewrite = CodeStyleConfiguration.createImportRewrite(unit, true);
		// Finds the type's declaration node in this AST; the stub is later appended to its body
		// declarations list.
		ASTNode node= unit.findDeclaringNode(typeBinding);
		ChildListPropertyDescriptor property= ((AbstractTypeDeclaration) node).getBodyDeclarationsProperty();
		ListRewrite memberRewriter = astRewrite.getListRewrite(node, property);
		
		// Uses the project's code generation settings but turns off comment generation, so the
		// stub gets no generated comment.
		CodeGenerationSettings settings=JavaPreferencesSettings.getCodeGenerationSettings(cu.getJavaProject());
		settings.createComments = false;
		
		// Builds the overriding declaration from the binding and adds the imports its signature
		// needs to importRewrite.
		MethodDeclaration stub = StubUtility2.createImplementationStub(
				cu, astRewrite, importRewrite, null, 
				overrideMethod, typeBinding, settings, 
				typeBinding.isInterface(), null);	
		
		// Of the overridden method's annotations, only CommandArgOption is copied. It is compared
		// by the erasure's qualified name so a parameterized form would still match.
		for (IAnnotationBinding annotationBinding : overrideMethod.getAnnotations()) {
			ITypeBinding annotationType = annotationBinding.getAnnotationType();
			if(annotationType != null && 
					CommandArgOption.class.getName().equals(annotationType.getErasure().getQualifiedName())) {
				//创建注解
				NormalAnnotation annotation = ast.newNormalAnnotation();
				// The binding's name is used as the annotation type name. A simple name needs an
				// import, which is added below.
				Name name  = ast.newName(annotationBinding.getName()); 
				annotation.setTypeName(name);
				for (IMemberValuePairBinding memberValuePairBinding : annotationBinding.getAllMemberValuePairs()) {
					// The exact class-name test excludes any subclass of this binding class, so
					// only pairs whose binding is exactly MemberValuePairBinding are copied.
					if("org.eclipse.jdt.core.dom.MemberValuePairBinding".equals(memberValuePairBinding.getClass().getName())){
						MemberValuePair  memberValuePair = ast.newMemberValuePair();
						memberValuePair.setName(ast.newSimpleName(memberValuePairBinding.getName()));
						Object value = memberValuePairBinding.getValue();
						IMethodBinding methodBinding = memberValuePairBinding.getMethodBinding();
						ITypeBinding returnTypeBinding =  methodBinding.getReturnType();
						// Only two value kinds become literals. A primitive with a Boolean value,
						// e.g. true, becomes the literal true; a String-typed member becomes a
						// quoted string literal. Anything else is logged, and continue skips
						// adding that pair.
						if(returnTypeBinding.isPrimitive() && value instanceof Boolean) {
							ITypeBinding typeDeclaration = returnTypeBinding.getTypeDeclaration();
							typeDeclaration.getKey();
							BooleanLiteral booleanLiteral = ast.newBooleanLiteral((Boolean)value);
							memberValuePair.setValue(booleanLiteral); 
						}else if(String.class.getName().equals(returnTypeBinding.getQualifiedName())) {
							StringLiteral stringLiteral = ast.newStringLiteral();
							stringLiteral.setLiteralValue((String)value);
							memberValuePair.setValue(stringLiteral); 
						}else {
							log.warn("无法解析的MemberValuePair："+memberValuePairBinding);
							continue;
						}
						annotation.values().add(memberValuePair);
					}
				}
				//查找公有或protected
				ASTNode nextElement = null;
				// The annotation must come before the visibility keyword, so it is inserted ahead
				// of the first public or protected modifier. With neither present, it goes first
				// in the modifier list.
				for (Object object : stub.modifiers()) {
					if(object instanceof Modifier) {
						Modifier modifier = (Modifier)object;
						if(modifier.isPublic() || modifier.isProtected()) {
							nextElement = (ASTNode)object;
							break;
						}
					}
				}
				if(nextElement != null) {
					astRewrite.getListRewrite(stub, MethodDeclaration.MODIFIERS2_PROPERTY).insertBefore(annotation, nextElement, null);
				}else {
					astRewrite.getListRewrite(stub, MethodDeclaration.MODIFIERS2_PROPERTY).insertFirst(annotation, null);
				}
				if(name.isSimpleName()) {
					importRewrite.addImport(annotationType);
				}
			}
		}
		// Puts the finished stub, with any copied annotations, at the end of the type body.
		memberRewriter.insertLast(stub, null);
		
		// The import edits and the AST edits are gathered into one MultiTextEdit and applied
		// together, so the imports and the new method land in a single change.
		MultiTextEdit edit = new MultiTextEdit();
		TextEdit importEdits = importRewrite.rewriteImports(null);
		edit.addChild(importEdits);

		TextEdit astEdit= astRewrite.rewriteAST();
		edit.addChild(astEdit);
		
		JavaModelUtil.applyEdit(cu, edit, true, null);
	}
	
	
	/**
	 * 使用模版添加方法
	 */
	private void addMethod(IType type, String methodName, String[] parameterTypes) throws CoreException {
		// Package checks run in the order Table, Form, FormDataSource, and the first match sets
		// the prefix. For a Form package and name "dialogOK_", this gives "Form|dialogOK_". If no
		// check matches, key stays null and nothing is added.
		String key = null;
		if(LayerUtil.isTablePackage(type.getPackageFragment().getElementName())) {
			key = new StringBuilder("Table").append('|').append(methodName).toString(); //$NON-NLS-1$
		}else if(LayerUtil.isFormPackage(type.getPackageFragment().getElementName())) {
			key = new StringBuilder("Form").append('|').append(methodName).toString(); //$NON-NLS-1$
		}else if(LayerUtil.isFormDataSourcePackage(type.getPackageFragment().getElementName())) {
			key = new StringBuilder("FormDataSource").append('|').append(methodName).toString(); //$NON-NLS-1$
		}
		if(key != null) {
			// A key with no template, such as any Table key or an unlisted method name, skips all
			// editing.
			MethodDeclaration templateDeclaration = methodDeclarations.get(key);
			String[] importNames = imports.get(key);
			if(templateDeclaration != null) {
				
				// Parses the unit again with bindings so the type binding and its declaring node
				// come from a fresh AST.
				final RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
				CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);
				ITypeBinding typeBinding = ASTNodes.getTypeBinding(unit, type);
				
				AST ast= unit.getAST();
				ASTRewrite astRewrite= ASTRewrite.create(ast);
				ASTNode node= unit.findDeclaringNode(typeBinding);
				ImportRewrite importRewrite = CodeStyleConfiguration.createImportRewrite(unit, true);
				// Each listed name is registered with the import rewrite, which decides which
				// import lines actually need to be added.
				if(importNames!= null) {
					for (String importTypeName : importNames) {
						importRewrite.addImport(importTypeName);
					}
				}
				
				ChildListPropertyDescriptor property= ((AbstractTypeDeclaration) node).getBodyDeclarationsProperty();
				
				ListRewrite memberRewriter = astRewrite.getListRewrite(node, property);
				
				// Appends the static template node from methodDeclarations as the last member of
				// the type body.
				memberRewriter.insertLast(templateDeclaration, null);
				
				MultiTextEdit edit = new MultiTextEdit();
				TextEdit importEdits = importRewrite.rewriteImports(null);
				edit.addChild(importEdits);

				TextEdit astEdit= astRewrite.rewriteAST();
				edit.addChild(astEdit);
				
				// Applies the imports and the inserted method together to the compilation unit
				// behind the parsed AST.
				JavaModelUtil.applyEdit((ICompilationUnit)unit.getJavaElement(), edit, true, null);
			}
		}
	}
	
	private static MethodDeclaration newMethodDeclaration(String returnType, String methodName, Map<String, String> parameters) {
		// Each template is built in its own AST obtained from ASTUtil.newAST.
		AST ast= ASTUtil.newAST();
		
		MethodDeclaration decl = ast.newMethodDeclaration();
		// Every template method is public and is a regular method, not a constructor.
		decl.modifiers().add(ast.newModifier(Modifier.ModifierKeyword.PUBLIC_KEYWORD));
		decl.setName(ast.newSimpleName(methodName));
		decl.setConstructor(false);
		
		// "void" keeps the default return type. "List<String>" becomes List with one String type
		// argument. Any other string becomes a simple type, e.g. "CommandResult" gives the return
		// type CommandResult.
		if(!"void".equals(returnType)) { //$NON-NLS-1$
			if("List<String>".equals(returnType)) {
				ParameterizedType parameterizedType = ast.newParameterizedType(
						ast.newSimpleType(ast.newName("List")));
				parameterizedType.typeArguments().add(ast.newSimpleType(ast.newName("String")));
				decl.setReturnType2(parameterizedType);
			}else {
				decl.setReturnType2(ast.newSimpleType(ast.newName(returnType)));
			}
			
		}
		
		// Each map entry becomes one parameter, with the key as its name and the value as its
		// simple type. For example, {arg=CommandArg} gives (CommandArg arg).
		if(parameters != null) {
			for (Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				SingleVariableDeclaration variableDeclaration = ast.newSingleVariableDeclaration();
				variableDeclaration.setType(ast.newSimpleType(ast.newSimpleName(entry.getValue())));
				variableDeclaration.setName(ast.newSimpleName(entry.getKey()));
				decl.parameters().add(variableDeclaration);
			}
		}
		
		
		Block body = ast.newBlock();
		decl.setBody(body);
		
		// Non-void templates get a return null; so the inserted method compiles; void templates
		// keep an empty body.
		if(!"void".equals(returnType)) { //$NON-NLS-1$
			ReturnStatement returnStatement = ast.newReturnStatement();
			returnStatement.setExpression(ast.newNullLiteral());
			List<Statement> statements = body.statements();
			statements.add(returnStatement);
		}
		
		return decl;
	}
	 
}
