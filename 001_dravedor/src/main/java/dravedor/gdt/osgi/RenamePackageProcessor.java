/*
 * Reaches JDT's nested ImportsManager through reflection. The ImportsManager wrapper builds one
 * hidden instance, and getImportChange returns a per-compilation-unit ImportChange whose add and
 * remove calls are forwarded by name. rewriteImports then writes every collected change into a
 * TextChangeManager, so all edits must be gathered before that call. The static invoke helper does
 * the method lookup for both wrappers and unwraps exceptions thrown by the target.
 */
package dravedor.gdt.osgi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.internal.corext.refactoring.util.TextChangeManager;

/**
 * JDT 的 org.eclipse.jdt.internal.corext.refactoring.rename.RenamePackageProcessor.ImportsManager 只在其包内可见
 * （各版本的 JDT 均如此），JDTService 重命名包时经由本类以反射使用它。
 */
final class RenamePackageProcessor {

	/**
	 * Binary name with $ because ImportsManager is a nested class, the form Class.forName
	 * requires.
	 */
	private static final String IMPORTS_MANAGER = "org.eclipse.jdt.internal.corext.refactoring.rename.RenamePackageProcessor$ImportsManager";

	private RenamePackageProcessor() {
	}

	/**
	 * 收集各编译单元的导入变更，最后一并改写
	 */
	static class ImportsManager {

		private final Object manager;

		ImportsManager() {
			try {
				// Loaded through the loader that defines JDT's refactoring classes, so the
				// internal name resolves from this bundle.
				Class<?> type = Class.forName(IMPORTS_MANAGER, true, TextChangeManager.class.getClassLoader());
				Constructor<?> constructor = type.getDeclaredConstructor();
				// setAccessible is needed for a non-public constructor; a missing class or
				// constructor becomes IllegalStateException.
				constructor.setAccessible(true);
				this.manager = constructor.newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("无法创建JDT的ImportsManager", e);
			}
		}

		ImportChange getImportChange(ICompilationUnit cu) {
			// Wraps JDT's own change object for cu so import edits can be forwarded to it.
			return new ImportChange(invoke(manager, "getImportChange", new Class<?>[] { ICompilationUnit.class }, cu));
		}

		void rewriteImports(TextChangeManager changeManager, IProgressMonitor pm) throws CoreException {
			try {
				// A CoreException raised inside JDT is rethrown unchanged so callers see the
				// checked exception; any other cause is wrapped in IllegalStateException.
				Method method = manager.getClass().getDeclaredMethod("rewriteImports", TextChangeManager.class, IProgressMonitor.class);
				method.setAccessible(true);
				method.invoke(manager, changeManager, pm);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof CoreException) {
					throw (CoreException) e.getCause();
				}
				throw new IllegalStateException(e.getCause());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * 一个编译单元的导入变更
		 */
		static class ImportChange {

			private final Object change;

			private ImportChange(Object change) {
				this.change = change;
			}

			void removeStaticImport(String elementName) {
				invoke(change, "removeStaticImport", new Class<?>[] { String.class }, elementName);
			}

			void addStaticImport(String declaringType, String memberName) {
				invoke(change, "addStaticImport", new Class<?>[] { String.class, String.class }, declaringType, memberName);
			}

			void removeImport(String elementName) {
				invoke(change, "removeImport", new Class<?>[] { String.class }, elementName);
			}

			void addImport(String elementName) {
				invoke(change, "addImport", new Class<?>[] { String.class }, elementName);
			}
		}
	}

	/**
	 * Looks the method up with getDeclaredMethod on the target's runtime class only, so inherited
	 * methods are not found. Lookup failures and checked causes become IllegalStateException,
	 * while a RuntimeException thrown by the method is rethrown as is.
	 */
	private static Object invoke(Object target, String name, Class<?>[] parameterTypes, Object... args) {
		try {
			Method method = target.getClass().getDeclaredMethod(name, parameterTypes);
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
