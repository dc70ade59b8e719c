/*
 * Renames methods, fields, classes and packages in the "LayerProject" workspace project by running
 * JDT refactoring searches and applying one text change per file, and rewrites imports and
 * qualified type names when an entity moves between layers. It also lists the methods a generated
 * class already has across its layer chain, lists catalogued hook methods it still lacks,
 * generates or deletes methods through AST rewrites, and opens the result in a Java editor. One
 * shared instance keeps a listener list, and a static catalog describes hook methods per entity
 * kind. Method edits are computed on the calling thread but applied later via Display.asyncExec,
 * queued ahead of the editor-opening task.
 */
package dravedor.gdt.osgi;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandArgOption;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.osgi.interfaces.CodeRename;
import dravedor.gdt.osgi.interfaces.EntityRightKeyMethod;
import dravedor.gdt.osgi.interfaces.ExtensionMethod;
import dravedor.gdt.osgi.interfaces.INotificationListener;
import dravedor.gdt.osgi.interfaces.ResetEnvironment;
import dravedor.gdt.util.ASTUtil;
import dravedor.gdt.util.JavaElementHelp;
import dravedor.gdt.util.LayerUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IImportDeclaration;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModelMarker;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.ILocalVariable;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IOrdinaryClassFile;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.BooleanLiteral;
import org.eclipse.jdt.core.dom.ChildListPropertyDescriptor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Modifier.ModifierKeyword;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.TagElement;
import org.eclipse.jdt.core.dom.TextElement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.core.dom.rewrite.ASTRewrite;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.core.dom.rewrite.ListRewrite;
import org.eclipse.jdt.core.formatter.DefaultCodeFormatterConstants;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.MethodDeclarationMatch;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.internal.core.BinaryType;
import org.eclipse.jdt.internal.core.JavaProject;
import org.eclipse.jdt.internal.core.SourceType;
import org.eclipse.jdt.internal.core.manipulation.util.BasicElementLabels;
import org.eclipse.jdt.internal.corext.codemanipulation.CodeGenerationSettings;
import org.eclipse.jdt.internal.corext.codemanipulation.StubUtility2;
import org.eclipse.jdt.internal.corext.codemanipulation.StubUtility2Core;
import org.eclipse.jdt.internal.corext.dom.ASTNodes;
import org.eclipse.jdt.internal.corext.refactoring.Checks;
import org.eclipse.jdt.internal.corext.refactoring.CollectingSearchRequestor;
import org.eclipse.jdt.internal.corext.refactoring.CuCollectingSearchRequestor;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringCoreMessages;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringScopeFactory;
import org.eclipse.jdt.internal.corext.refactoring.RefactoringSearchEngine;
import org.eclipse.jdt.internal.corext.refactoring.SearchResultGroup;
import org.eclipse.jdt.internal.corext.refactoring.base.ReferencesInBinaryContext;
import org.eclipse.jdt.internal.corext.refactoring.changes.RenameCompilationUnitChange;
import org.eclipse.jdt.internal.corext.refactoring.changes.RenamePackageChange;
import org.eclipse.jdt.internal.corext.refactoring.changes.TextChangeCompatibility;
import org.eclipse.jdt.internal.corext.refactoring.rename.MethodOccurenceCollector;
import org.eclipse.jdt.internal.corext.refactoring.rename.TypeOccurrenceCollector;
import org.eclipse.jdt.internal.corext.refactoring.util.CommentAnalyzer;
import org.eclipse.jdt.internal.corext.refactoring.util.JavaElementUtil;
import org.eclipse.jdt.internal.corext.refactoring.util.RefactoringASTParser;
import org.eclipse.jdt.internal.corext.refactoring.util.TextChangeManager;
import org.eclipse.jdt.internal.corext.util.JavaModelUtil;
import org.eclipse.jdt.internal.corext.util.Messages;
import org.eclipse.jdt.internal.corext.util.SearchUtils;
import org.eclipse.jdt.internal.ui.preferences.JavaPreferencesSettings;
import org.eclipse.jdt.ui.CodeStyleConfiguration;
import org.eclipse.jdt.ui.JavaElementLabels;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.Document;
import org.eclipse.ltk.core.refactoring.GroupCategory;
import org.eclipse.ltk.core.refactoring.GroupCategorySet;
import org.eclipse.ltk.core.refactoring.PerformChangeOperation;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextChange;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Implements the four service interfaces in one class; callers normally reach it through
 * getInstance rather than constructing it.
 */
public class JDTService implements CodeRename,EntityRightKeyMethod, ExtensionMethod,ResetEnvironment {

    /**
     * Holds the instance handed out by getInstance; it is created on the first call and reused
     * afterwards, so listeners registered on it are shared by every caller of getInstance.
     */
    private static JDTService service;

    /**
     * Returns the same object on every call after the first.
     */
    public static JDTService getInstance() {
        if(service==null){
            service = new JDTService();
        }
        return service;
    }
    /**
     * Shared log4j logger; failures caught in the rename, entity and method operations are
     * reported here with their stack trace.
     */
    private static Logger log = Logger.getLogger(JDTService.class);
    /**
     * Listeners are kept in registration order and notified in that order; the list accepts the
     * same listener twice, and such a listener is then called twice per message.
     */
    private List<INotificationListener> listeners = new ArrayList<INotificationListener>();
    public static final String LayerChange = "LayerChange";

    /**
     * Appends the listener without checking for duplicates; nothing in this class removes it
     * again, so it stays registered for the life of the instance.
     */
    public void registerListener(INotificationListener listener){
        listeners.add(listener);
    }

    /**
     * Delivers the message synchronously on the caller's thread; an exception from one listener
     * propagates out, and the listeners after it are not called.
     */
    public void notifyListeners(String message){
        for (INotificationListener listener : listeners) {
            listener.onNotification(message);
        }
    }

    /**
     * Maps a file path to its compilation unit by cutting out the absolute base path followed by
     * \Project\Server\, which leaves a workspace-relative path. For example, with base C:\w,
     * "C:\w\Project\Server\LayerProject\src\a\B.java" becomes "LayerProject\src\a\B.java". Returns
     * null when the element JavaCore creates for the file is not a compilation unit.
     */
    @Override
    public ICompilationUnit getClassUnit(String path) {
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        File basePath = ProjectConstants.getBasePath();
        // String.replace removes every occurrence of the prefix, not only a leading one; a path
        // without the prefix is passed on unchanged and resolved as if it were already
        // workspace-relative.
        path = path.replace(basePath.getAbsolutePath() + "\\Project\\Server\\", ""); // 改成相对路径
        IFile file = root.getFile(new Path(path));
        IJavaElement element = JavaCore.create(file);
        if(element instanceof ICompilationUnit){
            return (ICompilationUnit) element;
        }
        return null;
    }

    /**
     * Renames one method and every reference to it that a JDT search finds. parameterTypes must be
     * JDT type signatures, as IType.getMethod expects, for example "QString;" for a source-level
     * String or "I" for int. Each file's edits are applied as a separate change, so a failure
     * part-way leaves the earlier files already renamed. Any exception is only logged.
     */
    @Override
    public void renameMethod(String packageName, String className, String methodName, String[] parameterTypes, String newName) {
        try {
            // findSpecificMethod throws when the class is missing, and that lands in the catch
            // below; a missing method still yields a handle, which is why exists() is checked.
            IMethod method = findSpecificMethod(packageName, className, methodName, parameterTypes);
            if (method != null && method.exists()) {
                // The single method goes through a set and then an array because createOrPattern
                // takes an array of elements.
                HashSet<IMethod> methods = new HashSet<IMethod>();
                methods.add(method);
                IMethod[] ms = methods.toArray(new IMethod[methods.size()]);

                // ALL_OCCURRENCES makes the pattern match the declaration as well as every call
                // site, so this one search feeds both loops below.
                SearchPattern pattern = RefactoringSearchEngine.createOrPattern(ms, IJavaSearchConstants.ALL_OCCURRENCES);
                // 在方法所在范围内搜索其所有声明和引用
                SearchResultGroup[] search = RefactoringSearchEngine.search(pattern, RefactoringScopeFactory.create(method, true, false), new MethodOccurenceCollector(method.getElementName(), new ReferencesInBinaryContext("")), null, new RefactoringStatus());

                // Keeps one TextChange per compilation unit; every manager.get(cu) below returns
                // the same change for the same file, so all matches in a file end up in one edit
                // tree.
                TextChangeManager manager = new TextChangeManager(true);

                for (SearchResultGroup occurrence : search) {
                    ICompilationUnit cu = occurrence.getCompilationUnit();
                    // Matches outside source, such as references inside class files, carry no
                    // compilation unit and cannot be edited, so they are skipped.
                    if (cu == null) {
                        continue;
                    }

                    // Declarations are recognised by their MethodDeclarationMatch type. The split
                    // only fixes the order in which edits enter the change, because both kinds are
                    // rewritten the same way.
                    List<SearchMatch> declarationsInThisCu = new ArrayList<SearchMatch>();
                    List<SearchMatch> referencesInThisCu = new ArrayList<SearchMatch>();
                    for (SearchMatch result : occurrence.getSearchResults()) {
                        if (result instanceof MethodDeclarationMatch) {
                            declarationsInThisCu.add(result);
                        } else {
                            referencesInThisCu.add(result);
                        }
                    }

                    // 声明处
                    for (SearchMatch element : declarationsInThisCu) {
                        TextChange textChange = manager.get(cu);
                        // createReplaceEdit also covers implicit matches, where text has to be
                        // inserted rather than replaced.
                        ReplaceEdit replaceEdit = createReplaceEdit(element, cu, newName);
                        addTextEdit(textChange, RefactoringCoreMessages.RenameMethodRefactoring_update_occurrence, replaceEdit);
                    }

                    // 引用处
                    for (SearchMatch element : referencesInThisCu) {
                        TextChange textChange = manager.get(cu);
                        ReplaceEdit replaceEdit = createReplaceEdit(element, cu, newName);
                        addTextEdit(textChange, RefactoringCoreMessages.RenameMethodRefactoring_update_occurrence, replaceEdit);
                    }
                }

                // Each change first records the file's current state with
                // initializeValidationData, then PerformChangeOperation runs it without a progress
                // monitor and checks that state before applying.
                for (TextChange textChange : manager.getAllChanges()) {
                    // 初始化检查
                    textChange.initializeValidationData(null);
                    // 执行重构操作
                    PerformChangeOperation fPerformChangeOperation = new PerformChangeOperation(textChange);
                    fPerformChangeOperation.run(null);
                }
            }
        } catch (Exception e) {
            // The log line carries the package, class, old name and new name so that a failed
            // rename can be traced.
            log.error(String.format("%s.%s方法【%s->%s】重构失败", packageName,className, methodName,newName), e);
        }
    }

    /**
     * Renames a field of the given class and every match of it. Unlike renameMethod, every match
     * is replaced verbatim over its offset and length, with no handling for implicit matches. A
     * missing class throws from findSpecificVariable and is logged; a missing field fails exists()
     * and ends without edits.
     */
    @Override
    public void renameVariable(String packageName, String className, String variableName, String newName) {

        try {
            IField variable = findSpecificVariable(packageName, className, variableName);
            if (variable != null && variable.exists()) {
                ReferencesInBinaryContext binaryRefs = new ReferencesInBinaryContext("");

                // ALL_OCCURRENCES returns the declaration and every read and write, so the field's
                // own declaration is renamed in the same pass.
                SearchPattern pattern = SearchPattern.createPattern(variable, IJavaSearchConstants.ALL_OCCURRENCES);
                IJavaSearchScope searchScope = RefactoringScopeFactory.create(variable, true, false);

                // CuCollectingSearchRequestor groups the matches by compilation unit; references
                // found in binaries go into binaryRefs instead.
                SearchResultGroup[] result = RefactoringSearchEngine.search(pattern, searchScope, new CuCollectingSearchRequestor(binaryRefs), null, new RefactoringStatus());

                TextChangeManager manager = new TextChangeManager(true);
                for (SearchResultGroup reference : result) {
                    ICompilationUnit cu = reference.getCompilationUnit();
                    if (cu == null) {
                        continue;
                    }
                    for (SearchMatch match : reference.getSearchResults()) {
                        // Example: a match at offset 310 with length 5 over "count" becomes an
                        // edit that puts the new name in place of those five characters.
                        addTextEdit(manager.get(cu), RefactoringCoreMessages.RenameFieldRefactoring_Update_field_reference, new ReplaceEdit(match.getOffset(), match.getLength(), newName));
                    }
                }
                // Same per-file apply step as in renameMethod: validation data is recorded first,
                // then the change runs without a monitor.
                for (TextChange textChange : manager.getAllChanges()) {
                    // 初始化检查
                    textChange.initializeValidationData(null);
                    // 执行重构操作
                    PerformChangeOperation fPerformChangeOperation = new PerformChangeOperation(textChange);
                    fPerformChangeOperation.run(null);
                }
            }

        } catch (Exception e) {
            log.error(String.format("%s.%s变量【%s->%s】重构失败", packageName,className, variableName, newName), e);
        }

    }

    /**
     * Renames a type in two phases. First, every textual occurrence found by the search, the
     * declaration included, is replaced. Then, if the source type is top-level and its file
     * carries the same name, the file itself is renamed. The text edits run first because they are
     * keyed by the old compilation unit, whose handle no longer points at the file once it is
     * renamed.
     */
    @Override
    public void renameClass(String packageName, String className, String newName) {
        try {
            IType fType = findSpecificClass(packageName, className);
            if (fType != null) {
                TextChangeManager manager = new TextChangeManager(true);

                // The generics-agnostic match rule lets parameterized uses such as Foo<String>
                // match the type Foo.
                SearchPattern pattern = SearchPattern.createPattern(fType, IJavaSearchConstants.ALL_OCCURRENCES, SearchUtils.GENERICS_AGNOSTIC_MATCH_RULE);
                // The description only labels binary references collected during the search; it is
                // built from the type's simple name.
                String binaryRefsDescription = Messages.format(RefactoringCoreMessages.ReferencesInBinaryContext_ref_in_binaries_description, BasicElementLabels.getJavaElementName(fType.getElementName()));
                ReferencesInBinaryContext binaryRefs = new ReferencesInBinaryContext(binaryRefsDescription);
                // TypeOccurrenceCollector gathers the declaration and reference matches for the
                // type, and the results come back grouped by compilation unit.
                SearchResultGroup[] fReferences = RefactoringSearchEngine.search(pattern, RefactoringScopeFactory.create(fType, true, false), new TypeOccurrenceCollector(fType, binaryRefs), null,
                        new RefactoringStatus());

                for (SearchResultGroup reference : fReferences) {
                    ICompilationUnit cu = reference.getCompilationUnit();
                    if (cu == null) {
                        continue;
                    }
                    for (SearchMatch match : reference.getSearchResults()) {
                        // Each match is replaced over its own range; for example, "Foo" at offset
                        // 120 with length 3 becomes the new name at that position.
                        ReplaceEdit replaceEdit = new ReplaceEdit(match.getOffset(), match.getLength(), newName);
                        // The type-rename category tags these edits, and the edit name is left
                        // empty.
                        TextChangeCompatibility.addTextEdit(manager.get(cu), "", replaceEdit, CATEGORY_TYPE_RENAME);
                    }
                }
                for (TextChange textChange : manager.getAllChanges()) {
                    // 初始化检查
                    textChange.initializeValidationData(null);
                    // 执行重构操作
                    PerformChangeOperation fPerformChangeOperation = new PerformChangeOperation(textChange);
                    fPerformChangeOperation.run(null);
                }

                // 重命名compilation
                if (!fType.isBinary() && willRenameCU(fType, newName)) {

                    IResource resource = fType.getCompilationUnit().getResource();
                    // Linked resources are renamed as plain resources that keep their extension:
                    // new name Bar with extension java gives Bar.java, and a file with no
                    // extension becomes just Bar.
                    if (resource != null && resource.isLinked()) {
                        String ext = resource.getFileExtension();
                        String renamedResourceName;
                        if (ext == null)
                            renamedResourceName = newName;
                        else
                            renamedResourceName = newName + '.' + ext;

                        RenameResourceChange change = new RenameResourceChange(fType.getCompilationUnit().getPath(), renamedResourceName);

                        change.initializeValidationData(null);
                        PerformChangeOperation fPerformChangeOperation = new PerformChangeOperation(change);
                        fPerformChangeOperation.run(null);

                    } else {

                        // getRenamedCUName keeps the unit's current Java-like extension, so
                        // Foo.java renamed to Bar becomes Bar.java.
                        String renamedCUName = JavaModelUtil.getRenamedCUName(fType.getCompilationUnit(), newName);

                        RenameCompilationUnitChange change = new RenameCompilationUnitChange(fType.getCompilationUnit(), renamedCUName);

                        PerformChangeOperation fPerformChangeOperation = new PerformChangeOperation(change);
                        fPerformChangeOperation.run(null);
                    }
                }

            }

        } catch (Exception e) {
            // The log line reuses className as the old name next to the new one.
            log.error(String.format("%s.%s类名【%s->%s】重构失败", packageName,className, className, newName), e);
        }
    }

    /**
     * Decides whether the file should follow the class rename. Example: a top-level Foo in
     * Foo.java renamed to Bar passes the name test and then both validity checks. A nested type,
     * or a type declared in Util.java, returns false and its file keeps its name. Any non-OK
     * status, a warning included, means the file is not renamed.
     */
    private boolean willRenameCU(IType fType, String newName) {
        String name = JavaCore.removeJavaLikeExtension(fType.getCompilationUnit().getElementName());
        if (Checks.isTopLevel(fType) && (name.equals(fType.getElementName()))) {
            if (!checkNewPathValidity(fType, newName).isOK())
                return false;
            if (!Checks.checkCompilationUnitNewName(fType.getCompilationUnit(), newName).isOK())
                return false;

            return true;
        } else
            return false;
    }

    /**
     * Validates the bare new name as a file name, then the full path built from it. An ERROR from
     * either check becomes a warning that carries the platform message plus the standard
     * will-not-rename note; anything less severe is accepted.
     */
    private RefactoringStatus checkNewPathValidity(IType fType, String newName) {
        IContainer c = fType.getCompilationUnit().getResource().getParent();
        String notRename = RefactoringCoreMessages.RenameTypeRefactoring_will_not_rename;
        IStatus status = c.getWorkspace().validateName(newName, IResource.FILE);
        if (status.getSeverity() == IStatus.ERROR)
            return RefactoringStatus.createWarningStatus(status.getMessage() + ". " + notRename); //$NON-NLS-1$
        status = c.getWorkspace().validatePath(createNewPath(fType, newName), IResource.FILE);
        if (status.getSeverity() == IStatus.ERROR)
            return RefactoringStatus.createWarningStatus(status.getMessage() + ". " + notRename); //$NON-NLS-1$
        return new RefactoringStatus();
    }

    /**
     * Replaces the last segment of the unit's workspace path with the new name, without an
     * extension: /P/src/a/Foo.java with Bar gives /P/src/a/Bar.
     */
    private String createNewPath(IType fType, String newName) {
        return fType.getCompilationUnit().getResource().getFullPath().removeLastSegments(1).append(newName).toString();
    }

    /**
     * Category applied to the text edits that renameClass produces; its id marks them as
     * type-rename edits.
     */
    private static final GroupCategorySet CATEGORY_TYPE_RENAME = new GroupCategorySet(new GroupCategory(
            "org.eclipse.jdt.internal.corext.refactoring.rename.renameType.type", //$NON-NLS-1$
            RefactoringCoreMessages.RenameTypeProcessor_changeCategory_type,
            RefactoringCoreMessages.RenameTypeProcessor_changeCategory_type_description));

    /**
     * Always resolves inside the workspace project named LayerProject. findType takes the
     * dot-separated name built from package and class, and returns null when no such type is
     * visible on that project's classpath.
     */
    private IType findSpecificClass(String packageName, String className) throws JavaModelException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject");
        IJavaProject javaProject = JavaCore.create(project);
        return javaProject.findType(packageName + "." + className);
    }

    /**
     * Returns a field handle only when the class exists, but the handle itself is not checked, so
     * callers must call exists(). A missing class raises a JavaModelException wrapping a
     * CoreException built with a null status, which callers catch as a generic exception.
     */
    private IField findSpecificVariable(String packageName, String className, String variableName) throws JavaModelException {
        IType type = findSpecificClass(packageName, className);
        if (type != null && type.exists()) {
            return type.getField(variableName);
        }
        throw new JavaModelException(new CoreException(null));
    }

    /**
     * Same lookup as findSpecificVariable but for a method. The name and the signature array must
     * match the declaration exactly; otherwise the returned handle simply does not exist.
     */
    private IMethod findSpecificMethod(String packageName, String className, String methodName, String[] parameterTypes) throws JavaModelException {
        IType type = findSpecificClass(packageName, className);
        if (type != null && type.exists()) {
            return type.getMethod(methodName, parameterTypes);
        }
        throw new JavaModelException(new CoreException(null));
    }

    /**
     * Adds the edit to the file's change under the given label, with no change category.
     */
    private void addTextEdit(TextChange change, String editName, ReplaceEdit replaceEdit) {
        TextChangeCompatibility.addTextEdit(change, editName, replaceEdit);
    }

    private final ReplaceEdit createReplaceEdit(SearchMatch searchResult, ICompilationUnit cu, String newName) {
        if (searchResult.isImplicit()) {
            StringBuilder sb = new StringBuilder(newName);
            if ("insert".equals(cu.getJavaProject().getOption(DefaultCodeFormatterConstants.FORMATTER_INSERT_SPACE_BEFORE_ASSIGNMENT_OPERATOR, true))) //$NON-NLS-1$
                sb.append(' ');
            sb.append('=');
            if ("insert".equals(cu.getJavaProject().getOption(DefaultCodeFormatterConstants.FORMATTER_INSERT_SPACE_AFTER_ASSIGNMENT_OPERATOR, true))) //$NON-NLS-1$
                sb.append(' ');

            return new ReplaceEdit(searchResult.getOffset(), 0, sb.toString());
        }
        return new ReplaceEdit(searchResult.getOffset(), searchResult.getLength(), newName);
    }

    /**
     * Scans every package fragment root of LayerProject, skipping roots that no longer exist, and
     * returns the first existing fragment with that name in root order. A JavaModelException is
     * swallowed and yields null, which renamePackage treats as nothing to do.
     */
    private IPackageFragment getPackageFragment(String packageName) {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("LayerProject");
        IJavaProject javaProject = JavaCore.create(project);
        try {
            for (IPackageFragmentRoot root : javaProject.getAllPackageFragmentRoots()) {
                if (!root.exists())
                    continue;
                IPackageFragment pkg = root.getPackageFragment(packageName);
                if (pkg != null && pkg.exists()) {
                    return pkg;
                }
            }
        } catch (JavaModelException e) {

        }
        return null;
    }

    /**
     * Renames a package together with its subpackages. For each of them it finds all occurrences,
     * rewrites non-import references in place, queues import rewrites, and handles types whose
     * resolution depends on another package with the same name. All import changes are then
     * flushed into the text changes, the text changes are applied per file, and only after that is
     * the package itself renamed. A missing package returns silently, and later failures are
     * logged.
     */
    @Override
    public void renamePackage(String packageName, String newName) {
        IPackageFragment packageFragment = getPackageFragment(packageName);
        if (packageFragment == null || (!packageFragment.exists()))
            return;
        try {
            TextChangeManager fChangeManager = new TextChangeManager();
            RenamePackageProcessor.ImportsManager fImportsManager = new RenamePackageProcessor.ImportsManager();

            // Returns the package followed by its subpackages, so renaming a.b also visits a.b.c
            // and a.b.c.d.
            IPackageFragment[] allSubpackages = JavaElementUtil.getPackageAndSubpackages(packageFragment);
            for (IPackageFragment pack : allSubpackages) {
                String elementLabel = JavaElementLabels.getElementLabel(pack, JavaElementLabels.ALL_DEFAULT);
                String binaryRefsDescription = Messages.format(RefactoringCoreMessages.ReferencesInBinaryContext_ref_in_binaries_description, elementLabel);
                ReferencesInBinaryContext binaryRefs = new ReferencesInBinaryContext(binaryRefsDescription);
                IJavaSearchScope scope = RefactoringScopeFactory.create(pack, true, false);
                SearchPattern pattern = SearchPattern.createPattern(pack, IJavaSearchConstants.ALL_OCCURRENCES);
                CollectingSearchRequestor requestor = new CuCollectingSearchRequestor(binaryRefs);
                SearchResultGroup[] fOccurrences = RefactoringSearchEngine.search(pattern, scope, requestor, null, new RefactoringStatus());

                // References from occurrence files to types in other packages that share the old
                // name; these files get explicit imports of those types under the old name once
                // this package moves away from it.
                List<SearchResultGroup> fReferencesToTypesInNamesakes = getReferencesToTypesInNamesakes(fOccurrences, pack);
                // References from same-named packages to types in this package; these relied on
                // sharing the package name and need imports of the new name instead.
                List<SearchResultGroup> fReferencesToTypesInPackage = getReferencesToTypesInPackage(pack, binaryRefs, new RefactoringStatus());

                for (SearchResultGroup occurrence : fOccurrences) {
                    ICompilationUnit cu = occurrence.getCompilationUnit();
                    if (cu == null) {
                        continue;
                    }
                    for (SearchMatch result : occurrence.getSearchResults()) {
                        IJavaElement enclosingElement = SearchUtils.getEnclosingJavaElement(result);
                        // Import matches are not edited in place; they go through the imports
                        // manager as a removal of the old import and an addition of the rewritten
                        // one.
                        if (enclosingElement instanceof IImportDeclaration) {
                            IImportDeclaration importDeclaration = (IImportDeclaration)enclosingElement;
                            // Example: when a.b is renamed to x.y, subpackage a.b.c gets the new
                            // name x.y.c, and an import of a.b.c.Foo becomes x.y.c.Foo.
                            String updatedImport = getUpdatedImport(importDeclaration, pack, getNewPackageName(newName, packageFragment, pack));
                            RenamePackageProcessor.ImportsManager.ImportChange importChange = fImportsManager.getImportChange(cu);
                            if (Flags.isStatic(importDeclaration.getFlags())) {
                                // hack: remove then add, even if (possibly) quite unnecessary:
                                // can't change and then check if things have changed.
                                importChange.removeStaticImport(importDeclaration.getElementName());
                                // For a static import the rewritten name is split at its last dot,
                                // e.g. x.y.Foo.bar into qualifier x.y.Foo and member bar.
                                importChange.addStaticImport(Signature.getQualifier(updatedImport), Signature.getSimpleName(updatedImport));
                            } else {
                                // hack: remove then add, even if (possibly) quite unnecessary:
                                // can't change and then check if things have changed.
                                importChange.removeImport(importDeclaration.getElementName());
                                importChange.addImport(updatedImport);
                            }
                        } else {
                            // A non-import match covers the package name as written in code, e.g.
                            // the a.b.c part of a qualified a.b.c.Foo, and is replaced with the
                            // new subpackage name.
                            TextChangeCompatibility.addTextEdit(fChangeManager.get(cu), RefactoringCoreMessages.RenamePackageRefactoring_update_reference, new ReplaceEdit(result.getOffset(), result.getLength(), getNewPackageName(newName, packageFragment, pack)));
                        }
                    }
                    if (!fReferencesToTypesInNamesakes.isEmpty()) {
                        // extractGroupFor returns null when this file has no such references;
                        // otherwise it returns the file's group and removes it from the list.
                        SearchResultGroup typeRefsRequiringOldNameImport = extractGroupFor(cu, fReferencesToTypesInNamesakes);
                        if (typeRefsRequiringOldNameImport != null)
                            addTypeImports(typeRefsRequiringOldNameImport, pack, fImportsManager);
                    }
                    if (!fReferencesToTypesInPackage.isEmpty()) {
                        // Type references from namesake packages to this package are moved over to
                        // imports under the new subpackage name.
                        SearchResultGroup typeRefsRequiringNewNameImport = extractGroupFor(cu, fReferencesToTypesInPackage);
                        if (typeRefsRequiringNewNameImport != null)
                            updateTypeImports(typeRefsRequiringNewNameImport, pack, getNewPackageName(newName, packageFragment, pack), fImportsManager);
                    }
                }

            }
            // Import edits are produced only here, into the same change manager, so they must be
            // flushed before the loop below applies the text changes.
            fImportsManager.rewriteImports(fChangeManager, null);

            // Per-file apply, the same as in the other rename methods.
            for (TextChange textChange : fChangeManager.getAllChanges()) {
                // 初始化检查
                textChange.initializeValidationData(null);
                // 执行重构操作
                PerformChangeOperation fPerformChangeOperation = new PerformChangeOperation(textChange);
                fPerformChangeOperation.run(null);
            }

            // The third argument also renames the subpackages. This runs last because the text
            // changes above are keyed by compilation units under the old package.
            RenamePackageChange fRenamePackageChange = new RenamePackageChange(packageFragment, newName, true);
            fRenamePackageChange.initializeValidationData(null);
            PerformChangeOperation fPerformChangeOperation = new PerformChangeOperation(fRenamePackageChange);
            fPerformChangeOperation.run(null);

        } catch (Exception e) {
            log.error(String.format("重构包名【%s->%s】时出现异常", packageName, newName), e);
        }
    }

    /**
     * Replaces the root package prefix with the new name and keeps the child's tail: root a.b,
     * child a.b.c and new name x give x.c, and the root itself gives just x.
     */
    private String getNewPackageName(String newName, IPackageFragment root, IPackageFragment child) {
        // we know that it's a sub package
        String oldPackageName = root.getElementName();
        return newName + child.getElementName().substring(oldPackageName.length());
    }

    /**
     * Adds imports under the package's current name for references to namesake types in one file.
     * Import declarations are skipped, and so are references whose text already starts with the
     * package name. A reference to an inner type such as Outer.Inner imports only Outer, giving
     * a.b.Outer.
     */
    private void addTypeImports(SearchResultGroup typeReferences, IPackageFragment fPackage, RenamePackageProcessor.ImportsManager fImportsManager) throws CoreException {
        for (SearchMatch result : typeReferences.getSearchResults()) {
            IJavaElement enclosingElement = SearchUtils.getEnclosingJavaElement(result);
            if (enclosingElement instanceof IImportDeclaration)
                continue; // ignore old imports

            String reference = getNormalizedTypeReference(result);
            if (reference.startsWith(fPackage.getElementName()))
                continue; // already fully qualified

            reference = cutOffInnerTypes(reference);
            RenamePackageProcessor.ImportsManager.ImportChange importChange = fImportsManager.getImportChange(typeReferences.getCompilationUnit());
            importChange.addImport(fPackage.getElementName() + '.' + reference);
        }
    }

    /**
     * Moves the references in one namesake file over to the new package name. Import declarations
     * are rewritten through updateImport, and each simple type reference swaps an import of the
     * old name for one of the new. Example: reference Foo, with package a.b renamed to x.y,
     * removes import a.b.Foo and adds x.y.Foo.
     */
    private void updateTypeImports(SearchResultGroup typeReferences, IPackageFragment fPackage, String newName, RenamePackageProcessor.ImportsManager fImportsManager) throws CoreException {
        for (SearchMatch result : typeReferences.getSearchResults()) {
            IJavaElement enclosingElement = SearchUtils.getEnclosingJavaElement(result);
            if (enclosingElement instanceof IImportDeclaration) {
                IImportDeclaration importDeclaration = (IImportDeclaration)enclosingElement;
                updateImport(typeReferences.getCompilationUnit(), importDeclaration, getUpdatedImport(importDeclaration, fPackage, newName), fImportsManager);
                continue;
            }
            String reference = getNormalizedTypeReference(result);
            if (reference.startsWith(fPackage.getElementName()))
                continue; // already fully qualified

            reference = cutOffInnerTypes(reference);
            RenamePackageProcessor.ImportsManager.ImportChange importChange = fImportsManager.getImportChange(typeReferences.getCompilationUnit());
            importChange.removeImport(fPackage.getElementName() + '.' + reference);
            importChange.addImport(newName + '.' + reference);
        }
    }

    /**
     * Rewrites one existing import by removing it and adding the updated name. Static imports are
     * handled separately so that the member is split off: x.y.Foo.bar becomes qualifier x.y.Foo
     * and member bar.
     */
    private void updateImport(ICompilationUnit cu, IImportDeclaration importDeclaration, String updatedImport, RenamePackageProcessor.ImportsManager fImportsManager) throws JavaModelException {
        RenamePackageProcessor.ImportsManager.ImportChange importChange = fImportsManager.getImportChange(cu);
        if (Flags.isStatic(importDeclaration.getFlags())) {
            importChange.removeStaticImport(importDeclaration.getElementName());
            importChange.addStaticImport(Signature.getQualifier(updatedImport), Signature.getSimpleName(updatedImport));
        } else {
            importChange.removeImport(importDeclaration.getElementName());
            importChange.addImport(updatedImport);
        }
    }

    /**
     * Reads the matched text straight from the unit's buffer and normalizes it with
     * CommentAnalyzer, so the prefix tests in the callers work on a normalized reference rather
     * than raw source text.
     */
    private static String getNormalizedTypeReference(SearchMatch searchResult) throws JavaModelException {
        ICompilationUnit cu = SearchUtils.getCompilationUnit(searchResult);
        String reference = cu.getBuffer().getText(searchResult.getOffset(), searchResult.getLength());
        return CommentAnalyzer.normalizeReference(reference);
    }

    /**
     * Keeps only the text before the first dot: Outer.Inner gives Outer, and a name without a dot
     * is returned as it is.
     */
    private static String cutOffInnerTypes(String reference) {
        int dotPos = reference.indexOf('.');
        if (dotPos != -1)
            reference = reference.substring(0, dotPos);
        return reference;
    }

    /**
     * Returns the first group whose compilation unit equals the given one and removes it from the
     * list, or returns null when none matches; the list passed in must therefore be mutable.
     */
    private static SearchResultGroup extractGroupFor(ICompilationUnit cu, List<SearchResultGroup> searchResultGroups) {
        for (Iterator<SearchResultGroup> iter = searchResultGroups.iterator(); iter.hasNext();) {
            SearchResultGroup group = iter.next();
            if (cu.equals(group.getCompilationUnit())) {
                iter.remove();
                return group;
            }
        }
        return null;
    }

    // Type references whose names would become ambiguous after renaming
    private List<SearchResultGroup> getReferencesToTypesInNamesakes(SearchResultGroup[] fOccurrences, IPackageFragment fPackage) throws CoreException {
        // Builds the scope input from every occurrence file plus the package itself; with three
        // occurrence groups the array holds four elements, with the package in the last slot.
        IJavaElement[] elements = new IJavaElement[fOccurrences.length + 1];
        for (int i = 0; i < fOccurrences.length; i++) {
            elements[i] = fOccurrences[i].getCompilationUnit();
        }
        elements[fOccurrences.length] = fPackage;
        IJavaSearchScope namesakePackagesScope = RefactoringScopeFactory.createReferencedScope(elements);
        IPackageFragment[] namesakePackages = getNamesakePackages(namesakePackagesScope, fPackage);
        if (namesakePackages.length == 0)
            return new ArrayList<SearchResultGroup>(0); // don't create pattern with 0 patterns
        IType[] typesToSearch = getTypesInPackages(namesakePackages);
        if (typesToSearch.length == 0)
            return new ArrayList<SearchResultGroup>(0); // don't create pattern with 0 patterns

        // One OR pattern covers every type of the namesake packages and searches only for
        // references.
        SearchPattern pattern = RefactoringSearchEngine.createOrPattern(typesToSearch, IJavaSearchConstants.REFERENCES);
        // The search runs only in this package and in occurrence files that lie outside packages
        // of the same name.
        IJavaSearchScope scope = getPackageAndOccurrencesWithoutNamesakesScope(fOccurrences, fPackage);
        SearchResultGroup[] results = RefactoringSearchEngine.search(pattern, scope, null, new RefactoringStatus());
        // The result is copied into an ArrayList because extractGroupFor later removes groups,
        // which the fixed-size list from Arrays.asList would reject.
        return new ArrayList<SearchResultGroup>(Arrays.asList(results));
    }

    /**
     * The scope is the package itself plus each occurrence file whose package name differs from
     * it; files in any package with the same name, other fragments of it included, are left out.
     */
    private IJavaSearchScope getPackageAndOccurrencesWithoutNamesakesScope(SearchResultGroup[] fOccurrences, IPackageFragment fPackage) {
        List<IJavaElement> scopeList = new ArrayList<IJavaElement>();
        scopeList.add(fPackage);
        for (SearchResultGroup occurrence : fOccurrences) {
            ICompilationUnit cu = occurrence.getCompilationUnit();
            if (cu == null)
                continue;
            IPackageFragment pack = (IPackageFragment)cu.getParent();
            if (!pack.getElementName().equals(fPackage.getElementName()))
                scopeList.add(cu);
        }
        return SearchEngine.createJavaSearchScope(scopeList.toArray(new IJavaElement[scopeList.size()]));
    }

    /**
     * Searches for declarations of exactly the same package name, case-sensitive, and keeps every
     * fragment except the given one; the set removes duplicates. Example: if a.b is declared both
     * in a source folder and in a library, searching from the source folder yields the library's
     * fragment.
     */
    private IPackageFragment[] getNamesakePackages(IJavaSearchScope scope, final IPackageFragment fPackage) throws CoreException {
        SearchPattern pattern = SearchPattern.createPattern(fPackage.getElementName(), IJavaSearchConstants.PACKAGE, IJavaSearchConstants.DECLARATIONS, SearchPattern.R_EXACT_MATCH | SearchPattern.R_CASE_SENSITIVE);
        final HashSet<IPackageFragment> packageFragments = new HashSet<IPackageFragment>();
        SearchRequestor requestor = new SearchRequestor() {
            public void acceptSearchMatch(SearchMatch match) throws CoreException {
                IJavaElement enclosingElement = SearchUtils.getEnclosingJavaElement(match);
                if (enclosingElement instanceof IPackageFragment) {
                    IPackageFragment pack = (IPackageFragment) enclosingElement;
                    if (!fPackage.equals(pack))
                        packageFragments.add(pack);
                }
            }
        };
        new SearchEngine().search(pattern, SearchUtils.getDefaultSearchParticipants(), scope, requestor, null);

        return packageFragments.toArray(new IPackageFragment[packageFragments.size()]);
    }

    /**
     * Collects the types of all given packages into one array, package by package.
     */
    private IType[] getTypesInPackages(IPackageFragment[] packageFragments) throws JavaModelException {
        List<IType> types = new ArrayList<IType>();
        for (IPackageFragment pack : packageFragments) {
            addContainedTypes(pack, types);
        }
        return types.toArray(new IType[types.size()]);
    }

    /**
     * Adds the top-level types of each source unit and the type of each class file; any other
     * children of the fragment are ignored.
     */
    private void addContainedTypes(IPackageFragment pack, List<IType> typesCollector) throws JavaModelException {
        IJavaElement[] children = pack.getChildren();
        for (IJavaElement child : children) {
            if (child instanceof ICompilationUnit) {
                typesCollector.addAll(Arrays.asList(((ICompilationUnit)child).getTypes()));
            } else if (child instanceof IOrdinaryClassFile) {
                typesCollector.add(((IOrdinaryClassFile)child).getType());
            }
        }
    }

    /**
     * Cuts the old package name off the import and puts the new one in front: package a.b, import
     * a.b.Foo and new name x.y give x.y.Foo. The import must start with the package name so that
     * the cut lands on the dot before the type.
     */
    private String getUpdatedImport(IImportDeclaration importDeclaration, IPackageFragment fPackage, String newName) {
        String fullyQualifiedImportType= importDeclaration.getElementName();
        int offsetOfDotBeforeTypeName= fPackage.getElementName().length();
        return newName + fullyQualifiedImportType.substring(offsetOfDotBeforeTypeName);
    }

    // Type references referring (implicitly) to types in the old package must be changed
    private List<SearchResultGroup> getReferencesToTypesInPackage(IPackageFragment fPackage, ReferencesInBinaryContext binaryRefs, RefactoringStatus status) throws CoreException {
        // Starts from the package's refactoring scope, finds the packages in it that have the same
        // name, and searches only inside those packages for references to this package's own
        // types. Binary references go into binaryRefs, and problems go into the given status.
        IJavaSearchScope referencedFromNamesakesScope = RefactoringScopeFactory.create(fPackage, true, false);
        IPackageFragment[] namesakePackages = getNamesakePackages(referencedFromNamesakesScope, fPackage);
        if (namesakePackages.length == 0)
            return new ArrayList<SearchResultGroup>(0); // don't create pattern with 0 patterns
        IJavaSearchScope scope = SearchEngine.createJavaSearchScope(namesakePackages);
        IType[] typesToSearch= getTypesInPackage(fPackage);
        if (typesToSearch.length == 0)
            return new ArrayList<SearchResultGroup>(0); // don't create pattern with 0 patterns
        SearchPattern pattern= RefactoringSearchEngine.createOrPattern(typesToSearch, IJavaSearchConstants.REFERENCES);
        CollectingSearchRequestor requestor= new CuCollectingSearchRequestor(binaryRefs);
        SearchResultGroup[] results= RefactoringSearchEngine.search(pattern, scope, requestor, null, status);
        return new ArrayList<SearchResultGroup>(Arrays.asList(results));
    }

    /**
     * Returns the top-level types of one package, following the same rules as addContainedTypes.
     */
    private IType[] getTypesInPackage(IPackageFragment packageFragment) throws JavaModelException {
        List<IType> types= new ArrayList<IType>();
        addContainedTypes(packageFragment, types);
        return types.toArray(new IType[types.size()]);
    }

    /**
     * Saving an entity only refreshes the layer project, so that files changed on disk are picked
     * up by the workspace.
     */
    @Override
    public void saveEntity() {
        refreshProject();
    }

    /**
     * Deleting an entity likewise only refreshes the project.
     */
    @Override
    public void deleteEntity() {
        refreshProject();
    }

    /**
     * Refreshes first, then moves references to the entity's generated classes from the old
     * layer's package prefix to the new one. Example: a Table named Cust promoted from sys to ent
     * maps .layers.sys.tables.Cust and .layers.sys.tables.base.BaseCust, each under the fixed
     * root, to the same names under .layers.ent. Nothing is rewritten for blank XML or when the
     * entity's modified layer is plg. Any failure is logged.
     */
    @Override
    public void promoteEntity(String entityXML,String beforeModifyLayerName) {
        refreshProject();
        if(StringUtils.isBlank(entityXML)){
            return;
        }
        try {
            EntityNode entity = EntityNode.parse(entityXML);
            String entityId = entity.getId();
            String createdLayer = entity.getCreatedLayer();
            String modifiedLayer = entity.getModifiedLayer();
            if(modifiedLayer.equals("plg")){
                return;
            }
            // The old prefix uses the layer from before the change, and the new prefix uses the
            // entity's current modified layer; both pass the creation layer, because some prefixes
            // depend on it.
            String beforePackagePrefix = getPackageNamePrefix(beforeModifyLayerName,entityId,createdLayer);
            String newPackagePrefix = getPackageNamePrefix(modifiedLayer,entityId,createdLayer);
            Map<String,String> updateMaps = new HashMap<>();
            List<String> packageNameSuffixs = getPackageNameSuffix(entity);
            for (String packageNameSuffix : packageNameSuffixs) {
                updateMaps.put(beforePackagePrefix+packageNameSuffix,newPackagePrefix+packageNameSuffix);
            }

            correctLayerReference(updateMaps);
        }catch (Exception e){
            log.error("提升节点异常",e);
        }

    }

    /**
     * Mirror of promoteEntity for reverting: maps names under the pre-change layer to those under
     * the entity's current modified layer. After the refresh it returns when the XML or the
     * previous layer is blank, or when the previous layer is plg. It does not check the current
     * modified layer.
     */
    @Override
    public void reverEntity(String entityXML, String beforeModifyLayerName) {
        refreshProject();
        if(StringUtils.isBlank(entityXML) || StringUtils.isBlank(beforeModifyLayerName) || beforeModifyLayerName.equals("plg")){
            return;
        }
        try {
            EntityNode entity = EntityNode.parse(entityXML);
            String entityId = entity.getId();
            String createdLayer = entity.getCreatedLayer();
            String modifiedLayer = entity.getModifiedLayer();
            String beforePackagePrefix = getPackageNamePrefix(beforeModifyLayerName,entityId,createdLayer);
            String newPackagePrefix = getPackageNamePrefix(modifiedLayer,entityId,createdLayer);
            Map<String,String> updateMaps = new HashMap<>();
            List<String> packageNameSuffixs = getPackageNameSuffix(entity);
            for (String packageNameSuffix : packageNameSuffixs) {
                updateMaps.put(beforePackagePrefix+packageNameSuffix,newPackagePrefix+packageNameSuffix);
            }

            correctLayerReference(updateMaps);
        }catch (Exception e){
            log.error("回滚节点异常",e);
        }

    }

    /**
     * Refreshes the whole layer project tree from disk without a progress monitor; any failure, a
     * null project included, is logged and ignored.
     */
    private void refreshProject(){
        try {
            IJavaProject project = JavaElementHelp.getLayerProject();
            project.getProject().refreshLocal(IResource.DEPTH_INFINITE,null);
        }catch (Exception e){
            log.error("刷新项目空间时出现异常",e);
        }
    }

    /**
     * Lists the package-relative class names generated for one entity; each is later joined to a
     * layer prefix. Example: Form Sales with data source Lines gives
     * forms.Sales.base.FormBase_Sales, forms.Sales.Form_Sales,
     * forms.Sales.datasource.base.Form_Sales_DataSourceBase_Lines and
     * forms.Sales.datasource.Form_Sales_DataSource_Lines. A node type that the switch does not
     * handle yields an empty list, so nothing is rewritten.
     */
    private List<String> getPackageNameSuffix(EntityNode entity){
        List<String> suffixs = new ArrayList<>();
        String entityName = entity.getName();
        // Only the part after the last dot is used: sol.Cust gives Cust.
        if(entityName.contains(".")){
            entityName = entityName.substring(entityName.lastIndexOf(".")+1);
        }
        String suffix = "";
        switch(entity.getNodeType()){
            case "Class":
                suffix = "classes."+"base.Base"+entityName;
                suffixs.add(suffix);
                suffix = "classes."+entityName;
                suffixs.add(suffix);
                break;
            case "DataType":
                suffix = "datatypes." + "DataType_"+entityName;
                suffixs.add(suffix);
                break;

            case "Table":
                suffix = "tables."+"base.Base"+entityName;
                suffixs.add(suffix);
                suffix = "tables."+entityName;
                suffixs.add(suffix);
                break;
            case "Enum":
                suffix = "enums."+entityName;
                suffixs.add(suffix);
                break;
            case "Form":
                suffix = "forms."+entityName+"."+"base."+"FormBase"+"_"+entityName;
                suffixs.add(suffix);
                suffix = "forms."+entityName+"."+"Form"+"_"+entityName;
                suffixs.add(suffix);

                // One pair of names is added for each FormDataSource node found under
                // FormDataSources, built from that data source's own name.
                List<GOTNode> formDataSources = entity.selectNodes("./FormDataSources/FormDataSource");
                for (GOTNode formDataSource : formDataSources) {
                    String formDataSourceName = formDataSource.getName();
                    suffix = "forms."+entityName+"."+"datasource"+"."+"base."+"Form"+"_"+entityName+"_DataSourceBase_"+formDataSourceName;
                    suffixs.add(suffix);
                    suffix = "forms."+entityName+"."+"datasource"+"."+"Form"+"_"+entityName+"_DataSource_"+formDataSourceName;
                    suffixs.add(suffix);
                }
                break;
            case "MenuItem":
                suffix = "menuitems."+"MenuItem"+"_" + entityName;
                suffixs.add(suffix);
                break;
        }

        return suffixs;
    }

    /**
     * Works out the package root of a layer for an entity. The layers sys, obj, iny and ent share
     * one fixed root. The other layers derive the root from the entity id without its last
     * segment: id sol.Cust gives sol.layers.app. for app. For ext, an entity created in plg takes
     * the plugin's solution name from SolutionPluginDefinitionManager. Any other combination of
     * layer and creation layer returns null. An id without a dot makes substring throw, and the
     * callers catch and log that.
     */
    private String getPackageNamePrefix(String layerName,String entityId,String createLayer){
        if(layerName.equals("sys") || layerName.equals("obj") ||
                layerName.equals("iny") || layerName.equals("ent")){
            return "dravedor.erp.layers."+layerName+".";
        }else if(layerName.equals("app")){
            String solutionId=entityId.substring(0,entityId.lastIndexOf("."));
            return solutionId+".layers.app"+".";
        }else if(layerName.equals("plg")){
            String solutionId=entityId.substring(0,entityId.lastIndexOf("."));
            // In plg, an entity created in app maps to sol.layers.app., and one created in plg
            // maps to sol.layers.plg.
            if(createLayer.equals("app")){
                return solutionId+".layers.app"+".";
            }else if(createLayer.equals("plg")){
                return solutionId+".layers.plg"+".";
            }

        }else if(layerName.equals("ext")){
            String solutionId=entityId.substring(0,entityId.lastIndexOf("."));
            if(createLayer.equals("app")){
                return solutionId+".layers.ext"+".";
            }else if(createLayer.equals("plg")){
                SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
                SolutionPluginDefinition plugin = solutionPluginDefinitionManager.getSolutionPlugin(solutionId);
                return plugin.getSolutionName()+".layers.ext"+".";
            }
        }
        return null;
    }

    /**
     * Rewrites, in every source unit of the layer project, the single-type imports and qualified
     * type names that exactly match a key of updateMaps, replacing each with its mapped name.
     * Units whose file is gone, units without a package declaration and units in a base package
     * are skipped. Each unit is edited through a working copy, which is committed only when the
     * rewrite produced edits and is discarded afterwards in every case. Any failure stops the loop
     * and is logged.
     */
    private void correctLayerReference(Map<String, String> updateMaps){
        try {
            IJavaProject project = JavaElementHelp.getLayerProject();
            if(project == null){
                return;
            }
            List<ICompilationUnit> compilationUnits = JavaElementHelp.getCompilationUnits(project);
            ASTVisitor astVisitor = new ASTVisitor() {
                // Whole import names are compared with the keys, which are class names, so an
                // on-demand import of a package never matches. Returns false because an import has
                // nothing further to rewrite.
                @Override
                public boolean visit(ImportDeclaration importDeclaration) {
                    String packageName = importDeclaration.getName().getFullyQualifiedName();
                    if(updateMaps.containsKey(packageName)){
                        Name name = importDeclaration.getAST().newName(updateMaps.get(packageName));
                        importDeclaration.setName(name);
                    }
                    return false;
                }

                // Walks only the body declarations and returns false, so the declaration's own
                // name, superclass and interface types are not passed to the SimpleType visitor;
                // nested types come back to this method through accept.
                @Override
                public boolean visit(TypeDeclaration node) {
                    List<ASTNode> bodyDeclarations = node.bodyDeclarations();

                    for (ASTNode astNode : bodyDeclarations) {
                        astNode.accept(this);
                    }
                    return false;
                }

                // A SimpleType's name is compared as it is written: a qualified name such as
                // a.layers.sys.tables.Cust can match a key, while a bare Cust does not and relies
                // on its import being rewritten. On a match, the children are not visited;
                // otherwise the default visit continues into them.
                @Override
                public boolean visit(SimpleType simpleType) {
                    String packageName = simpleType.getName().getFullyQualifiedName();
                    if(updateMaps.containsKey(packageName)){
                        Name name = simpleType.getAST().newName(updateMaps.get(packageName));
                        simpleType.setName(name);
                        return false;
                    }

                    return super.visit(simpleType);
                }
            };
            for (ICompilationUnit compilationUnit : compilationUnits) {
                // Units whose file was removed from disk are skipped before any parsing.
                if(!compilationUnit.getResource().exists()){
                    continue;
                }

                // The working copy is opened before the try, so the finally below discards it on
                // every path, including the continue for base packages.
                ICompilationUnit workingCopy = compilationUnit.getWorkingCopy(null);
                try {
                    CompilationUnit unit = ASTUtil.parser(compilationUnit);
                    // A unit with no package declaration is skipped as well, before any rewrite.
                    if(unit.getPackage() == null || LayerUtil.isBasePackage(unit.getPackage().getName().getFullyQualifiedName())){
                        // base目录下面的忽略
                        continue;
                    }
                    // The document holds the original text. recordModifications must be switched
                    // on before the visitor changes the AST, so that rewrite can turn those
                    // changes into text edits.
                    Document document = new Document(compilationUnit.getBuffer().getContents());
                    unit.recordModifications();
                    unit.accept(astVisitor);

                    // rewrite produces edits against the original document using the project's
                    // formatter options, and applying them turns the document into the new source.
                    TextEdit textEdit = unit.rewrite(document, compilationUnit.getJavaProject().getOptions(true));
                    textEdit.apply(document);
                    // An edit without children means the visitor changed nothing, so the file is
                    // left untouched and nothing is committed.
                    if(textEdit.hasChildren()){
                        workingCopy.getBuffer().setContents(document.get());
                        // The new text is reconciled without building an AST or forcing problem
                        // detection, then committed with force set, which writes it even if the
                        // file changed on disk in the meantime.
                        workingCopy.reconcile(ICompilationUnit.NO_AST, false /* don't force problem detection */, null, null);
                        workingCopy.commitWorkingCopy(true, null);
                    }
                } finally {
                    workingCopy.discardWorkingCopy();
                }
            }
        }catch(Exception e){
            log.error("修正层引用时出现异常",e);
        }
    }


    /**
     * Describes one hook method that can be generated into a table, form or data-source class: its
     * visibility, return type, ordered parameters with simple and qualified type names, and the
     * imports it needs. The listing methods compare the qualified parameter types with those of
     * existing methods.
     */
    private static class MethodDescription{
        /**
         * newMethodDeclaration turns only PUBLIC and PROTECTED into modifiers; public is the
         * default.
         */
        private int modifiers = Modifier.PUBLIC;
        /**
         * The simple type name written into the generated code; "void" means no return value and
         * an empty body.
         */
        private String returnType = "void";
        /**
         * Set only when a qualified name is supplied; CommandResult here switches the generated
         * body to creating and returning a result object.
         */
        private String returnTypeQualifiedName = null;
        private String methodName;
        /**
         * Qualified parameter type names in declaration order, compared element by element with
         * Arrays.equals against the types read from existing methods.
         */
        private List<String> parameterTyps = new ArrayList<>();
        /**
         * Maps each parameter name to its simple type name; insertion order is kept, so the
         * generated parameters follow the order of the addParameter calls.
         */
        private Map<String,String> parameters = new LinkedHashMap<>();
        /**
         * Qualified names to import into the target file; java.lang types are left out by passing
         * no qualified name or isImport false.
         */
        private List<String> imports = new ArrayList<>();

        /**
         * The plain description: public, void, no parameters.
         */
        public MethodDescription(String methodName){
            this(methodName,false,false);
        }

        /**
         * The flags add the common shape: returnCommandResult sets CommandResult as return type
         * and import, and commandArgParameter adds a first parameter named arg of type CommandArg.
         * Example: ("afterInit", true, true) describes public CommandResult afterInit(CommandArg
         * arg), which returns a new result.
         */
        public MethodDescription(String methodName,boolean returnCommandResult,boolean commandArgParameter) {
            this.methodName = methodName;
            if(returnCommandResult){
                setReturnType(CommandResult.class.getSimpleName(),CommandResult.class.getName());
            }
            if(commandArgParameter){
                addParameter("arg", CommandArg.class.getSimpleName(),CommandArg.class.getName(),true);
            }
        }

        public String  getMethodName(){
            return methodName;
        }

        /**
         * Returns a new array on each call, so callers cannot change the stored list through it.
         */
        public String[] getPatameterTypes(){
            return parameterTyps.toArray(new String[parameterTyps.size()]);
        }

        public void setModifier(int modifiers){
            this.modifiers = modifiers;
        }
        public int getModifier(){
            return modifiers;
        }

        public List<String> getImportTypes() {
            return imports;
        }

        /**
         * A null qualified name adds no import and leaves returnTypeQualifiedName as it was, which
         * suits java.lang types such as String or Object.
         */
        public void setReturnType(String returnType,String returnTypeQualifiedName){
            this.returnType = returnType;
            if(returnTypeQualifiedName!=null){
                imports.add(returnTypeQualifiedName);
                this.returnTypeQualifiedName = returnTypeQualifiedName;
            }

        }

        /**
         * The simple name goes into the generated signature and the qualified name into the
         * comparison list; the catalog passes isImport false for java.lang types and for a type
         * that an earlier parameter already imports.
         */
        public void addParameter(String parameterName,String parameterType,String patameterTypeQualifiedName,boolean isImport){
            parameters.put(parameterName,parameterType);
            parameterTyps.add(patameterTypeQualifiedName);
            if(isImport) {
                imports.add(patameterTypeQualifiedName);
            }
        }

        /**
         * Builds a new AST method from the description under the given name, which differs from
         * the stored name for per-node methods. Modifiers other than public and protected are
         * dropped, and void leaves the AST's default void return type in place. Parameters are
         * added as simple types, so the caller must also add the imports from getImportTypes.
         */
        public MethodDeclaration newMethodDeclaration(AST ast,String methodName){
            MethodDeclaration methodDeclaration = ast.newMethodDeclaration();
            if (Modifier.isPublic(modifiers)) {
                methodDeclaration.modifiers().add(ast.newModifier(ModifierKeyword.PUBLIC_KEYWORD));
            } else if (Modifier.isProtected(modifiers)) {
                methodDeclaration.modifiers().add(ast.newModifier(ModifierKeyword.PROTECTED_KEYWORD));
            }

            methodDeclaration.setName(ast.newSimpleName(methodName));
            methodDeclaration.setConstructor(false);

            if(!"void".equals(returnType)) {
                if("List<String>".equals(returnType)){
                    ParameterizedType parameterizedType = ast.newParameterizedType(ast.newSimpleType(ast.newName("String")));
                    methodDeclaration.setReturnType2(parameterizedType);
                }else{
                    // Any other return type is written as a simple type, e.g. String or
                    // OpenMainFormArg.
                    methodDeclaration.setReturnType2(ast.newSimpleType(ast.newName(returnType)));
                }
            }
            Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();

                SingleVariableDeclaration variableDeclaration = ast.newSingleVariableDeclaration();
                variableDeclaration.setType(ast.newSimpleType(ast.newSimpleName(entry.getValue())));
                variableDeclaration.setName(ast.newSimpleName(entry.getKey()));
                methodDeclaration.parameters().add(variableDeclaration);
            }
            Block body = ast.newBlock();
            methodDeclaration.setBody(body);
            // A non-void body always returns a value: a CommandResult return type gives
            // CommandResult result = new CommandResult(); return result;, and any other type gives
            // return null;.
            if(!"void".equals(returnType)) {
                ReturnStatement returnStatement = ast.newReturnStatement();

                if(CommandResult.class.getName().equals(returnTypeQualifiedName)) {
                    ClassInstanceCreation instanceCreation = ast.newClassInstanceCreation();
                    instanceCreation.setType(ast.newSimpleType(ast.newName(CommandResult.class.getSimpleName())));
                    VariableDeclarationFragment variableDeclarationFragment = ast.newVariableDeclarationFragment();
                    variableDeclarationFragment.setName(ast.newSimpleName("result"));
                    variableDeclarationFragment.setInitializer(instanceCreation);
                    VariableDeclarationStatement variableDeclarationStatement = ast.newVariableDeclarationStatement(variableDeclarationFragment);
                    variableDeclarationStatement.setType(ast.newSimpleType(ast.newSimpleName(CommandResult.class.getSimpleName())));
                    body.statements().add(variableDeclarationStatement);

                    returnStatement.setExpression(ast.newName("result"));
                }else{
                    returnStatement.setExpression(ast.newNullLiteral());
                }
                body.statements().add(returnStatement);

            }
            return methodDeclaration;

        }
    }

    /**
     * Catalog of hook methods that can be generated, keyed first by entity kind (Table, Form,
     * FormDataSource) and then by method name. The inner maps are LinkedHashMaps, so the
     * unimplemented list comes back in the order the entries are put below. It is filled once, by
     * the static initializer, when the class loads.
     */
    private static Map<String,Map<String,MethodDescription>> overrideMethods = new HashMap<>();
    static {

        // Tables get four public no-argument void hooks.
        Map<String, MethodDescription> tableOverrideMethods = new LinkedHashMap<>();
        tableOverrideMethods.put("init", new MethodDescription("init"));
        tableOverrideMethods.put("insert", new MethodDescription("insert"));
        tableOverrideMethods.put("update", new MethodDescription("update"));
        tableOverrideMethods.put("delete", new MethodDescription("delete"));
        overrideMethods.put("Table",tableOverrideMethods);

        // Every form hook takes CommandArg arg, and all but four return CommandResult. Names
        // ending in an underscore are templates that addMethod completes with a node name; the
        // unimplemented listing never treats them as already present.
        Map<String, MethodDescription> formOverrideMethods = new LinkedHashMap<>();
        formOverrideMethods.put("beforeInit", new MethodDescription("beforeInit",true,true));
        formOverrideMethods.put("afterInit", new MethodDescription("afterInit",true,true));
        formOverrideMethods.put("formClosing", new MethodDescription("formClosing",true,true));
        formOverrideMethods.put("formClosed", new MethodDescription("formClosed",false,true));
        formOverrideMethods.put("buttonOK_", new MethodDescription("buttonOK_",true,true));
        formOverrideMethods.put("dialogOK_", new MethodDescription("dialogOK_",true,true));
        formOverrideMethods.put("dialogCancel_", new MethodDescription("dialogCancel_",true,true));
        // Adds oldValue and newValue as Object after arg; Object needs no import, so isImport is
        // false.
        MethodDescription form_modifiedEditor = new MethodDescription("modifiedEditor_",true,true);
        form_modifiedEditor.addParameter("oldValue",Object.class.getSimpleName(),Object.class.getName(),false);
        form_modifiedEditor.addParameter("newValue",Object.class.getSimpleName(),Object.class.getName(),false);
        formOverrideMethods.put(form_modifiedEditor.getMethodName(),form_modifiedEditor);

        MethodDescription form_openLookup = new MethodDescription("openLookup_",true,true);

        formOverrideMethods.put(form_openLookup.getMethodName(),form_openLookup);
        // A void hook taking arg, a String, a QueryTable and a FormDataSourceGroupResult; only the
        // last two are imported.
        MethodDescription form_lookup = new MethodDescription("lookup_",false,true);
        form_lookup.addParameter("baseValue", String.class.getSimpleName(),String.class.getName(), false);
        form_lookup.addParameter("qt", QueryTable.class.getSimpleName(),QueryTable.class.getName(), true);
        form_lookup.addParameter("result", FormDataSourceGroupResult.class.getSimpleName(),FormDataSourceGroupResult.class.getName(), true);
        formOverrideMethods.put(form_lookup.getMethodName(),form_lookup);

        // lookupRefresh has no trailing underscore, so it counts as implemented once a method with
        // the same name and parameter types exists.
        MethodDescription form_lookupRefresh = new MethodDescription("lookupRefresh",true,true);
        form_lookupRefresh.addParameter("baseTableName", String.class.getSimpleName(),String.class.getName(), false);
        form_lookupRefresh.addParameter("baseRecord", DravedorRecord.class.getSimpleName(),DravedorRecord.class.getName(), true);
        form_lookupRefresh.addParameter("filterFieldName", String.class.getSimpleName(),String.class.getName(), false);
        form_lookupRefresh.addParameter("baseFilter", String.class.getSimpleName(),String.class.getName(), false);
        form_lookupRefresh.addParameter("queryTable", QueryTable.class.getSimpleName(),QueryTable.class.getName(), true);
        formOverrideMethods.put(form_lookupRefresh.getMethodName(),form_lookupRefresh);

        formOverrideMethods.put("lookupSelect_", new MethodDescription("lookupSelect_",true,true));

        // Returns OpenMainFormArg, so its body is return null;, because only CommandResult gets a
        // created result. Its qualified name appears twice in the import list, once for the return
        // type and once for the parameter.
        MethodDescription form_mainForm = new MethodDescription("mainForm_",false,true);
        form_mainForm.setReturnType(OpenMainFormArg.class.getSimpleName(),OpenMainFormArg.class.getName());
        form_mainForm.addParameter("openMainFormArg", OpenMainFormArg.class.getSimpleName(),OpenMainFormArg.class.getName(), true);
        formOverrideMethods.put(form_mainForm.getMethodName(),form_mainForm);

        // A String return with no qualified name: no import, and the body is return null;.
        MethodDescription form_dataTip = new MethodDescription("dataTip_",false,true);
        form_dataTip.setReturnType(String.class.getSimpleName(),null);
        formOverrideMethods.put(form_dataTip.getMethodName(),form_dataTip);
        formOverrideMethods.put("print", new MethodDescription("print",true,true));
        formOverrideMethods.put("linkActive", new MethodDescription("linkActive",true,true));

        formOverrideMethods.put("tabPageChanged_", new MethodDescription("tabPageChanged_",true,true));
        formOverrideMethods.put("pluginRadioItemSelect_", new MethodDescription("pluginRadioItemSelect_",true,true));
        formOverrideMethods.put("pluginTreeNodeChange_", new MethodDescription("pluginTreeNodeChange_",true,true));
        formOverrideMethods.put("pluginTreeNodeDoubleClick_", new MethodDescription("pluginTreeNodeDoubleClick_",true,true));
        formOverrideMethods.put("pluginTreeNodeAdd_", new MethodDescription("pluginTreeNodeAdd_",true,true));
        formOverrideMethods.put("pluginTreeNodeDelete_", new MethodDescription("pluginTreeNodeDelete_",true,true));
        formOverrideMethods.put("clipboardOK_", new MethodDescription("clipboardOK_",true,true));

        overrideMethods.put("Form",formOverrideMethods);

        // Data-source hooks: the before/after record and query hooks are protected, and the rest
        // are public.
        Map<String, MethodDescription> formDataSourceOverrideMethods = new LinkedHashMap<>();

        // The before hooks return void and the matching after hooks return CommandResult; each
        // takes arg plus the record or query object.
        MethodDescription formDataSource_beforeInitRecord = new MethodDescription("beforeInitRecord",false,true);
        formDataSource_beforeInitRecord.setModifier(Modifier.PROTECTED);
        formDataSource_beforeInitRecord.addParameter("record", DravedorRecord.class.getSimpleName(),DravedorRecord.class.getName(), true);
        formDataSourceOverrideMethods.put(formDataSource_beforeInitRecord.getMethodName(),formDataSource_beforeInitRecord);

        MethodDescription formDataSource_afterInitRecord = new MethodDescription("afterInitRecord",true,true);
        formDataSource_afterInitRecord.setModifier(Modifier.PROTECTED);
        formDataSource_afterInitRecord.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(),true);
        formDataSourceOverrideMethods.put(formDataSource_afterInitRecord.getMethodName(),formDataSource_afterInitRecord);

        MethodDescription formDataSource_beforeSaveRecord = new MethodDescription("beforeSaveRecord",false,true);
        formDataSource_beforeSaveRecord.setModifier(Modifier.PROTECTED);
        formDataSource_beforeSaveRecord.addParameter("record", DravedorRecord.class.getSimpleName(),DravedorRecord.class.getName(), true);
        formDataSourceOverrideMethods.put(formDataSource_beforeSaveRecord.getMethodName(),formDataSource_beforeSaveRecord);

        MethodDescription formDataSource_afterSaveRecord = new MethodDescription("afterSaveRecord",true,true);
        formDataSource_afterSaveRecord.setModifier(Modifier.PROTECTED);
        formDataSource_afterSaveRecord.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(),true);
        formDataSourceOverrideMethods.put(formDataSource_afterSaveRecord.getMethodName(),formDataSource_afterSaveRecord);

        MethodDescription formDataSource_beforeExecuteQuery = new MethodDescription("beforeExecuteQuery",false,true);
        formDataSource_beforeExecuteQuery.setModifier(Modifier.PROTECTED);
        formDataSource_beforeExecuteQuery.addParameter("queryTable", QueryTable.class.getSimpleName(),QueryTable.class.getName(), true);
        formDataSourceOverrideMethods.put(formDataSource_beforeExecuteQuery.getMethodName(),formDataSource_beforeExecuteQuery);

        MethodDescription formDataSource_afterExecuteQuery = new MethodDescription("afterExecuteQuery",true,true);
        formDataSource_afterExecuteQuery.setModifier(Modifier.PROTECTED);
        // dataList is declared with the raw simple name List, and java.util.List is imported for
        // it.
        formDataSource_afterExecuteQuery.addParameter("dataList", List.class.getSimpleName(),List.class.getName(), true);
        formDataSourceOverrideMethods.put(formDataSource_afterExecuteQuery.getMethodName(),formDataSource_afterExecuteQuery);

        MethodDescription formDataSource_beforeDeleteRecord = new MethodDescription("beforeDeleteRecord",false,true);
        formDataSource_beforeDeleteRecord.setModifier(Modifier.PROTECTED);
        formDataSource_beforeDeleteRecord.addParameter("record", DravedorRecord.class.getSimpleName(),DravedorRecord.class.getName(), true);
        formDataSourceOverrideMethods.put(formDataSource_beforeDeleteRecord.getMethodName(),formDataSource_beforeDeleteRecord);

        MethodDescription formDataSource_afterDeleteRecord = new MethodDescription("afterDeleteRecord",true,true);
        formDataSource_afterDeleteRecord.setModifier(Modifier.PROTECTED);
        formDataSource_afterDeleteRecord.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(),true);
        formDataSourceOverrideMethods.put(formDataSource_afterDeleteRecord.getMethodName(),formDataSource_afterDeleteRecord);

        // A void per-field hook with five parameters after arg; joinRecord shares its record type
        // with baseRecord, whose entry already adds the import.
        MethodDescription formDataSource_modifiedField = new MethodDescription("modifiedField_",false,true);
        formDataSource_modifiedField.addParameter("oldValue",Object.class.getSimpleName(),Object.class.getName(),false);
        formDataSource_modifiedField.addParameter("newValue",Object.class.getSimpleName(),Object.class.getName(),false);
        formDataSource_modifiedField.addParameter("baseRecord", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(),true);
        formDataSource_modifiedField.addParameter("joinRecord", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(),false);
        formDataSource_modifiedField.addParameter("result", CommandResult.class.getSimpleName(), CommandResult.class.getName(),true);
        formDataSourceOverrideMethods.put(formDataSource_modifiedField.getMethodName(),formDataSource_modifiedField);

        // Built with the one-argument constructor, so it has no CommandArg parameter; it returns
        // Object, and its generated body is return null;.
        MethodDescription formDataSource_dataMethod = new MethodDescription("dataMethod_");
        formDataSource_dataMethod.setReturnType(Object.class.getSimpleName(),null);
        formDataSource_dataMethod.addParameter("record", DravedorRecord.class.getSimpleName(), DravedorRecord.class.getName(),true);
        formDataSourceOverrideMethods.put(formDataSource_dataMethod.getMethodName(),formDataSource_dataMethod);

        MethodDescription formDataSource_openLookup = new MethodDescription("openLookup_",true,true);
        formDataSourceOverrideMethods.put(formDataSource_openLookup.getMethodName(),formDataSource_openLookup);

        MethodDescription formDataSource_lookup = new MethodDescription("lookup_",false,true);
        formDataSource_lookup.addParameter("baseRecord", DravedorRecord.class.getSimpleName(),DravedorRecord.class.getName(), true);
        formDataSource_lookup.addParameter("qt", QueryTable.class.getSimpleName(), QueryTable.class.getName(),true);
        formDataSource_lookup.addParameter("result", FormDataSourceGroupResult.class.getSimpleName(),FormDataSourceGroupResult.class.getName(), true);
        formDataSourceOverrideMethods.put(formDataSource_lookup.getMethodName(),formDataSource_lookup);

        MethodDescription formDataSource_mainForm = new MethodDescription("mainForm_",false,true);
        formDataSource_mainForm.setReturnType(OpenMainFormArg.class.getSimpleName(),OpenMainFormArg.class.getName());
        formDataSource_mainForm.addParameter("openMainFormArg", OpenMainFormArg.class.getSimpleName(),OpenMainFormArg.class.getName(), true);
        formDataSourceOverrideMethods.put(formDataSource_mainForm.getMethodName(),formDataSource_mainForm);

        MethodDescription formDataSource_dataTip = new MethodDescription("dataTip_",false,true);
        formDataSource_dataTip.setReturnType(String.class.getSimpleName(),null);
        formDataSourceOverrideMethods.put(formDataSource_dataTip.getMethodName(),formDataSource_dataTip);

        formDataSourceOverrideMethods.put("activeRecord", new MethodDescription("activeRecord",true,true));
        formDataSourceOverrideMethods.put("clientActiveRecord", new MethodDescription("clientActiveRecord",true,true));
        MethodDescription formDataSource_attachmentUpload = new MethodDescription("attachmentUpload",true,true);
        formDataSource_attachmentUpload.addParameter("attachmentName", String.class.getSimpleName(),String.class.getName(), false);
        formDataSourceOverrideMethods.put(formDataSource_attachmentUpload.getMethodName(),formDataSource_attachmentUpload);

        MethodDescription formDataSource_attachmentDelete = new MethodDescription("attachmentDelete",true,true);
        formDataSource_attachmentDelete.addParameter("attachmentName", String.class.getSimpleName(),String.class.getName(), false);
        formDataSourceOverrideMethods.put(formDataSource_attachmentDelete.getMethodName(),formDataSource_attachmentDelete);

        MethodDescription formDataSource_attachmentRename = new MethodDescription("attachmentRename",true,true);
        formDataSource_attachmentRename.addParameter("originalName", String.class.getSimpleName(),String.class.getName(), false);
        formDataSource_attachmentRename.addParameter("destName", String.class.getSimpleName(),String.class.getName(), false);
        formDataSourceOverrideMethods.put(formDataSource_attachmentRename.getMethodName(),formDataSource_attachmentRename);

        overrideMethods.put("FormDataSource", formDataSourceOverrideMethods);
    }

    /**
     * Collects the public and protected methods of a generated class across the layer chain,
     * starting at modifyLayer and moving to each lower layer. A method found in a higher layer
     * hides one with the same name and parameter types further down. Each entry records the
     * modifier flags, name, qualified parameter types, source text ("" when there is none) and the
     * layer it came from. Any Throwable is logged, and the entries gathered so far are returned.
     */
    @Override
    public List<Map<String, Object>> getTypeImplementMethods(String entityName, String fullyQualifiedName, String modifyLayer) throws Exception {
        log.info("获取已实现方法：type="+fullyQualifiedName);
        List<Map<String, Object>> methods = new ArrayList<>();
        try {

            LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
            LayerDefination layer = layerDefinationManager.getLayer(modifyLayer);

            IJavaProject project = JavaElementHelp.getLayerProject();
            // The layer segment is cut out of the name: a.layers.app.tables.Cust gives prefix
            // a.layers. and suffix tables.Cust, skipping .layers. plus four more characters for
            // the layer name and its dot, so the format becomes a.layers.%s.tables.Cust.
            String prefix = fullyQualifiedName.substring(0,fullyQualifiedName.indexOf(".layers.")+".layers.".length());
            String suffix = fullyQualifiedName.substring(fullyQualifiedName.indexOf(".layers.")+".layers.xxx.".length());
            String format = prefix+"%s."+suffix;
            // A layer name the manager does not know yields null and ends the walk.
            while(layer!=null){
                IType type = null;
                // For a dotted entity name in the plg or app layer, the class is first looked for
                // under the entity's namespace: sol.Cust in layer plg gives
                // sol.layers.plg.tables.Cust. The shared format is the fallback.
                if(entityName.contains(".") && ("plg".equals(layer.getLayerName()) || "app".equals(layer.getLayerName()))) {
                    type = project.findType(String.format("%s.layers.%s.%s", entityName.subSequence(0, entityName.lastIndexOf(".")), layer.getLayerName(), suffix));
                }
                if(type == null || (!type.exists())) {
                    type = project.findType(String.format(format, layer.getLayerName()));
                }
                if(type != null && type.exists()){
                    // Constructors are skipped, and so are methods that are neither public nor
                    // protected.
                    for (IMethod method : type.getMethods()){
                        if(method.isConstructor()){
                            continue;
                        }
                        if(!Modifier.isPublic(method.getFlags()) && !Modifier.isProtected(method.getFlags())){
                            continue;
                        }
                        boolean implment = false;
                        // Linear scan of what the upper layers already contributed. A candidate
                        // must match the name and the parameter count before the more expensive
                        // type comparison, which parses the unit again.
                        for (Map<String, Object> methodDescription : methods) {
                            if(!method.getElementName().equals(methodDescription.get("methodName"))){
                                continue;
                            }
                            String[] parameterTypes = (String[]) methodDescription.get("parameterTypes");
                            ILocalVariable[] parameters = method.getParameters();
                            if(parameterTypes.length!=parameters.length){
                                continue;
                            }

                            implment =  Arrays.equals(parameterTypes,getMethodPatameterTypes(type,method));
                            if(implment){
                                break;
                            }
                        }
                        // Only methods that were not already matched are added, so for each
                        // signature the first layer reached in the walk wins.
                        if(!implment) {
                            Map<String, Object> description = new HashMap<>();
                            description.put("modifier", method.getFlags());
                            description.put("methodName", method.getElementName());
                            String [] parameterTypes = getMethodPatameterTypes(type,method);
                            description.put("parameterTypes",parameterTypes);
                            String source = method.getSource();
                            description.put("content", source==null?"":source);
                            description.put("layer",layer.getLayerName());
                            methods.add(description);
                        }
                    }
                }
                // The lower-layer name checked here marks the bottom of the chain, and reaching it
                // returns the collected list.
                if (layer.getLowerLayer().equals("Dravedor_ERP_No_More_Layer")) {
                    return methods;
                }
                layer = layerDefinationManager.getLayer(layer.getLowerLayer());
            }


        }catch(Throwable e){
            log.error("获取已实现方法异常：type="+fullyQualifiedName,e);
        }
        return methods;
    }

    /**
     * Lists the catalogued hooks for the class's kind that the class lacks. The kind comes from
     * its package: table, form or data-source; any other package only logs a warning and gives an
     * empty list. A hook counts as present when an implemented method from any layer has the same
     * name and identical qualified parameter types. Each result holds the modifier, name and
     * parameter types. An unknown class returns an empty list; unlike getTypeImplementMethods,
     * failures are logged and rethrown.
     */
    @Override
    public List<Map<String, Object>> getTypeUnImplementMethods(String entityName,String fullyQualifiedName,String modifyLayer) throws Exception {
        log.info("获取未实现方法：type="+fullyQualifiedName);

        List<Map<String, Object>> unImplementMethods = new ArrayList<>();
        try {
            IJavaProject project = JavaElementHelp.getLayerProject();

            IType type = project.findType(fullyQualifiedName);
            if (type == null) {
                return unImplementMethods;
            }

            String typePackageName = type.getPackageFragment().getElementName();
            List<Map<String, Object>> implementMethods = getTypeImplementMethods(entityName,fullyQualifiedName,modifyLayer);
            Map<String, MethodDescription> _overrideMethods = null;
            if (LayerUtil.isTablePackage(typePackageName)) {
                _overrideMethods = overrideMethods.get("Table");
            } else if (LayerUtil.isFormPackage(typePackageName)) {
                _overrideMethods = overrideMethods.get("Form");
            } else if (LayerUtil.isFormDataSourcePackage(typePackageName)) {
                _overrideMethods = overrideMethods.get("FormDataSource");
            } else {
                log.warn("无法解析的节点：" + typePackageName);
            }
            if(_overrideMethods !=null) {
                for (Iterator<Map.Entry<String, MethodDescription>> iterator = _overrideMethods.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, MethodDescription> overrideMethod = iterator.next();
                    MethodDescription methodDescription = overrideMethod.getValue();
                    boolean isImplment = false;
                    for (Map<String, Object> method : implementMethods) {
                        // Template names ending in an underscore skip the comparison entirely, so
                        // they are always listed as available.
                        if (methodDescription.getMethodName().endsWith("_")) {
                            continue;
                        }
                        if (methodDescription.getMethodName().equals(method.get("methodName"))) {
                            String[] parameterTypes = (String[]) method.get("parameterTypes");
                            // Example: afterInit with the qualified CommandArg as its only type
                            // counts as present only if an implemented afterInit has exactly that
                            // one parameter type.
                            if (Arrays.equals(methodDescription.getPatameterTypes(), parameterTypes)) {
                                isImplment = true;
                                break;
                            }
                        }
                    }
                    if (!isImplment) {
                        Map<String, Object> description = new HashMap<>();
                        description.put("modifier", methodDescription.getModifier());
                        description.put("methodName", methodDescription.getMethodName());
                        description.put("parameterTypes", methodDescription.getPatameterTypes());
                        unImplementMethods.add(description);
                    }
                }
            }
        }catch (Exception e) {
            log.error("覆盖方法异常", e);
            throw e;
        }
        return unImplementMethods;
    }

    /**
     * Adds a method to the class and then opens it. If the type has an overridable inherited
     * method with the same name and parameter type names, an override stub is generated from it;
     * otherwise the method is built from the catalog, and nodeName completes template names.
     * Unknown classes and binary classes return false without changes. The edits are applied
     * asynchronously, and the return value is that of openMethodInEditor.
     */
    @Override
    public boolean overrideMethod(String fullyQualifiedName,String methodName,String nodeName, String[] parameterTypes, String javadoc) throws Exception {
        log.info("覆盖方法：type="+fullyQualifiedName+", methodName="+methodName+", parameterTypes="+ Arrays.toString(parameterTypes));
        try {
            IJavaProject project = JavaElementHelp.getLayerProject();

            IType type = project.findType(fullyQualifiedName);
            if(type == null || type instanceof BinaryType) {
                log.warn("无效的方法覆盖："+fullyQualifiedName);
                return false;
            }

            // Compilation Unit
            RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
            // Parsing with bindings resolved is needed for the type binding and for the
            // overridable-method lookup.
            CompilationUnit unit = parser.parse(type.getCompilationUnit(),true);
            ITypeBinding typeBinding = ASTNodes.getTypeBinding(unit,type);
            IMethodBinding methodBinding = null;
            // Picks the first overridable method whose name matches and whose parameter type names
            // equal the requested array element by element.
            for (IMethodBinding binding : StubUtility2Core.getOverridableMethods(unit.getAST(), typeBinding, false)) {
                if (binding.getName().equals(methodName)) {
                    if (Arrays.equals(parameterTypes, ASTUtil.getParameterTypeNames(binding))) {
                        methodBinding = binding;
                        break;
                    }
                }
            }

            if(methodBinding!=null){
                overrideMethod(unit,typeBinding,methodBinding,javadoc);
            }else{
                addMethod(type, methodName,nodeName,parameterTypes,javadoc);
            }
        }catch (Exception e) {
            log.error("覆盖方法异常：type="+fullyQualifiedName, e);
            throw e;
        }

        return openMethodInEditor(fullyQualifiedName,methodName,parameterTypes);
    }

    /**
     * Queues opening the class's unit in a Java editor on the UI thread and returns true as soon
     * as the task is queued, without waiting for it. The task switches to the Java perspective,
     * opens and saves the editor, and, when a method is given, moves the caret to each matching
     * declaration. Errors inside the task are only logged. An unknown class returns false.
     */
    @Override
    public boolean openMethodInEditor(String fullyQualifiedName, String methodName, String[] parameterTypes) throws Exception {
        log.info("打开方法：type="+fullyQualifiedName+", methodName="+methodName+", parameterTypes="+ Arrays.toString(parameterTypes));
        try {
            IJavaProject project = JavaElementHelp.getLayerProject();

            IType type = project.findType(fullyQualifiedName);
            if(type == null) {
                log.warn("打开方法异常："+fullyQualifiedName);
                return false;
            }
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    try {
                        PlatformUI.getWorkbench().showPerspective("org.eclipse.jdt.ui.JavaPerspective",  PlatformUI.getWorkbench().getActiveWorkbenchWindow());
                        IEditorPart editorPart = JavaUI.openInEditor(type.getCompilationUnit());
                        editorPart.doSave(null);
                        if(methodName!=null && parameterTypes!=null)
                        {
                            // Placing the caret needs a text editor and a source type; otherwise
                            // the unit is only opened.
                            if (editorPart instanceof ITextEditor && type instanceof SourceType) {
                                ITextEditor editor = (ITextEditor) editorPart;
                                RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
                                CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);
                                // Only the first top-level type of the unit is searched; if that
                                // type is not a TypeDeclaration, the cast fails and the error is
                                // logged.
                                TypeDeclaration typeDeclaration = (TypeDeclaration) unit.types().get(0);
                                for (MethodDeclaration methodDeclaration : typeDeclaration.getMethods()) {
                                    if(methodName.equals(methodDeclaration.getName().getFullyQualifiedName())){
                                        List<SingleVariableDeclaration> parameters = methodDeclaration.parameters();
                                        String [] methodPatameterTypes = new String[parameters.size()];
                                        for (int p = 0; p < parameters.size(); p++) {
                                            SingleVariableDeclaration   variableDeclaration = parameters.get(p);
                                            IVariableBinding resolveBinding = variableDeclaration.resolveBinding();
                                            // A parameter whose binding cannot be resolved leaves
                                            // null in its slot, so it matches only a null in the
                                            // caller's array.
                                            if(resolveBinding != null) {
                                                ITypeBinding binding = resolveBinding.getType();
                                                if (binding != null) {
                                                    methodPatameterTypes[p] = binding.getQualifiedName();
                                                }
                                            }
                                        }
                                        if(Arrays.equals(parameterTypes,methodPatameterTypes)) {
                                            // Length 0 places the caret without selecting
                                            // anything, and the start position includes any
                                            // Javadoc. If several declarations match, each is
                                            // revealed in turn, and the last one ends up shown.
                                            editor.selectAndReveal(methodDeclaration.getStartPosition(),0);
                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        log.error("打开方法异常", e);
                    }
                }
            });
        }catch (Exception e) {
            log.error("打开方法异常", e);
            throw e;
        }
        return true;
    }

    /**
     * Deletes the method of the class identified by its name and resolved qualified parameter
     * types, then reopens the class in the editor without selecting a method. Missing or binary
     * classes return false. A method that cannot be found is only logged, and the class is still
     * opened.
     */
    @Override
    public boolean deleteMethod(String fullyQualifiedName,String methodName, String[] parameterTypes) throws Exception {
        log.info("删除方法：type="+fullyQualifiedName+", methodNmae="+methodName+", patameterTypes="+ Arrays.toString(parameterTypes));
        IJavaProject project = JavaElementHelp.getLayerProject();
        IType type = project.findType(fullyQualifiedName);
        if(type == null){
            log.warn("类型不存在：type="+fullyQualifiedName);
            return false;
        }
        if (type instanceof BinaryType) {
            log.warn("BinaryType方法不能删除方法：type="+fullyQualifiedName);
            return false;
        }

        try {
            RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
            CompilationUnit unit = parser.parse(type.getCompilationUnit(), true);

            ITypeBinding typeBinding = ASTNodes.getTypeBinding(unit,type);

            MethodDeclaration methodDeclaration = null;
            // Only the unit's first top-level type is searched for the method.
            TypeDeclaration typeDeclaration = (TypeDeclaration)unit.types().get(0);
            for (MethodDeclaration declaration : typeDeclaration.getMethods()) {

                if(!declaration.getName().getFullyQualifiedName().equals(methodName)){
                    continue;
                }
                List<SingleVariableDeclaration> parameters = declaration.parameters();
                String [] methodPatameterTypes = new String[parameters.size()];
                for (int p = 0; p < parameters.size(); p++) {
                    SingleVariableDeclaration   variableDeclaration = parameters.get(p);
                    IVariableBinding resolveBinding = variableDeclaration.resolveBinding();
                    if(resolveBinding != null) {
                        ITypeBinding binding = resolveBinding.getType();
                        if (binding != null) {
                            methodPatameterTypes[p] = binding.getQualifiedName();
                        }
                    }
                }
                if(Arrays.equals(parameterTypes,methodPatameterTypes)) {
                    methodDeclaration = declaration;
                    break;
                }
            }

            if(methodDeclaration!=null){
                ICompilationUnit cu = (ICompilationUnit)unit.getJavaElement();
                AST ast = unit.getAST();
                // The method is removed from the body declarations of the node that declares the
                // type binding; the rewrite is computed now but applied later.
                ASTRewrite astRewrite = ASTRewrite.create(ast);
                ASTNode node = unit.findDeclaringNode(typeBinding);

                ChildListPropertyDescriptor property =
                        ((AbstractTypeDeclaration) node).getBodyDeclarationsProperty();
                ListRewrite memberRewriter = astRewrite.getListRewrite(node, property);
                memberRewriter.remove(methodDeclaration,null);

                // The edit is computed against the unit's current text and applied later on the UI
                // thread, so the file must not change in between, or the offsets would no longer
                // fit.
                MultiTextEdit edit = new MultiTextEdit();
                edit.addChild(astRewrite.rewriteAST());

                Display.getDefault().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JavaModelUtil.applyEdit(cu, edit, true, null);
                        }catch (Exception e){
                            log.error("删除方法异常", e);
                        }
                    }
                });
            }else{
                log.warn("方法不存在：type="+fullyQualifiedName+", methodName="+methodName+", patameterTypes="+ Arrays.toString(parameterTypes));
            }
        }catch (Exception e){
            log.error("删除方法异常：type="+fullyQualifiedName, e);
            throw e;
        }
        return openMethodInEditor(fullyQualifiedName,null,null);
    }

    /**
     * Returns the qualified parameter type names of a method. For a source type, the unit is
     * parsed again, the declaration whose source text lies inside the method's source is taken,
     * and each parameter's resolved type supplies its name. For a binary type, the stored
     * signatures are turned into readable names, e.g. Ljava.lang.String; gives java.lang.String.
     * Slots with no declaration or binding stay null, and other type kinds get an array of nulls.
     */
    private String[] getMethodPatameterTypes(IType type,IMethod method) throws JavaModelException{
        String [] parameterTypes = new String[method.getNumberOfParameters()];
        if(type instanceof SourceType){
            String source = ((org.eclipse.jdt.internal.core.CompilationUnit) type.getParent()).getSource();
            RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
            CompilationUnit unit = parser.parse(type.getCompilationUnit(),true);
            TypeDeclaration typeDeclaration = (TypeDeclaration) unit.types().get(0);
            MethodDeclaration methodDeclaration = null;
            for (MethodDeclaration declaration : typeDeclaration.getMethods()) {
                // Each declaration's range is cut from the full unit source and compared as text,
                // so the first declaration whose text matches is the one taken.
                String methodSource = source.substring(declaration.getStartPosition(),declaration.getStartPosition()+declaration.getLength());
                if(method.getSource().contains(methodSource)){
                    methodDeclaration = declaration;
                    break;
                }
            }
            if(methodDeclaration != null){
                List<SingleVariableDeclaration> parameters = methodDeclaration.parameters();
                for (int i=0;i<parameters.size();i++) {
                    SingleVariableDeclaration variableDeclaration = parameters.get(i);
                    IVariableBinding resolveBinding = variableDeclaration.resolveBinding();
                    ITypeBinding binding = resolveBinding.getType();
                    if(binding!=null) {
                        parameterTypes[i] = binding.getQualifiedName();
                    }
                }
            }
        }else if(type instanceof BinaryType){
            ILocalVariable [] parameters = method.getParameters();
            for (int i=0;i<parameterTypes.length;i++){
                parameterTypes[i] = Signature.toString(parameters[i].getTypeSignature());
            }
        }

        return parameterTypes;
    }

    /**
     * Writes an override stub for an inherited method at the end of the type. The stub comes from
     * JDT with comment generation turned off, and a non-blank javadoc argument becomes its
     * Javadoc. CommandArgOption annotations on the overridden method are copied with their boolean
     * and String values. The import edits and the member insertion are combined into one edit,
     * which is applied later on the UI thread.
     */
    private void overrideMethod(CompilationUnit unit, ITypeBinding typeBinding, IMethodBinding overrideMethod,String javadoc) throws CoreException {
        log.debug("overrideMethod：【"+overrideMethod.toString()+"】");
        ICompilationUnit cu = (ICompilationUnit)unit.getJavaElement();
        AST ast = unit.getAST();
        ASTRewrite astRewrite = ASTRewrite.create(ast);
        ImportRewrite importRewrite = CodeStyleConfiguration.createImportRewrite(unit,true);
        ASTNode node = unit.findDeclaringNode(typeBinding);
        ChildListPropertyDescriptor property =
                ((AbstractTypeDeclaration) node).getBodyDeclarationsProperty();
        ListRewrite memberRewriter = astRewrite.getListRewrite(node, property);
        CodeGenerationSettings settings = JavaPreferencesSettings.getCodeGenerationSettings(cu.getJavaProject());
        // Turned off so that the stub carries only the Javadoc given by the caller, if there is
        // one.
        settings.createComments = false;
        MethodDeclaration stub = StubUtility2.createImplementationStub(cu, astRewrite, importRewrite, null, overrideMethod, typeBinding, settings, typeBinding.isInterface(), null);

        // 设置方法注释
        if(StringUtils.isNotBlank(javadoc)) {
            Javadoc doc = ast.newJavadoc();
            TagElement tagComment = ast.newTagElement();
            TextElement text = ast.newTextElement();
            text.setText(javadoc);
            tagComment.fragments().add(text);
            doc.tags().add(tagComment);
            stub.setJavadoc(doc);
        }
        for (IAnnotationBinding annotationBinding :  overrideMethod.getAnnotations()){
            ITypeBinding annotationType = annotationBinding.getAnnotationType();
            if(annotationType!=null) {
                // Only annotations whose erased type is CommandArgOption are copied; any other
                // annotations on the overridden method are left out.
                if(CommandArgOption.class.getName().equals(annotationType.getErasure().getQualifiedName())) {
                    NormalAnnotation annotation = ast.newNormalAnnotation();

                    Name name = ast.newName(annotationBinding.getName());
                    annotation.setTypeName(name);

                    for (IMemberValuePairBinding memberValuePairBinding : annotationBinding.getAllMemberValuePairs()) {
                        // Only pairs whose runtime class is exactly this binding class are copied;
                        // subclasses of it are skipped.
                        if("org.eclipse.jdt.core.dom.MemberValuePairBinding".equals(memberValuePairBinding.getClass().getName())){
                            MemberValuePair memberValuePair = ast.newMemberValuePair();
                            memberValuePair.setName(ast.newSimpleName(memberValuePairBinding.getName()));
                            Object value = memberValuePairBinding.getValue();
                            IMethodBinding methodBinding = memberValuePairBinding.getMethodBinding();
                            ITypeBinding returnTypeBinding = methodBinding.getReturnType();
                            // A primitive member with a Boolean value becomes true or false, and a
                            // String member becomes an escaped string literal. Any other member
                            // type is logged and left out of the annotation.
                            if(returnTypeBinding.isPrimitive() && (value instanceof Boolean)){
                                BooleanLiteral booleanLiteral = ast.newBooleanLiteral((boolean)value);
                                memberValuePair.setValue(booleanLiteral);
                            }else if(String.class.getName().equals(returnTypeBinding.getQualifiedName())){
                                StringLiteral stringLiteral = ast.newStringLiteral();
                                stringLiteral.setLiteralValue((String)value);
                                memberValuePair.setValue(stringLiteral);
                            }else{
                                log.warn("无法解析的MemberValuePair："+memberValuePairBinding);
                                continue;
                            }
                            annotation.values().add(memberValuePair);
                        }
                    }

                    // The annotation goes just before the first public or protected modifier, e.g.
                    // @CommandArgOption(...) public CommandResult x(...); if there is no such
                    // modifier, it goes first.
                    ASTNode nextElement = null;
                    for (Object obj : stub.modifiers()) {
                        if(!(obj instanceof  Modifier)){
                            continue;
                        }
                        Modifier modifier = (Modifier)obj;
                        if(modifier.isPublic() || modifier.isProtected()){
                            nextElement = (ASTNode)obj;
                            break;
                        }
                    }
                    if(nextElement!=null){
                        astRewrite.getListRewrite(stub,MethodDeclaration.MODIFIERS2_PROPERTY).insertBefore(annotation,nextElement,null);
                    }else{
                        astRewrite.getListRewrite(stub,MethodDeclaration.MODIFIERS2_PROPERTY).insertFirst(annotation,null);
                    }

                    // 处理Annotation
                    if(name.isSimpleName()){
                        // getName gives the annotation type's simple name, so the annotation type
                        // is imported to make that name resolve.
                        importRewrite.addImport(annotationType);
                    }
                }
            }
        }


        // The new method goes after all the existing members.
        memberRewriter.insertLast(stub, null);
        MultiTextEdit edit = new MultiTextEdit();
        // The import edits and the member edit are combined so that both reach the file in a
        // single apply.
        TextEdit importEdits = importRewrite.rewriteImports(null);
        edit.addChild(importEdits);
        edit.addChild(astRewrite.rewriteAST());

        // Applied on the UI thread with saving turned on; failures there are only logged, after
        // the caller has already returned.
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    JavaModelUtil.applyEdit(cu, edit, true, null);
                }catch (Exception e){
                    log.warn("覆盖方法异常",e);
                }
            }
        });

    }

    /**
     * Builds a method from the catalog entry for the class's kind and appends it to the type body.
     * If the kind is unknown, or the name is not in that kind's catalog, nothing happens. Template
     * names ending in an underscore get the node name appended: lookup_ with Grid gives
     * lookup_Grid, and with a.b.Grid gives lookup_a_b$Grid. A method whose textual signature
     * already exists throws a RuntimeException, which propagates to overrideMethod.
     */
    private void addMethod( IType type, String methodName, String nodeName,String[] parameterTypes, String javadoc) throws CoreException {
        log.debug("addMethod：【name="+methodName+" types:"+ Arrays.toString(parameterTypes)+"】");
        MethodDescription methodDescription = null;
        if(LayerUtil.isTablePackage(type.getPackageFragment().getElementName())){
            methodDescription = overrideMethods.get("Table").get(methodName);
        }else if(LayerUtil.isFormPackage(type.getPackageFragment().getElementName())){
            methodDescription = overrideMethods.get("Form").get(methodName);
        }else if(LayerUtil.isFormDataSourcePackage(type.getPackageFragment().getElementName())){
            methodDescription = overrideMethods.get("FormDataSource").get(methodName);
        }
        if(methodDescription!=null){
            RefactoringASTParser parser = new RefactoringASTParser(AST.JLS14);
            CompilationUnit unit = parser.parse(type.getCompilationUnit(),true);
            ITypeBinding typeBinding = ASTNodes.getTypeBinding(unit,type);
            AST ast = unit.getAST();
            ASTRewrite astRewrite = ASTRewrite.create(ast);

            ASTNode node = unit.findDeclaringNode(typeBinding);
            ImportRewrite importRewrite = CodeStyleConfiguration.createImportRewrite(unit,true);

            // 新建方法
            MethodDeclaration methodDeclaration;
            // A blank node name or the literal text "null" means no suffix, and names without a
            // trailing underscore ignore the node name.
            if(StringUtils.isNotBlank(nodeName) && methodName.endsWith("_") && !"null".equals(nodeName)){
                String methodFullName = methodName+nodeName;
                if(nodeName.contains(".")){
                    String namespace = nodeName.substring(0,nodeName.lastIndexOf("."));
                    String simpleName = nodeName.substring(nodeName.lastIndexOf(".")+1);
                    methodFullName = methodName + namespace.replace(".","_")+"$"+simpleName;
                }
                methodDeclaration = methodDescription.newMethodDeclaration(ast,methodFullName);
            }else{
                methodDeclaration = methodDescription.newMethodDeclaration(ast,methodName);
            }

            // 设置方法注释
            if(StringUtils.isNotBlank(javadoc)) {
                Javadoc doc = ast.newJavadoc();
                TagElement tagComment = ast.newTagElement();
                TextElement text = ast.newTextElement();
                text.setText(javadoc);
                tagComment.fragments().add(text);
                doc.tags().add(tagComment);
                methodDeclaration.setJavadoc(doc);
            }

            // 判断是否有同样名字和参数的方法
            String methodSignature = getMethodSignature(methodDeclaration);
            // The duplicate check compares source text, e.g. afterInit(CommandArg), against each
            // method of the unit's first top-level type.
            TypeDeclaration typeDeclaration = (TypeDeclaration)unit.types().get(0);
            for (MethodDeclaration method : typeDeclaration.getMethods()) {
                if(methodSignature.equals(getMethodSignature(method))){
                    throw new RuntimeException(String.format("方法【%s】已存在",methodSignature));
                }
            }

            // 处理Import
            for (String importType : methodDescription.getImportTypes()) {
                // Every import listed by the description is requested, and the import rewrite adds
                // only those that are not already present.
                importRewrite.addImport(importType);
            }

            ChildListPropertyDescriptor property =
                    ((AbstractTypeDeclaration) node).getBodyDeclarationsProperty();
            ListRewrite memberRewriter = astRewrite.getListRewrite(node, property);
            memberRewriter.insertLast(methodDeclaration, null);

            MultiTextEdit edit = new MultiTextEdit();
            TextEdit importEdits = importRewrite.rewriteImports(null);
            edit.addChild(importEdits);
            edit.addChild(astRewrite.rewriteAST());
            // The same deferred apply as in overrideMethod.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    try {
                        JavaModelUtil.applyEdit((ICompilationUnit)unit.getJavaElement(), edit, true, null);
                    }catch (Exception e){
                        log.warn("覆盖方法异常",e);
                    }
                }
            });
        }

    }

    /**
     * Renders the name and the parameter type texts, e.g. lookup_Grid(CommandArg, String,
     * QueryTable, FormDataSourceGroupResult); a qualified and a simple spelling of the same type
     * produce different strings.
     */
    private String getMethodSignature(MethodDeclaration methodDeclaration){
        List<SingleVariableDeclaration> parameters = methodDeclaration.parameters();
        String params = parameters.stream().map(p -> p.getType().toString()).collect(Collectors.joining(", "));
        return String.format("%s(%s)",methodDeclaration.getName(),params);
    }

    /**
     * Re-resolves the layer definitions, reconfigures the user library and the source folders
     * through the IDE project manager, and then refreshes the two named projects, in that order.
     */
    @Override
    public void resetEnvironment() {
        LayerDefinationManager layerManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        layerManager.resolveLayers();
        IDEProjectManager eclipseProjectManager = ObjectContainer.getInstance(IDEProjectManager.class);
        eclipseProjectManager.configureUserLibrary();
        eclipseProjectManager.configureSourceDir();
        eclipseProjectManager.refreshProject("LayerProject","DravedorERP");
    }

    /**
     * LayerProject是否存在编译报错
     */
    public boolean isLayerProjectHasCompileError(){
        // Returns true at the first error-severity marker of exactly the Java model problem type
        // anywhere in the layer project. Other problem types, lower severities and markers without
        // a severity (read as -1) do not count. A missing project or any exception gives false.
        try {
            JavaProject javaProject = JavaElementHelp.getLayerProject();
            if(javaProject == null){
                // 项目没导进来
                return false;
            }
            IMarker[] markers = javaProject.getResource().findMarkers(IMarker.PROBLEM,true,IResource.DEPTH_INFINITE);
            for (IMarker marker : markers) {
                if(marker.getAttribute(IMarker.SEVERITY,-1) == IMarker.SEVERITY_ERROR){
                    if(marker.getType().equals(IJavaModelMarker.JAVA_MODEL_PROBLEM_MARKER)) {
                        return true;
                    }
                }
            }
        }catch (Exception e){
            log.error("获取LayerProject是否存在编译报错时，出现异常",e);
        }
        return false;
    }
}
