/*
 * Filters and reorders Eclipse JDT content-assist and quick-fix proposals so that code in layered
 * packages is offered only what its layer may use. handlerJavaContentAssist first drops
 * constructor and type proposals from restricted layer packages through handlerLayerClass. It then
 * reads the parser's assist node by reflection to classify the completion as instance, utility or
 * other, and applies the matching filter. handlerQuickFixProcessor applies the same import checks
 * to quick-fix proposals. Both rely on two tests: a layer-level comparison, and a cross-namespace
 * rule with plugin exceptions. The current package comes from the active workbench editor unless
 * the caller supplies it.
 */
package dravedor.gdt.code;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.gdt.util.Images;
import dravedor.gdt.util.LayerUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.CompletionContext;
import org.eclipse.jdt.core.CompletionProposal;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.rewrite.ImportRewrite;
import org.eclipse.jdt.internal.codeassist.InternalCompletionContext;
import org.eclipse.jdt.internal.codeassist.InternalExtendedCompletionContext;
import org.eclipse.jdt.internal.compiler.ast.CastExpression;
import org.eclipse.jdt.internal.compiler.ast.Expression;
import org.eclipse.jdt.internal.compiler.ast.FieldReference;
import org.eclipse.jdt.internal.compiler.ast.MessageSend;
import org.eclipse.jdt.internal.compiler.ast.NameReference;
import org.eclipse.jdt.internal.compiler.ast.SingleNameReference;
import org.eclipse.jdt.internal.compiler.lookup.Binding;
import org.eclipse.jdt.internal.compiler.lookup.MethodBinding;
import org.eclipse.jdt.internal.compiler.lookup.ReferenceBinding;
import org.eclipse.jdt.internal.compiler.lookup.TypeBinding;
import org.eclipse.jdt.internal.compiler.lookup.VariableBinding;
import org.eclipse.jdt.internal.corext.template.java.SignatureUtil;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.text.correction.proposals.AddImportCorrectionProposal;
import org.eclipse.jdt.internal.ui.text.java.AbstractJavaCompletionProposal;
import org.eclipse.jdt.internal.ui.text.java.JavaMethodCompletionProposal;
import org.eclipse.jdt.internal.ui.text.java.JavaTypeCompletionProposal;
import org.eclipse.jdt.internal.ui.text.java.LazyJavaTypeCompletionProposal;
import org.eclipse.jdt.internal.ui.text.java.MethodProposalInfo;
import org.eclipse.jdt.ui.text.java.IJavaCompletionProposal;
import org.eclipse.jdt.ui.text.java.JavaContentAssistInvocationContext;
import org.eclipse.jdt.ui.text.java.correction.ASTRewriteCorrectionProposal;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.springframework.beans.DirectFieldAccessor;

public class JavaCompletionProposalHnadler {

    /**
     * Shared by all instances; used to log failures that are otherwise swallowed so that the
     * unfiltered proposal list still reaches the editor.
     */
    private static Logger log = Logger.getLogger(JavaCompletionProposalHnadler.class);

    /**
     * Created lazily by getDefaultHandler and reused afterwards; the handler keeps no per-call
     * state, so one instance can serve every request.
     */
    private static JavaCompletionProposalHnadler defaultHandler;


    /**
     * Creates the instance on the first call and returns the same instance on every later call.
     */
    public static JavaCompletionProposalHnadler getDefaultHandler() {
        if (defaultHandler == null) {
            defaultHandler = new JavaCompletionProposalHnadler();
        }
        return defaultHandler;
    }

    /**
     * Entry point for content assist. handlerLayerClass always runs first. The result of
     * getInvokeType then decides which single filter shapes the returned list.
     */
    public List<ICompletionProposal> handlerJavaContentAssist(JavaContentAssistInvocationContext javaContext,
                                                              List<ICompletionProposal> completionProposals) {

        // Any exception falls through to the final return. The caller then gets the list as far as
        // it was filtered, which may already be the output of handlerLayerClass.
        try {
            completionProposals = handlerLayerClass(completionProposals);

            InvokeType invokeType = getInvokeType(javaContext);

            if (invokeType == InvokeType.Instance) {
                return handlerInstanceCompletionProposals(completionProposals);

            } else if (invokeType == InvokeType.Util) {
                return handlerUtilCompletionProposals(completionProposals);
            } else {
                // For ordinary completions, Java proposals are removed when they would reach into
                // a higher layer or across solutions. The remainder is sorted alphabetically by
                // display string, so the JDT relevance order is lost in this branch only.
                completionProposals = completionProposals.stream()
                        .filter(completionProposal -> {
                            if (completionProposal instanceof IJavaCompletionProposal) {
                                IJavaCompletionProposal javaCompletionProposal = (IJavaCompletionProposal) completionProposal;
                                return !this.upLayerPackage(javaCompletionProposal) &&
                                        !this.acrossSolutionRef(javaCompletionProposal);
                            }
                            return true;
                        })
                        .sorted((o1, o2) -> o1.getDisplayString().compareTo(o2.getDisplayString()))
                        .collect(Collectors.toList());
            }

        } catch (Exception e) {
            log.error("处理ICompletionProposal异常", e);
        }

        // Reached on the Instance and Util paths only through their own returns, so here it
        // carries either the sorted Other result or the partially filtered list after an
        // exception.
        return completionProposals;
    }

    /**
     * 处理实例api列表
     */
    private List<ICompletionProposal> handlerInstanceCompletionProposals(List<ICompletionProposal> completionProposals) throws JavaModelException {
        // For a receiver that is a layer instance, static methods and methods LayerUtil marks as
        // utility methods are hidden. Every non-method proposal is kept unchanged.
        List<ICompletionProposal> proposals = new ArrayList<>();


        for (ICompletionProposal proposal : completionProposals) {
            if (proposal instanceof JavaMethodCompletionProposal) {
                JavaMethodCompletionProposal methodProposal = (JavaMethodCompletionProposal) proposal;
                IMethod method = (IMethod) methodProposal.getJavaElement();
                // The cast to IMethod assumes every JavaMethodCompletionProposal wraps a method
                // element; getFlags may throw JavaModelException, which the caller catches.
                if (!Flags.isStatic(method.getFlags())
                        && !LayerUtil.isUtilMethod(method)) {
                    proposals.add(proposal);
                }
            } else {
                proposals.add(proposal);
            }
        }

        return proposals;
    }

    /**
     * 处理工具类api列表
     */
    private List<ICompletionProposal> handlerUtilCompletionProposals(List<ICompletionProposal> completionProposals) throws JavaModelException {

        // For a utility accessor receiver, only non-static utility methods survive. All fields,
        // types and other proposals are dropped, giving an empty list when none match.
        List<ICompletionProposal> proposals = new ArrayList<>();

        for (ICompletionProposal completionProposal : completionProposals) {
            if (completionProposal instanceof JavaMethodCompletionProposal) {
                JavaMethodCompletionProposal methodProposal = (JavaMethodCompletionProposal) completionProposal;

                IMethod method = (IMethod) methodProposal.getJavaElement();
                if (!Flags.isStatic(method.getFlags())
                        && LayerUtil.isUtilMethod(method)) {
                    // Changes the icon on the proposal object itself, so the new image stays on
                    // that instance.
                    methodProposal.setImage(Images.getIcon(method));
                    proposals.add(completionProposal);
                }
            }
        }
        return proposals;
    }


    /**
     * Removes proposals that would introduce a type from a layer package unless LayerUtil reports
     * that the type is hosted by the highest layer. On any exception the original list is returned
     * untouched.
     */
    private List<ICompletionProposal> handlerLayerClass(List<ICompletionProposal> completionProposals) {


        try {

            long start = System.currentTimeMillis();
            // AtomicLong because the filter below runs on a parallel stream; it sums only the
            // milliseconds spent inside the type-proposal checks.
            AtomicLong s = new AtomicLong(0);

            // Order is kept because collect on an ordered parallel stream preserves encounter
            // order.
            List<ICompletionProposal> proposals = completionProposals.parallelStream()
                    .filter(proposal -> {


                        // Non-type proposals: plain method proposals and any other proposal kinds
                        // pass. Only constructor proposals get the layer test.
                        if (!(proposal instanceof JavaTypeCompletionProposal) &&
                                !(proposal instanceof LazyJavaTypeCompletionProposal)) {

                            if (proposal instanceof JavaMethodCompletionProposal) {
                                JavaMethodCompletionProposal methodProposal = (JavaMethodCompletionProposal) proposal;

                                // JDT 不公开提议的 CompletionProposal（LazyJavaCompletionProposal.fProposal）
                                CompletionProposal completionProposal = (CompletionProposal) new DirectFieldAccessor(methodProposal).getPropertyValue("fProposal");


                                // Constructors are the only method proposals that name a layer
                                // type to be instantiated, so every other method is kept
                                // immediately.
                                if (!completionProposal.isConstructor()) {
                                    return true;
                                }

                                char[] declaringTypeSignature = completionProposal.getDeclarationSignature();
                                String declaringType;
                                // A missing declaration signature is treated as java.lang.Object,
                                // whose qualifier is not a layer package, so such constructors are
                                // kept.
                                if (declaringTypeSignature == null) {
                                    declaringType = "java.lang.Object";
                                } else {
                                    declaringType = SignatureUtil.stripSignatureToFQN(String.valueOf(declaringTypeSignature));
                                }

                                // Signature.getQualifier returns the package part of the dotted
                                // name, for example a.b.layers.app for a.b.layers.app.Foo.
                                String qualifier = Signature.getQualifier(declaringType);

                                if (!LayerUtil.isLayerPackage(qualifier)) {
                                    return true;
                                }

                                // A constructor that fails both tests falls out of this block to
                                // the final return false and is removed.
                                if (LayerUtil.isHostingHighestLayer(declaringType)) {
                                    return true;
                                }

                            } else {
                                return true;
                            }
                        } else {


                            // Both type-proposal classes are handled through
                            // AbstractJavaCompletionProposal, which supplies getJavaElement.
                            AbstractJavaCompletionProposal typeProposal = (AbstractJavaCompletionProposal) proposal;

                            IJavaElement javaElement = typeProposal.getJavaElement();
                            // Type proposals whose element cannot be resolved to an IType are
                            // removed rather than kept.
                            if (!(javaElement instanceof IType)) {
                                return false;
                            }

                            long s1 = System.currentTimeMillis();
                            IType type = ((IType) javaElement);

                            // Kept when the type has no package fragment, lives outside layer
                            // packages, or is hosted by the highest layer. Only a lower-hosted
                            // type from a layer package is hidden.
                            if (type.getPackageFragment() == null ||
                                    !LayerUtil.isLayerPackage(type.getPackageFragment().getElementName()) ||
                                    LayerUtil.isHostingHighestLayer(type.getFullyQualifiedName())) {
                                s.addAndGet(System.currentTimeMillis() - s1);
                                return true;
                            } else {
                                s.addAndGet(System.currentTimeMillis() - s1);

                                return false;
                            }

                        }

                        // Reached only by constructor proposals from a layer package that are not
                        // hosted by the highest layer.
                        return false;

                    }).collect(Collectors.toList());

            // Writes to standard output the total filter time in milliseconds, followed by the
            // summed time of the type checks.
            System.out.println(System.currentTimeMillis() - start);

            System.out.println(s.longValue());

            return proposals;

        } catch (Exception e) {
            log.error("处理ICompletionProposal错误", e);
        }

        // Reached only after an exception, so no filtering from this method is applied.
        return completionProposals;
    }


    /**
     * 处理快速提示
     */
    public IJavaCompletionProposal[] handlerQuickFixProcessor(IJavaCompletionProposal[] javaCompletionProposals, String currentPackageName) {
        // Two passes over the quick-fix proposals. The first hides import proposals for layer
        // types not hosted by the highest layer. The second hides imports that go up a layer or
        // across solutions. The current package for the cross-solution test is given by the
        // caller, while the layer test still reads the active editor.
        return Arrays.asList(javaCompletionProposals)
                .parallelStream()
                .filter(javaCompletionProposal -> {

                    if (javaCompletionProposal instanceof AddImportCorrectionProposal) {
                        AddImportCorrectionProposal importCorrectionProposal = ((AddImportCorrectionProposal) javaCompletionProposal);

                        String qualifiedTypeName = importCorrectionProposal.getQualifiedTypeName();

                        // A type name without a dot is in the default package, so it skips the
                        // layer test and is kept.
                        if (qualifiedTypeName.lastIndexOf('.') != -1 &&
                                LayerUtil.isLayerPackage(qualifiedTypeName.substring(0, qualifiedTypeName.lastIndexOf('.')))) {
                            return LayerUtil.isHostingHighestLayer(qualifiedTypeName);
                        }

                    }

                    return true;
                })
                .filter(javaCompletionProposal -> {

                    // An exception in either test is logged as a warning and the proposal is kept,
                    // so one bad proposal cannot empty the list.
                    try {
                        if (this.upLayerPackage(javaCompletionProposal) ||
                                this.acrossSolutionRef(javaCompletionProposal, currentPackageName)) {
                            return false;
                        }
                    } catch (Exception e) {
                        log.warn("代码快速提示处理错误", e);
                    }

                    return true;
                }).toArray(IJavaCompletionProposal[]::new);
    }

    /**
     * Classifies the receiver at the cursor. It returns Instance for a variable, or an accessor
     * result, whose type is in a layer package, and Util for the accessor LayerUtil names as the
     * utility method. Everything else, including any failure, returns Other.
     */
    private InvokeType getInvokeType(JavaContentAssistInvocationContext javaContext) {

        CompletionContext coreContext = javaContext.getCoreContext();

        // 实例的代码提示
        if (coreContext instanceof InternalCompletionContext) {
            try {
                // 获取代码辅助节点
                Expression expression = null;
                // The assist node is internal JDT parser state reached through reflection. It is a
                // FieldReference for receiver.prefix completions and a NameReference for simple
                // names.
                Object obj = this.getAssistNode((InternalCompletionContext) coreContext);

                // For receiver.prefix the receiver expression decides the kind; it is examined
                // after the cast unwrapping below.
                if (obj instanceof FieldReference) {
                    FieldReference fieldReference = (FieldReference) obj;
                    expression = fieldReference.receiver;

                } else if (obj instanceof NameReference) {

                    NameReference nameReference = (NameReference) obj;

                    //变量类型
                    Binding binding = nameReference.binding;

                    // A name is treated as an instance receiver only when it resolves to a
                    // variable whose declared reference type sits in a layer package.
                    if (binding instanceof VariableBinding) {
                        VariableBinding variableBinding = (VariableBinding) binding;

                        TypeBinding typeBinding = variableBinding.type;
                        if (typeBinding instanceof ReferenceBinding) {
                            if (LayerUtil.isLayerPackage(String.valueOf(typeBinding.getPackage().readableName()))) {
                                return InvokeType.Instance;
                            }
                        }
                    }


                    // Name references never reach the accessor test, so a bare name that fails the
                    // variable check is always Other.
                    return InvokeType.Other;
                }

                // Strips nested casts, so ((T) ((U) x)).prefix is judged by x.
                while (expression instanceof CastExpression) {
                    CastExpression castExpression = (CastExpression) expression;
                    expression = castExpression.expression;
                }

                // Matches a call such as T.m(). The receiver must be a simple name, the method
                // must return that same type and take no parameters, and T must be in a layer
                // package. The method's name then picks Util or Instance.
                if (expression instanceof MessageSend) {
                    MessageSend messageSend = (MessageSend) expression;
                    // A receiver that is not a SingleNameReference, such as a qualified name or a
                    // nested call, throws ClassCastException here. The catch below logs it and the
                    // result is Other.
                    SingleNameReference singleName = (SingleNameReference) messageSend.receiver;
                    MethodBinding singletonMethod = messageSend.binding;

                    // debugName equality compares the receiver type with the declared return type,
                    // so an accessor returning a different type is not treated as the singleton
                    // accessor.
                    if (LayerUtil.isLayerPackage(String.valueOf(singleName.resolvedType.getPackage().readableName())) &&
                            singleName.resolvedType.debugName().equals(singletonMethod.returnType.debugName()) &&
                            singletonMethod.parameters.length == 0) {
                        //判断工具类方法名
                        if (LayerUtil.getUtilsMethodName().equals(new String(singletonMethod.constantPoolName()))) {
                            return InvokeType.Util;
                        } else if (LayerUtil.getInstanceMthodName().equals(new String(singletonMethod.constantPoolName()))) {
                            return InvokeType.Instance;
                        }

                    }
                }


            } catch (Exception e) {
                // Reflection failures and missing bindings end here, and the completion is treated
                // as Other.
                log.error(e);
            }

        }

        return InvokeType.Other;
    }

    /**
     * Follows two private fields: extendedContext on the core context, then assistNode on the
     * extended context. Either read throws if the field name is absent from the running JDT
     * version.
     */
    private Object getAssistNode(InternalCompletionContext internalCompletionContext) throws Exception {
        InternalExtendedCompletionContext extendedContext = (InternalExtendedCompletionContext) reflectFieldValue(internalCompletionContext, InternalCompletionContext.class, "extendedContext");
        return reflectFieldValue(extendedContext, InternalExtendedCompletionContext.class, "assistNode");


    }

    private static Object reflectFieldValue(Object obj, Class clazz, String name) throws Exception {

        // getDeclaredField only sees fields declared directly on clazz, not inherited ones, so
        // clazz must be the exact declaring class rather than obj's runtime class.
        Field field = clazz.getDeclaredField(name);

        // Needed because both fields read through here are private JDT internals; without it
        // field.get throws IllegalAccessException.
        field.setAccessible(true);


        return field.get(obj);

    }

    /**
     * 高层包调用低层包的代码，不能提示
     *
     * @return 高层包调用低层包的代码 返回true ，其他返回false
     */
    private boolean upLayerPackage(IJavaCompletionProposal completionProposal) {
        // Three proposal kinds are checked, each by the fully qualified name of the type it would
        // import. Any other kind is never treated as an upward reference.
        if (completionProposal instanceof LazyJavaTypeCompletionProposal) {
            LazyJavaTypeCompletionProposal lazyJavaTypeCompletionProposal = (LazyJavaTypeCompletionProposal) completionProposal;
            String qualifiedTypeName = lazyJavaTypeCompletionProposal.getQualifiedTypeName();
            return this.upLayerPackage(qualifiedTypeName);
        } else if (completionProposal instanceof AddImportCorrectionProposal) {
            AddImportCorrectionProposal addImportCorrectionProposal = (AddImportCorrectionProposal) completionProposal;
            String qualifiedTypeName = addImportCorrectionProposal.getQualifiedTypeName();
            return this.upLayerPackage(qualifiedTypeName);
        } else if (completionProposal instanceof ASTRewriteCorrectionProposal) {
            ASTRewriteCorrectionProposal rewriteCorrectionProposal = (ASTRewriteCorrectionProposal) completionProposal;

            ImportRewrite importRewrite = rewriteCorrectionProposal.getImportRewrite();

            if (importRewrite != null) {
                String[] imports = importRewrite.getAddedImports();

                // Only the first added import is tested; a rewrite that adds several imports is
                // judged by that one alone.
                if (imports.length != 0) {
                    String addImport = imports[0];
                    return this.upLayerPackage(addImport);
                }
            }
        }

        return false;
    }


    /**
     * Returns true when the active editor's package and the target name are both under ".layers."
     * and the editor's layer level is lower than the target's. For example, level 1 against level
     * 2 is blocked, while equal levels pass.
     */
    private boolean upLayerPackage(String typeBindingPackageName) {

        try {
            // No active window, for example when called off the UI thread, means no editor package
            // can be found, so nothing is blocked.
            IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            if (workbenchWindow == null) {
                return false;
            }

            IWorkbenchPage activePage = workbenchWindow.getActivePage();

            IEditorPart activeEditor = activePage.getActiveEditor();
            ICompilationUnit unit = (ICompilationUnit) EditorUtility.getEditorInputJavaElement(activeEditor, false);

            // Assumes the editor holds a compilation unit with a package declaration. A null unit
            // or a default-package file throws an exception that is not a JavaModelException, so
            // the caller has to handle it.
            String packageName = unit.getPackageDeclarations()[0].getElementName();

            // 判断是否在层包中
            if ((!packageName.contains(".layers.") || !typeBindingPackageName.contains(".layers."))) {
                return false;
            }

            // Both arguments pass the ".layers." check above, so extractLayerName always finds its
            // marker here.
            int level = LayerUtil.getLayerLevel(extractLayerName(packageName));

            int typeBindingLevel = LayerUtil.getLayerLevel(extractLayerName(typeBindingPackageName));

            // 当前包层级小于目标包层级时，不能提示
            if (level < typeBindingLevel) {
                return true;
            }

            return false;
        } catch (JavaModelException e) {
            return false;
        }
    }

    private String extractLayerName(String packageName) {
        // Takes the segment directly after ".layers."; for a.b.layers.app.service.Foo the
        // remainder is app.service.Foo and the result is app.
        String temp = packageName.substring(packageName.indexOf(".layers.")
                + ".layers.".length());

        // Requires another dot after the layer segment; a name ending right after it makes indexOf
        // return -1 and substring throw.
        return temp.substring(0, temp.indexOf("."));
    }

    /**
     * 跨解决方案调用
     */
    private boolean acrossSolutionRef(IJavaCompletionProposal completionProposal) {

        // Looks up the current package from the active editor. Any failure, including no window,
        // page or editor, reports no cross-solution reference.
        try {

            // 获取本地包路径
            IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
            ICompilationUnit unit = (ICompilationUnit) EditorUtility.getEditorInputJavaElement(activeEditor, false);

            String packageName = unit.getPackageDeclarations()[0].getElementName();
            return this.acrossSolutionRef(completionProposal, packageName);

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only lazy type proposals and add-import proposals carry a target type name; any other kind
     * is allowed.
     */
    private boolean acrossSolutionRef(IJavaCompletionProposal completionProposal, String currentPackageName) {
        if (completionProposal instanceof LazyJavaTypeCompletionProposal) {
            LazyJavaTypeCompletionProposal lazyJavaTypeCompletionProposal = (LazyJavaTypeCompletionProposal) completionProposal;
            String qualifiedTypeName = lazyJavaTypeCompletionProposal.getQualifiedTypeName();
            return acrossSolutionRef(qualifiedTypeName, currentPackageName);
        } else if (completionProposal instanceof AddImportCorrectionProposal) {

            AddImportCorrectionProposal addImportCorrectionProposal = (AddImportCorrectionProposal) completionProposal;
            String qualifiedTypeName = addImportCorrectionProposal.getQualifiedTypeName();

            return acrossSolutionRef(qualifiedTypeName, currentPackageName);
        }

        return false;
    }


    /**
     * 判断是否为不允许的跨解决方案引用
     *
     * @param typeBindingPackageName 目标类路径
     * @param packageName            提示操作的类路径
     * @return 不允许的跨解决方案引用返回true，其他返回false
     */
    private static boolean acrossSolutionRef(String typeBindingPackageName, String packageName) {

        // The rule applies only when both sides are under ".layers." and neither begins with the
        // shared framework layers prefix. Every other pair is allowed.
        if ((packageName.contains(".layers.") && typeBindingPackageName.contains(".layers."))) {

            // 排除 dravedor.erp.layers 下的包
            if (!packageName.startsWith("dravedor.erp.layers.") &&
                    !typeBindingPackageName.startsWith("dravedor.erp.layers.")) {

                // Namespace is everything before ".layers."; the layer name is the three
                // characters after it, since ".layers." is 8 long. For example, a.b.layers.plg.x
                // gives namespace a.b and layer plg.
                String sourceNamespace = packageName.substring(0, packageName.indexOf(".layers."));
                // Assumes a layer segment of at least three characters; a shorter remainder makes
                // substring throw.
                String sourceLayerName = packageName.substring(sourceNamespace.length() + 8,
                        sourceNamespace.length() + 11);

                String targetNamespace = typeBindingPackageName.substring(0, typeBindingPackageName.indexOf(".layers."));
                String targetLayerName = typeBindingPackageName.substring(targetNamespace.length() + 8,
                        targetNamespace.length() + 11);

                // References inside one namespace are never cross-solution, whatever the layers.
                if (sourceNamespace.equals(targetNamespace)) {
                    return false;
                }

                // 两个不同解决方案的包之间调用
                // plg 层可以调用所属解决方案的 app 层
                if ("plg".equals(sourceLayerName) && "app".equals(targetLayerName)) {
                    // plg to app is allowed only when the plugin definition registered for the
                    // source namespace names the target namespace as its solution.
                    SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
                            .getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(sourceNamespace);

                    if (solutionPluginDefinition != null &&
                            solutionPluginDefinition.getSolutionName().equals(targetNamespace)) {
                        return false;
                    }
                } else if ("ext".equals(sourceLayerName) && "plg".equals(targetLayerName)) { // ext 层可以调用本解决方案插件的 plg 层
                    // The reverse lookup: ext to plg is allowed only when the plugin registered
                    // under the target namespace belongs to the source solution.
                    SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
                            .getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(targetNamespace);

                    if (solutionPluginDefinition != null &&
                            solutionPluginDefinition.getSolutionName().equals(sourceNamespace)) {
                        return false;
                    }
                }

                // Any other pairing between different namespaces, or a failed plugin lookup, is
                // reported as a disallowed reference.
                return true;
            }

        }

        // Pairs outside the layer scheme, or involving the framework's own layers prefix, are
        // never blocked.
        return false;
    }


}
