/*
 * Eclipse project builder whose build step resolves the project's Java model, collects every
 * compilation unit from its source folders and logs how long that took. scanSources is the shared
 * collector; validateHqlSyntax and validateCodeSpec are validation passes over such lists, the
 * first replacing HQL problem markers on each unit and the second handing each parsed unit to
 * CodeVerify. build sets currentProject and javaProject, and scanSources reads javaProject, so
 * scanSources relies on build having run first.
 */
package dravedor.gdt.builder;

import dravedor.gdt.code.CodeVerify;
import dravedor.gdt.code.HQLProblem;
import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class DravedorBuilder extends IncrementalProjectBuilder {
    private IProject currentProject;
    private IJavaProject javaProject;
    /**
     * Returning the current project asks the platform to keep a resource delta for it for the next
     * run; the empty array for a missing or closed project asks for none.
     */
    protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
        currentProject = this.getProject();
        if (currentProject == null || !currentProject.isAccessible()) {
            return new IProject[0];
        }
        getDelta(currentProject);
        long start = System.currentTimeMillis();

        javaProject = JavaCore.create(currentProject);

        scanSources();

        // Elapsed time is printed in whole seconds by integer division, so a 999 ms scan prints 0.
        System.out.println("DravedorBuilder " + ((System.currentTimeMillis() - start) / 1000));

        return new IProject[] { currentProject };
    }

    @SuppressWarnings("unused")
    private void validateHqlSyntax() {
        List<ICompilationUnit> sources = scanSources();

        // Template for package names under the layer prefix plus a three-character segment; each
        // check below fills %s with a sub-package. String.matches needs the whole name to match,
        // so prefix.abc.enums is skipped while prefix.abc.enums.sub is still checked.
        String pkg = "^gongqi\\.erp\\.layers\\.[a-zA-z]{3}\\.%s";
        long searchTime = 0;
        for (ICompilationUnit cu : sources) {
            IPackageFragment currentPackage = (IPackageFragment) cu.getPrimaryElement().getParent();
            String packageName = currentPackage.getElementName();

            if (packageName.matches(String.format(pkg, "classes\\.base"))) continue;
            if (packageName.matches(String.format(pkg, "datatypes"))) continue;
            if (packageName.matches(String.format(pkg, "enums"))) continue;
            if (packageName.matches(String.format(pkg, "forms\\.[a-zA-Z0-9_]+\\.base"))) continue;
            if (packageName.matches(String.format(pkg, "forms\\.[a-zA-Z0-9_]+\\.datasource\\.base"))) continue;
            if (packageName.matches(String.format(pkg, "menuitems"))) continue;
            if (packageName.matches(String.format(pkg, "tables\\.base"))) continue;

            // Old HQL markers are cleared before searching, so a unit whose statements now pass,
            // or that has none, ends with no HQL markers; skipped packages keep whatever markers
            // they had.
            Dravedor.deleteMarker(cu.getResource(), Dravedor.HQL_MARKER_ID);

            long s = System.currentTimeMillis();
            List<ASTNode> nodes = ASTHelper.findCheckHqlNode(cu);
            // searchTime sums only the node lookup, not parsing or checking, and is printed in
            // milliseconds.
            searchTime += System.currentTimeMillis() - s;

            for (ASTNode node : nodes) {
                ASTNode hqlNode = ASTHelper.findHqlNode(node);
                // Nodes with no HQL node or with only whitespace HQL text are not checked.
                if (hqlNode == null || "".equals(ASTHelper.getHql(hqlNode).trim())) continue;

                try {
                    HQLStatement hql = new HQLStatement(cu, hqlNode);
                    List<HQLProblem> problems = hql.syntaxCheck();
                    for (HQLProblem p : problems) {
                        Dravedor.createMarker(cu.getResource(), Dravedor.HQL_MARKER_ID, p.getSourceStart(), p.getSourceEnd(), p.getMessage());
                    }
                } catch (Exception e) {
                    // Any failure while building or checking the statement becomes one marker
                    // spanning the whole HQL node, from its start to start plus length, carrying
                    // the exception message.
                    Dravedor.createMarker(cu.getResource(), Dravedor.HQL_MARKER_ID, hqlNode.getStartPosition(), hqlNode.getStartPosition() + hqlNode.getLength(),
                            e.getMessage());
                }
            }
        }
        System.out.println("searchTime " + searchTime);
    }

    @SuppressWarnings("unused")
    private void validateCodeSpec(List<ICompilationUnit> sources) {
        for (ICompilationUnit cu : sources) {

            CompilationUnit cu_dom = ASTHelper.parseDomCompilationUnit(cu);
            // CodeVerify receives each unit's parsed DOM tree rather than the Java model handle.
            CodeVerify.verify(cu_dom);
        }
    }

    /**
     * 遍历项目中所有源文件
     */
    private List<ICompilationUnit> scanSources() {
        List<ICompilationUnit> sources = new ArrayList<ICompilationUnit>();
        try {
            IPackageFragmentRoot[] roots = javaProject.getPackageFragmentRoots();
            for (int i = 0; i < roots.length; i++) {
                IPackageFragmentRoot root = roots[i];
                // Only source folders are read; binary roots such as jars are skipped.
                if (root.getKind() != IPackageFragmentRoot.K_SOURCE) continue;

                try {
                    IJavaElement[] childs = root.getChildren();
                    for (int j = 0; j < childs.length; j++) {
                        // Children of a source root are package fragments, so the cast holds;
                        // units are appended in root order, then package order.
                        IPackageFragment pkgfragment = (IPackageFragment) childs[j];
                        ICompilationUnit[] cus = pkgfragment.getCompilationUnits();
                        sources.addAll(Arrays.asList(cus));
                    }
                } catch (JavaModelException e) {}
            }
        } catch (JavaModelException e1) {}

        return sources;
    }
}
