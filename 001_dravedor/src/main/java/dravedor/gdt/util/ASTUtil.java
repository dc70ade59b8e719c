/*
 * Helpers for the JDT DOM fixed at JLS14, so trees parsed with parser and nodes built from newAST
 * share one language level.
 */
package dravedor.gdt.util;

import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * Java 语法树工具（与 ASTHelper 同为 JLS14）
 */
@SuppressWarnings("deprecation")
public abstract class ASTUtil {

	/**
	 * 解析编译单元，带绑定信息
	 */
	public static CompilationUnit parser(ICompilationUnit compilationUnit) {
		ASTParser parser = ASTParser.newParser(AST.JLS14);
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(compilationUnit);
		// Bindings are resolved through the Java project of the given compilation unit;
		// createAST(null) runs without a progress monitor.
		parser.setResolveBindings(true);
		return (CompilationUnit) parser.createAST(null);
	}

	/**
	 * 新的语法树，用于生成节点
	 */
	public static AST newAST() {
		return AST.newAST(AST.JLS14, false);
	}

	/**
	 * 方法各参数类型的全限定名
	 */
	public static String[] getParameterTypeNames(IMethodBinding binding) {
		ITypeBinding[] parameterTypes = binding.getParameterTypes();
		String[] names = new String[parameterTypes.length];
		for (int i = 0; i < parameterTypes.length; i++) {
			// Qualified names keep type arguments and array brackets, e.g.
			// java.util.List<java.lang.String>; a method with no parameters gives an empty array.
			names[i] = parameterTypes[i].getQualifiedName();
		}
		return names;
	}
}
