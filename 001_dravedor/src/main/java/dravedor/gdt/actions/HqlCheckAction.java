/*
 * Runs HQL syntax checks over Java sources chosen in the workbench and reports each problem as a
 * resource marker. run turns the current tree selection into a list of compilation units, taken
 * either from every source root of the project named LayerProject or from one selected source
 * root, with packages filtered by getCompilationUnits. The list version of
 * compilationUnitSyntaxCheck then walks the units in a cancellable progress dialog. It hands each
 * unit to the single-unit version, which clears that unit's old HQL markers before creating new
 * ones.
 */
package dravedor.gdt.actions;

import dravedor.gdt.code.HQLProblem;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class HqlCheckAction extends WorkbenchWindowActionDelegateAdapter {

	private static Logger log = Logger.getLogger(HqlCheckAction.class);
	
	@Override
	public void run(IAction action) {
		List<ICompilationUnit> compilationUnits = new ArrayList<ICompilationUnit>();
		// Any selection that is not a tree selection leaves the list empty, so the action then
		// does nothing.
		ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService()
				.getSelection();
		if (selection instanceof ITreeSelection) {
			Object element = ((ITreeSelection) selection).getFirstElement();
			// Both a Java project and a plain project are accepted; a plain project is wrapped by
			// JavaCore.create so the same root enumeration works for either.
			if (element instanceof IJavaProject || element instanceof IProject) {
				IJavaProject javaProject = null ;
				if(element instanceof IJavaProject){
					javaProject = (IJavaProject)element ;
				}else if(element instanceof IProject){
					javaProject = JavaCore.create((IProject)element) ;
				}
				// Only a project named exactly LayerProject is checked; any other project shows a
				// notice and returns before any checking.
				if("LayerProject".equals(javaProject.getProject().getName())){
					try {
						IPackageFragmentRoot[] packageFragmentRoots = javaProject.getAllPackageFragmentRoots();
						if (packageFragmentRoots != null && packageFragmentRoots.length > 0) {
							// Units from all roots go into one list, so they are checked in a
							// single progress dialog.
							for (IPackageFragmentRoot packageFragmentRoot : packageFragmentRoots) {
								compilationUnits.addAll(getCompilationUnits(packageFragmentRoot));
							}
						}
					} catch (JavaModelException e) {
						log.warn("HQL语法检查错误，无法获取选中项目编译单元：" + javaProject.getPath(), e);
					}
				}else{
					MessageDialog.openInformation(Display.getDefault().getActiveShell(), "提示", "仅支持对LayerProject项目执行HQL检查");
					return ;
				}
			}else if (element instanceof IPackageFragmentRoot) {
				IPackageFragmentRoot packageFragmentRoot = (IPackageFragmentRoot) element;
				try {
					compilationUnits.addAll(getCompilationUnits(packageFragmentRoot));
				} catch (JavaModelException e) {
					log.warn("HQL语法检查错误，无法获取选中包编译单元：" + packageFragmentRoot.getPath(), e);
				}
			}else{
				MessageDialog.openInformation(Display.getDefault().getActiveShell(), "提示", "仅支持对LayerProject项目源文件根目录执行HQL检查");
				return ;
			}
			
		}
		// Skipping an empty list avoids opening a progress dialog and the completion message when
		// there is nothing to check.
		if (!compilationUnits.isEmpty()) {
			compilationUnitSyntaxCheck(compilationUnits);
		}
	}

	/**
	 * Returns the compilation units of every package directly under the root, except packages
	 * whose names match one of the excluded layer patterns. A null root or one with no children
	 * gives an empty list, and model errors propagate to the caller.
	 */
	public static List<ICompilationUnit> getCompilationUnits(IPackageFragmentRoot rootPackage)
			throws JavaModelException {
		List<ICompilationUnit> compilationUnits = new ArrayList<ICompilationUnit>();
		if (rootPackage != null && rootPackage.hasChildren()) {
			IJavaElement[] elements = rootPackage.getChildren();
			for (int i = 0; i < elements.length; i++) {
				if (elements[i] instanceof IPackageFragment) {
					IPackageFragment packageFragment = (IPackageFragment) elements[i];
					String packageName = packageFragment.getElementName();
					String prefixRegex = "^[a-zA-Z0-9]+(\\.[a-zA-Z0-9]*)\\.layers\\.[a-z]{3}";
					// Matching names are excluded. Example: "abc.def.layers.xyz.classes.base" fits
					// "abc" + ".def" + ".layers.xyz" and then ".classes.base", so it is skipped,
					// while "abc.def.layers.xyz.classes" fits no pattern and its units are kept.
					if (!(packageName.matches(prefixRegex + "\\.classes\\.base$") || packageName.matches(prefixRegex + "\\.datatypes$")
							|| packageName.matches(prefixRegex + "+\\.tables\\.base$")
							|| packageName.matches(prefixRegex + "\\.forms\\.[a-zA-Z0-9]+\\.base$") 
							|| packageName.matches(prefixRegex + "\\.forms\\.[a-zA-Z0-9]+\\.datasource\\.base$")
							|| packageName.matches(prefixRegex + "\\.menuitems$"))) {
						compilationUnits.addAll(Arrays.asList(packageFragment.getCompilationUnits()));
					}
				}
			}
			return compilationUnits;
		}
		return compilationUnits;
	}

	/**
	 * 选中HQL语法检查
	 * 
	 * @param unit
	 */
	public static void compilationUnitSyntaxCheck(ICompilationUnit unit) {
		if (unit == null)
			return;
		// Old markers are removed first so that re-checking a unit replaces its results instead of
		// adding duplicates; this happens even when no HQL nodes are found, which leaves the file
		// without HQL markers.
		Dravedor.deleteMarker(unit.getResource(), Dravedor.HQL_MARKER_ID);
		List<ASTNode> nodes = ASTHelper.findCheckHqlNode(unit);
		if (nodes.isEmpty())
			return;

		for (ASTNode _node : nodes) {
			// Each candidate is resolved to its HQL node; a null node, or HQL text that is blank
			// after trimming, is skipped.
			ASTNode node = ASTHelper.findHqlNode(_node);
			if (node != null && !"".equals(ASTHelper.getHql(node).trim())) {
				try {
					HQLStatement hql = new HQLStatement(unit, node);
					List<HQLProblem> syntaxChecks = hql.syntaxCheck();
					// Each reported problem becomes one marker spanning that problem's own start
					// and end offsets.
					for (HQLProblem syntaxCheck : syntaxChecks) {
						Dravedor.createMarker(unit.getResource(), Dravedor.HQL_MARKER_ID, syntaxCheck.getSourceStart(),
								syntaxCheck.getSourceEnd(), syntaxCheck.getMessage());
					}
				} catch (Exception e) {
					log.debug(String.format("%s文件HQL语法检查错误", unit.getResource().getFullPath().toOSString()), e);
					// Any failure while building or checking the statement yields one generic
					// marker over the whole node, e.g. start 120 and length 40 mark offsets 120 to
					// 160, so the error still shows in the editor.
					Dravedor.createMarker(unit.getResource(), Dravedor.HQL_MARKER_ID, node.getStartPosition(),
							node.getStartPosition() + node.getLength(), "文件HQL语法检查错误");
				}
			}
		}
	}

	/**
	 * Checks the units one after another inside a modal progress dialog, with one work tick per
	 * unit; exceptions thrown out of the dialog run are only logged at debug level.
	 */
	public static void compilationUnitSyntaxCheck(final List<ICompilationUnit> compilationUnits) {
		try {
			IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress() {

				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Hql语句检查", compilationUnits.size());
					for (int i = 0; i < compilationUnits.size(); i++) {
						// Cancel is tested before each unit, so a unit already in progress
						// finishes; returning here skips done() and the completion message.
						if (monitor.isCanceled()) {
							monitor.setTaskName("正在取消Hql语句检查");
							return;
						}
						monitor.setTaskName("正在检查" + compilationUnits.get(i).getElementName());
						HqlCheckAction.compilationUnitSyntaxCheck(compilationUnits.get(i));
						monitor.worked(1);
					}
					monitor.done();
					// Because of the fork flag below, this work runs off the UI thread, so the
					// message box has to be opened through syncExec on the display thread.
					Display.getDefault().syncExec(() -> {
						MessageDialog.openInformation(Display.getDefault().getActiveShell(), "提示", "HQL检查完成");
					});

				}
			};
			ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(null);
			// The first true forks the work onto a separate thread and the second enables the
			// Cancel button; the call blocks until the work ends.
			progressMonitorDialog.run(true, true, runnableWithProgress);
		} catch (Exception e) {
			log.debug("HQL语法检查错误", e);
		}
	}
}
