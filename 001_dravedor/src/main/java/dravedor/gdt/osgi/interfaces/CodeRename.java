/*
 * Declares operations for renaming classes, methods, variables and packages, and for looking up
 * the compilation unit of a class by name.
 */
package dravedor.gdt.osgi.interfaces;

import org.eclipse.jdt.core.ICompilationUnit;

public interface CodeRename {
	
	ICompilationUnit getClassUnit(String className);
	void renameMethod(String className, String methodName, String methodSign, String[] params, String newName);
	void renameVariable(String className, String methodName, String variable,String newName);
	void renameClass(String projectName, String oldClassName,String newClassName);
	void renamePackage(String packageName,String newPackageName);

}
