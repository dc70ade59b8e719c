/*
 * Records, for one Java file, the set of table names its HQL statements reference, and reruns HQL
 * syntax checks that turn problems into markers on that file. The file is kept as a workspace path
 * and resolved again on each use. Both constructors fill the set through initReferences, which
 * finds HQL nodes with ASTHelper and gathers table names from HQLStatement. checkTableReference
 * rechecks only when a given table is in the set, while checkAll always rechecks and also runs
 * CodeVerify on the parsed unit.
 */
package dravedor.gdt.code;

import dravedor.gdt.hql.HQLStatement;
import dravedor.gdt.util.ASTHelper;
import dravedor.gdt.util.Dravedor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;

public class CodeHQLReference {
    private static Logger log = Logger.getLogger(CodeHQLReference.class);
    
    /**
     * Full workspace path, turned back into an IFile through the workspace root by getIFile.
     */
    private IPath codeFilePath;
    /**
     * Replaced by a new set on every initReferences call.
     */
    private Set<String> references;
    
    public IFile getIFile() {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        return root.getFile(codeFilePath);
    }
    public String getCodeFilePath() {
        return codeFilePath.toString();
    }
    
    public CodeHQLReference(IFile javaFile) {
        codeFilePath = javaFile.getFullPath();
        initReferences(JavaCore.createCompilationUnitFrom(javaFile));
    }
    
    public CodeHQLReference(IFile javaFile, ICompilationUnit unit) {
        codeFilePath = javaFile.getFullPath();
        initReferences(unit);
    }
    
    public void initReferences(ICompilationUnit unit) {
        try {
            // The set is replaced before parsing, so if finding nodes throws, the set is left
            // empty rather than holding old names.
            references = new HashSet<>();
            List<ASTNode> nodes = ASTHelper.findHQLNode(unit);
            for (ASTNode candidate : nodes) {
                // findHQLNode yields candidates; findHqlNode narrows each to the node carrying the
                // HQL and gives null when there is none.
                ASTNode node = ASTHelper.findHqlNode(candidate);
                if (node == null) {
                    continue;
                }
                String hql = ASTHelper.getHql(node);
                if ("".equals(hql.trim())) {
                    continue;
                }
                try {
                    // A statement that fails is logged and skipped, and names already collected
                    // from other statements stay.
                    references.addAll(new HQLStatement(unit, node).getTableNames());
                } catch (Exception e) {
                    log.error("获取关联Table时出现异常", e);
                }
            }
        } catch(Exception e) {
            log.error("初始化关联Node异常", e);
        }
    }
    
    /**
     * Rebuilds the table set from the file's current contents.
     */
    public void updateTableRelation() {
        IFile javaFile = this.getIFile();
        ICompilationUnit compilationUnit = JavaCore.createCompilationUnitFrom(javaFile);
        this.initReferences(compilationUnit);
    }

    public void checkTableReference(String tableName) {
        // Exact match against the name the manager derives, e.g. sys_user.
        if (references.contains(tableName)) {
            ICompilationUnit unit = JavaCore.createCompilationUnitFrom(getIFile());
            // Old HQL markers are cleared before doCheck adds new ones, so the markers reflect
            // this run only.
            Dravedor.deleteMarker(unit.getResource(), Dravedor.HQL_MARKER_ID);
            List<ASTNode> referenceNodes = ASTHelper.findHQLNode(unit);
            doCheck(referenceNodes, unit);
        }
        
    }
    
    public void checkAll() {
        ICompilationUnit unit = JavaCore.createCompilationUnitFrom(getIFile());
        List<ASTNode> referenceNodes = ASTHelper.findHQLNode(unit);
        Dravedor.deleteMarker(unit.getResource(), Dravedor.HQL_MARKER_ID);
        doCheck(referenceNodes, unit);
        CompilationUnit domCompilationUnit = ASTHelper.parseDomCompilationUnit(unit);
        CodeVerify.verify(domCompilationUnit);
    }
    
    /**
     * Each statement's problems become markers at their own source ranges; if building or checking
     * a statement throws, one generic marker covers the whole candidate node instead.
     */
    private void doCheck(Collection<ASTNode> referenceNodes, ICompilationUnit unit) {
        for (ASTNode astNode : referenceNodes) {
            ASTNode node = ASTHelper.findHqlNode(astNode);
            try {
                HQLStatement hqlStatement = new HQLStatement(unit, node);
                List<HQLProblem> syntaxChecks = hqlStatement.syntaxCheck();
                for (HQLProblem syntaxCheck : syntaxChecks) {
                    Dravedor.createMarker(unit.getResource(), Dravedor.HQL_MARKER_ID, syntaxCheck.getSourceStart(), 
                            syntaxCheck.getSourceEnd(), syntaxCheck.getMessage());
                }
            } catch (Exception e) {
                Logger.getLogger(CodeHQLReference.class).debug(
                        String.format("%s文件HQL语法检查错误", unit.getResource().getFullPath().toOSString()), e);
                Dravedor.createMarker(unit.getResource(), Dravedor.HQL_MARKER_ID, astNode.getStartPosition(), 
                        astNode.getStartPosition() + astNode.getLength(), "文件HQL语法检查错误");
            }
        }
    }
}
