/*
 * Base for the command handlers: handle() refreshes the layer project from disk, then runs the
 * subclass's handleInternal, and turns any exception into a logged false. correctLayerReference
 * walks the layer project's compilation units, skipping those in base packages. It rewrites
 * imports and qualified type names that point into a layer package but not at the highest hosting
 * layer. Each is replaced by the fully qualified name LayerUtil gives for the hosting layer.
 */
package info.dravedor.command.impl;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.gdt.util.ASTUtil;
import dravedor.gdt.util.JavaElementHelp;
import dravedor.gdt.util.LayerUtil;

import info.dravedor.command.Command;
import info.dravedor.command.CommandHandler;

import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jface.text.Document;
import org.eclipse.text.edits.TextEdit;

public abstract class AbstractCommandHandler implements CommandHandler {
	protected static Logger log = Logger.getLogger(AbstractCommandHandler.class);

	/**
	 * Final, so every handler gets the same refresh-then-handle order and the same exception
	 * handling.
	 */
	@Override
	public final boolean handle(Command command) {
		try {
			// Refreshing first lets handleInternal see files changed outside the workspace; if no
			// layer project is found, this throws and the command yields false.
			refreshProject();
			return handleInternal(command);
		} catch (Exception e) {
			log.error(new StringBuilder("Command处理异常：【").append(command).append("】").toString(), e);
			return false;
		}
	}

	protected abstract boolean handleInternal(Command command) throws Exception;

	protected void aggregateLayers() {
		log.debug("aggregateLayers");
		GOTLocator locator = ObjectContainer.getInstance(GOTLocator.class);
	}

	/**
	 * Any error in the pass is logged and swallowed, and units committed before it stay rewritten.
	 */
	protected void correctLayerReference() {

		try {
			IJavaProject javaProject = JavaElementHelp.getLayerProject();
			if (javaProject != null) {
				List<ICompilationUnit> compilationUnits = JavaElementHelp.getCompilationUnits(javaProject);
				ASTVisitor visitor = new ASTVisitor() {
					@Override
					public boolean visit(ImportDeclaration node) {
						ITypeBinding binding = node.getName().resolveTypeBinding();
						if (binding != null && LayerUtil.isLayerPackage(binding.getPackage().getName()) && !LayerUtil.isHostingHighestLayer(binding.getQualifiedName())) {
							String highestLayerName = LayerUtil.getHostingLayerFullyQualifiedName(binding.getQualifiedName());
							Name newName = node.getAST().newName(highestLayerName);
							node.setName(newName);
						}
						// The import name has been replaced if needed, and nothing below it needs
						// visiting.
						return false;
					}

					@Override
					public boolean visit(TypeDeclaration node) {
						// Visits only the body declarations, nested ones included, and returns
						// false, so the type's own name and supertypes are not traversed.
						List<ASTNode> body = node.bodyDeclarations();
						for (ASTNode item : body) {
							item.accept(this);
						}
						return false;
					}

					@Override
					public boolean visit(SimpleType node) {
						ITypeBinding binding = node.getName().resolveTypeBinding();
						// Only a QualifiedName is replaced; a simple name resolves through its
						// import, which visit(ImportDeclaration) handles. The package null check
						// covers bindings without a package.
						if (binding != null && binding.getPackage() != null && node.getName() instanceof QualifiedName && LayerUtil.isLayerPackage(binding.getPackage().getName()) && !LayerUtil.isHostingHighestLayer(binding.getQualifiedName())) {
							CompilationUnit cu = (CompilationUnit) node.getRoot();
							String currCuPackage = cu.getPackage().getName().getFullyQualifiedName();
							// Units in a data type package keep their qualified references and
							// fall through to super.visit.
							if (!LayerUtil.isDataTypePackage(currCuPackage)) {
								String highestLayerName = LayerUtil.getHostingLayerFullyQualifiedName(binding.getQualifiedName());
								Name newName = node.getAST().newName(highestLayerName);
								node.setName(newName);
								return false;
							}
						}
						return super.visit(node);
					}

				};
				for (ICompilationUnit iCompilationUnit : compilationUnits) {
					// Parsing and rewriting read the original unit's buffer, while the new text
					// goes through this separate working copy, which the finally block always
					// discards.
					ICompilationUnit unit = iCompilationUnit.getWorkingCopy(null);
					try {
						CompilationUnit cu = ASTUtil.parser(iCompilationUnit);
						if (cu.getPackage() != null && !LayerUtil.isBasePackage(cu.getPackage().getName().getFullyQualifiedName())) {
							Document document = new Document(iCompilationUnit.getBuffer().getContents());
							// Modifications must be recorded before the visitor edits nodes, or
							// rewrite cannot compute the text edits.
							cu.recordModifications();
							cu.accept(visitor);
							TextEdit te = cu.rewrite(document, iCompilationUnit.getJavaProject().getOptions(true));
							te.apply(document);
							// Only units whose rewrite produced edits are written back, so
							// unchanged files stay untouched.
							if (te.hasChildren()) {
								unit.getBuffer().setContents(document.get());
								// Reconcile, then commit with force true, which writes the text to
								// the file even if it is out of sync with disk.
								unit.reconcile(ICompilationUnit.NO_AST, false, null, null);
								unit.commitWorkingCopy(true, null);
							}
						}
					} finally {
						unit.discardWorkingCopy();
					}
				}
			}
		} catch (Exception e) {
			log.error("修正层引用代码异常", e);
		}
	}

	protected void refreshProject() throws CoreException {
		IJavaProject iJavaProject = JavaElementHelp.getLayerProject();
		IProject project = iJavaProject.getProject();
		// DEPTH_INFINITE refreshes every resource under the project.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}
}
