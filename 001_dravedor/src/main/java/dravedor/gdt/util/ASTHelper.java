/*
 * Finds HQL query strings in Java source that are tied to an @Hql annotation, for both a syntax
 * check and content assist. Cursor lookups parse the text into a JDT DOM tree, take the deepest
 * node at the offset, and climb from a string literal through parentheses, concatenations and some
 * method calls to the declaration or assignment that owns it. They then test that owner, or the
 * variable it assigns, for @Hql. Whole-unit scans apply the same tests to every declaration and
 * assignment to collect the nodes to check. The HQL text is joined from the literals and parsed by
 * one of two ANTLR grammars; the CHECK and ASSIST constants choose the grammar and decide whether
 * the annotation's checked attribute is read.
 */
package dravedor.gdt.util;

import dravedor.gdt.hql.antlr.check.DravedorHqlLexer;
import dravedor.gdt.hql.antlr.check.DravedorHqlParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.apache.log4j.Logger;
import org.eclipse.core.internal.resources.File;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.ICodeAssist;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMemberValuePair;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Annotation;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMemberValuePairBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MarkerAnnotation;
import org.eclipse.jdt.core.dom.MemberValuePair;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NormalAnnotation;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;
import org.eclipse.jdt.internal.core.LocalVariable;
import org.eclipse.jdt.internal.core.ResolvedSourceField;
import org.eclipse.jdt.internal.corext.dom.Selection;
import org.eclipse.jdt.internal.corext.dom.SelectionAnalyzer;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.ui.text.java.ContentAssistInvocationContext;
import org.eclipse.jface.text.BadLocationException;

/**
 * Every member is static and the logger is the only state, so calls need no set order; each cursor
 * lookup reparses the whole source text and nothing is cached between calls.
 */
public class ASTHelper {

    private static Logger log = Logger.getLogger(ASTHelper.class);

    public static final int COMMONTREE_TYPE_CHECK = 1;

    public static final int COMMONTREE_TYPE_ASSIST = 2;

    //@Hql注解名称
    public static final String GQ_ANNOTATION_NAME = "Hql";

    //@Hql注解内是否校验属性
    public static final String GQ_ANNOTAITON_CHECK = "checked";

    /**
     * 使用源码字符串获取当前位置的HQL所属AST节点
     *
     * @param source
     * @param offset
     * @param junit
     * @return
     */
    public static ASTNode getAstNode(String source, int offset, ICompilationUnit junit) {
        //加载代码
        CompilationUnit unit = ASTHelper.parseDomCompilationUnit(source, junit.getElementName());
        // A zero-length selection at the cursor makes getLastCoveringNode return the deepest node
        // whose range encloses the offset, which is the string literal when the cursor sits inside
        // one.
        SelectionAnalyzer analyzer = new SelectionAnalyzer(Selection.createFromStartLength(offset, 0), true);
        //遍历所有节点
        unit.accept(analyzer);
        boolean isHql = false;
        ASTNode node = analyzer.getLastCoveringNode(); //获取包含当前位置的最后节点
        // Only a cursor inside a string literal can give a result; anywhere else the method falls
        // through to return null.
        if (node != null && node instanceof StringLiteral) {
            node = node.getParent();
            // A parenthesised literal, as in ("from A" + "where"), is lifted past every enclosing
            // parenthesis and concatenation, so node ends at whatever holds the whole expression.
            if (node != null && node instanceof ParenthesizedExpression) {
                node = node.getParent();
                while (node instanceof InfixExpression || node instanceof ParenthesizedExpression) {
                    node = node.getParent();
                }
            }
            // A literal that is an operand of a concatenation climbs the same way; for q = "from A
            // " + "where" with the cursor in "where", node goes to the InfixExpression and then to
            // the Assignment.
            if (node != null && node instanceof InfixExpression) {
                node = node.getParent();
                while (node instanceof InfixExpression || node instanceof ParenthesizedExpression) {
                    node = node.getParent();
                }
            }
            // An assignment has no modifiers of its own, so @Hql is looked up on the assigned
            // variable; a variable without it ends the search with null, and on success node stays
            // the Assignment.
            if (node != null && node instanceof Assignment) {
                Assignment assignment = (Assignment) node;
                if (!ASTHelper.getDeclarationNode(assignment,junit,COMMONTREE_TYPE_ASSIST)) {
                    return null;
                }
                isHql = true;
            }
            // The parent of an initializer's fragment carries the annotations; only a local
            // statement or a field is tested, so a fragment under any other parent leaves isHql
            // false. On success node becomes that statement or field.
            if (node != null && node instanceof VariableDeclarationFragment) {
                node = node.getParent();
                if (node != null) {
                    if (node instanceof VariableDeclarationStatement) {
                        VariableDeclarationStatement declarationStatement = (VariableDeclarationStatement) node;
                        List list = declarationStatement.modifiers();
                        if (ASTHelper.isContainsHql(list, COMMONTREE_TYPE_ASSIST)) {
                            isHql = true;
                        }
                    }
                    if (node instanceof FieldDeclaration) {
                        FieldDeclaration fieldNode = (FieldDeclaration) node;
                        List list = fieldNode.modifiers();
                        if (ASTHelper.isContainsHql(list, COMMONTREE_TYPE_ASSIST)) {
                            isHql = true;
                        }
                    }
                }
            } else if (node != null && node instanceof MethodInvocation) { //format()函数
                MethodInvocation methodInvocation = (MethodInvocation) node;
                // A literal passed to a call written as String.format is never treated as HQL,
                // even when the formatted result goes to an @Hql variable.
                if (methodInvocation.getName().toString().equals("format") && methodInvocation.getExpression() != null && methodInvocation.getExpression().toString().equals("String")) {
                    isHql = false;
                } else if (!methodInvocation.arguments().isEmpty()) {
                    ASTNode argNode = (ASTNode) ((MethodInvocation) node).arguments().get(0);
                    // The bounds are strict, so a cursor on the first character of the argument,
                    // such as the opening quote of a literal, does not count; literals in the
                    // second or later arguments never count.
                    if (offset > argNode.getStartPosition() && offset < argNode.getStartPosition() + argNode.getLength()) //如果在第一个参数中，才当做HQL处理
                    {
                        // The call's owner is tested as for a bare literal, so @Hql String q =
                        // build("from A") qualifies when the cursor is inside "from A".
                        node = node.getParent();
                        if (node != null && node instanceof VariableDeclarationFragment) {
                            node = node.getParent();
                            if (node != null) {
                                if (node instanceof VariableDeclarationStatement) {
                                    VariableDeclarationStatement declarationStatement = (VariableDeclarationStatement) node;
                                    List list = declarationStatement.modifiers();
                                    if (ASTHelper.isContainsHql(list, COMMONTREE_TYPE_ASSIST)) {
                                        isHql = true;
                                    }
                                }
                                if (node instanceof FieldDeclaration) {
                                    FieldDeclaration fieldNode = (FieldDeclaration) node;
                                    List list = fieldNode.modifiers();
                                    if (ASTHelper.isContainsHql(list, COMMONTREE_TYPE_ASSIST)) {
                                        isHql = true;
                                    }
                                }
                            }
                        } else if (node != null && node instanceof Assignment) {
                            Assignment assignment = (Assignment) node;
                            if (!ASTHelper.getDeclarationNode(assignment,junit,COMMONTREE_TYPE_ASSIST)) {
                                return null;
                            }
                            isHql = true;
                        }
                    }
                }
            }
        }
        // When isHql is set, node is always a VariableDeclarationStatement, FieldDeclaration or
        // Assignment, which are exactly the types isHql(String, int, ICompilationUnit) accepts.
        if (isHql) {
            return node;
        } else {
            return null;
        }
    }

    /**
     * 获取当前位置的AST节点
     *
     * @param context 操作上下文
     * @return
     */
    public static ASTNode getAstNode(ContentAssistInvocationContext context, ICompilationUnit junit) {
        // The full document text and the invocation offset come from the same document, so tree
        // positions and the offset agree.
        return ASTHelper.getAstNode(context.getDocument().get(), context.getInvocationOffset(), junit);
    }

    /**
     * 通过@Hql进行检查
     * @param list
     * @param type
     * @return
     */
    public static boolean isContainsHql(List list, int type) {
        // A null or empty modifier list means no @Hql.
        if (list == null || list.isEmpty()) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            // Only the normal and marker annotation forms are examined, and names are compared as
            // written, so @Hql matches but a fully qualified @dravedor.erp.gotmodel.table.Hql does
            // not.
            if (list.get(i) instanceof NormalAnnotation) {
                NormalAnnotation normalAnnotation = (NormalAnnotation) list.get(i);
                //若没有@Hql注解
                if (!ASTHelper.GQ_ANNOTATION_NAME.equals(normalAnnotation.getTypeName().toString())) {
                    continue;
                }
                //检查模式下读取checked属性
                if (type == COMMONTREE_TYPE_CHECK) {
                    // Only a checked member written as the literal false disables the annotation;
                    // @Hql(checked = true), other members or no checked member all give true.
                    List<MemberValuePair> values = normalAnnotation.values();
                    for (int j = 0; j < values.size(); j++) {
                        MemberValuePair arg = values.get(j);
                        if (ASTHelper.GQ_ANNOTAITON_CHECK.equals(arg.getName().toString()) && "false".equals(arg.getValue().toString())) {
                            return false;
                        }
                    }
                    return true;
                }
                // In assist mode the first @Hql found decides, without its members being read.
                return true;
            } else if (list.get(i) instanceof MarkerAnnotation) {
                MarkerAnnotation mark = (MarkerAnnotation) list.get(i);
                if (ASTHelper.GQ_ANNOTATION_NAME.equals(mark.getTypeName().toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Java model form of the test, used when no DOM binding is available. Unlike the list version,
     * check mode here rejects any checked value whose text is not true, and any exception while
     * reading the annotations also gives false.
     */
    private static boolean isContainsHql(IAnnotation[] annotations, int type) {
        if(annotations == null || annotations.length == 0){
            return false;
        }
        try {
            for(IAnnotation annotation : annotations){
                //若没有@Hql注解
                if(!ASTHelper.GQ_ANNOTATION_NAME.equals(annotation.getElementName())){
                    continue;
                }
                //检查模式下读取checked属性
               if (COMMONTREE_TYPE_CHECK == type) {
                   for (IMemberValuePair value : annotation.getMemberValuePairs()) {
                       if (ASTHelper.GQ_ANNOTAITON_CHECK.equals(value.getMemberName())) {
                           if (!"true".equals(value.getValue().toString())) {
                               return false;
                           }
                       }
                   }
                   return true;
               }
               return true;
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * True exactly when getAstNode finds an annotated declaration or assignment around the cursor;
     * every node that method returns passes the type test below.
     */
    public static boolean isHql(String source, int offset, ICompilationUnit junit) {
        ASTNode node = ASTHelper.getAstNode(source, offset, junit);
        if (node != null) {
            if (node instanceof VariableDeclarationStatement || node instanceof FieldDeclaration || node instanceof Assignment) {
                return true;
            }
        }
        return false;
    }

    /**
     * 以上下文判断当前是否HQL
     *
     * @param context
     * @return
     */
    public static boolean isHql(ContentAssistInvocationContext context, ICompilationUnit junit) {
        return ASTHelper.isHql(context.getDocument().get(), context.getInvocationOffset(), junit);
    }

    /**
     * @param node
     * @return 判断给定的赋值节点是否HQL节点
     */
    public static boolean getDeclarationNode(Assignment node, ICompilationUnit junit,int type) {
        try {
            Expression leftHandSide = node.getLeftHandSide();
            // Only a plain variable name on the left is resolved; a target such as this.q or a[i]
            // gives false.
            if(!(leftHandSide instanceof SimpleName)){
                return false;
            }
            SimpleName simpleName = (SimpleName) leftHandSide;
            // With a binding, @Hql is matched by its qualified type name and the type argument is
            // not consulted, so a checked value decides in both modes; getAllMemberValuePairs also
            // lists defaulted members, so an unwritten checked takes the annotation type's
            // default.
            IVariableBinding variableBinding = (IVariableBinding) simpleName.resolveBinding();
            if(variableBinding != null){
                for(IAnnotationBinding iAnnotationBinding : variableBinding.getAnnotations()){
                    if("dravedor.erp.gotmodel.table.Hql".equals(iAnnotationBinding.getAnnotationType().getQualifiedName())){
                        for(IMemberValuePairBinding memberValuePair : iAnnotationBinding.getAllMemberValuePairs()){
                            if(ASTHelper.GQ_ANNOTAITON_CHECK.equals(memberValuePair.getName()) && memberValuePair.getValue() != null){
                                return "true".equals(memberValuePair.getValue().toString());
                            }
                        }
                        // An @Hql with no checked pair counts as enabled.
                        return true;
                    }
                }
                // A resolved variable without @Hql is not HQL, and the codeSelect lookup below is
                // skipped.
                return false;
            }
            //无绑定信息时，通过代码选择查找变量定义
            IJavaElement[] unitElements = ((ICodeAssist) junit).codeSelect(node.getStartPosition(),node.getLeftHandSide().toString().length());
            if(unitElements == null || unitElements.length == 0){
                return false;
            }
            // Only the first match is used; fields and local variables are the only element kinds
            // inspected, and any other kind gives false.
            IJavaElement element = unitElements[0];
            if(element instanceof ResolvedSourceField){
                ResolvedSourceField field = (ResolvedSourceField) element;
                IAnnotation[] annotations = field.getAnnotations();
                return ASTHelper.isContainsHql(annotations, type);
            }else if(element instanceof LocalVariable){
                LocalVariable localVariable = (LocalVariable) element;
                IAnnotation[] annotations = localVariable.getAnnotations();
                return ASTHelper.isContainsHql(annotations, type);
            }
            return false;
        }catch (Exception e){
            // Failures are logged and reported as not HQL, so callers never receive an exception
            // from this method.
            JavaPlugin.logErrorMessage("查找HQL定义失败：" + e.getMessage());
            return false;
        }
    }

    /**
     * 根据AST位置获取HQL节点
     *
     * @param source
     * @param offset
     * @return
     */
    public static ASTNode getHqlNode(String source, int offset, ICompilationUnit junit) {
        //加载代码
        CompilationUnit unit = ASTHelper.parseDomCompilationUnit(source, junit.getElementName());
        SelectionAnalyzer analyzer = new SelectionAnalyzer(Selection.createFromStartLength(offset, 0), true);
        unit.accept(analyzer);

        boolean isHql = false;
        // aftnode trails one step behind node, so when the climb stops it holds the topmost
        // literal, parenthesis or concatenation below the owner: the HQL expression itself rather
        // than its declaration.
        ASTNode aftnode = null;
        ASTNode node = analyzer.getLastCoveringNode(); //获取包含当前位置的最后节点
        if (node != null && node instanceof StringLiteral) {
            aftnode = node;
            //查询父节点
            node = node.getParent();
            if (node != null && node instanceof ParenthesizedExpression) {
                aftnode = node;
                node = node.getParent();
                while (node instanceof InfixExpression || node instanceof ParenthesizedExpression) {
                    aftnode = node;
                    node = node.getParent();
                }
            }
            if (node != null && node instanceof InfixExpression) {
                aftnode = node;
                node = node.getParent();
                while (node instanceof InfixExpression || node instanceof ParenthesizedExpression) {
                    aftnode = node;
                    node = node.getParent();
                }
            }
            if (node != null && node instanceof Assignment) {
                // Unlike getAstNode, a string assigned to a plain variable is returned without
                // testing the variable for @Hql.
                return aftnode;
            }
            if (node != null && node instanceof VariableDeclarationFragment) {
                node = node.getParent();
                if (node != null) {
                    if (node instanceof VariableDeclarationStatement) {
                        VariableDeclarationStatement declarationStatement = (VariableDeclarationStatement) node;
                        List list = declarationStatement.modifiers();
                        if (ASTHelper.isContainsHql(list, COMMONTREE_TYPE_ASSIST)) {
                            isHql = true;
                        }
                    }
                    if (node instanceof FieldDeclaration) {
                        FieldDeclaration fieldNode = (FieldDeclaration) node;
                        List list = fieldNode.modifiers();
                        if (ASTHelper.isContainsHql(list, COMMONTREE_TYPE_ASSIST)) {
                            isHql = true;
                        }
                    }
                }
            } else if (node != null && node instanceof MethodInvocation) { //format()函数
                // Calls are not screened here: String.format is not excluded and the cursor may be
                // in any argument, and aftnode stays the string expression inside the call, not
                // the call.
                node = node.getParent();
                if (node != null && node instanceof VariableDeclarationFragment) {
                    node = node.getParent();
                    if (node != null) {
                        if (node instanceof VariableDeclarationStatement) {
                            VariableDeclarationStatement declarationStatement = (VariableDeclarationStatement) node;
                            List list = declarationStatement.modifiers();
                            if (ASTHelper.isContainsHql(list, COMMONTREE_TYPE_ASSIST)) {
                                isHql = true;
                            }
                        }
                        if (node instanceof FieldDeclaration) {
                            FieldDeclaration fieldNode = (FieldDeclaration) node;
                            List list = fieldNode.modifiers();
                            if (ASTHelper.isContainsHql(list, COMMONTREE_TYPE_ASSIST)) {
                                isHql = true;
                            }
                        }
                    }
                } else if (node != null && node instanceof Assignment) {
                    Assignment assignment = (Assignment) node;
                    // A string passed through a call into an assignment still needs an annotated,
                    // enabled variable, otherwise the lookup ends with null.
                    if (!ASTHelper.getDeclarationNode(assignment,junit,COMMONTREE_TYPE_ASSIST)) {
                        return null;
                    }
                    isHql = true;
                }
            }
        }
        // For @Hql String q = "from A " + "where x" with the cursor in "where x", node climbs from
        // the literal to the InfixExpression, fragment and statement, and the InfixExpression is
        // returned.
        if (isHql) {
            return aftnode;
        } else {
            return null;
        }
    }

    public static ASTNode getHqlNode(ContentAssistInvocationContext context, ICompilationUnit junit) {
        // Same document text and offset as the other context overloads, so the returned node's
        // positions are document offsets.
        return  ASTHelper.getHqlNode(context.getDocument().get(),context.getInvocationOffset(),junit);
    }

    /**
     * 取当前位置的HQL
     *
     * @param content
     * @return
     */
    public static String getHql(ContentAssistInvocationContext content, ICompilationUnit junit) {
        ASTNode node = ASTHelper.getHqlNode(content,junit);
        String hql = "";
        if (node instanceof StringLiteral) {
            StringLiteral strNode = (StringLiteral) node;
            // A single literal gives its unescaped value.
            hql = strNode.getLiteralValue();
        } else if (node instanceof InfixExpression) {
            InfixExpression infixNode = (InfixExpression) node;
            final List<StringLiteral> childNode = new ArrayList<StringLiteral>();
            // The visitor collects literals in source order and skips every other operand, so
            // "from A " + alias + " where" yields "from A  where"; any other node type, including
            // null, leaves the empty string.
            infixNode.accept(new ASTVisitor() {
                public boolean visit(StringLiteral node) {
                    childNode.add(node);
                    return false;
                }
            });
            for (StringLiteral strnode : childNode) {
                hql += strnode.getLiteralValue();
            }
            return hql;
        }
        return hql;
    }

    /**
     * 取当前位置HQL起始地址
     *
     * @return
     */
    public static int getStartPosition(ContentAssistInvocationContext content, ICompilationUnit junit) {
        ASTNode node = ASTHelper.getHqlNode(content,junit);
        // -1 means the cursor is not inside an HQL string; otherwise this is the document offset
        // where the expression starts, which for a literal is its opening quote.
        if (node != null) {
            return node.getStartPosition();
        }
        return -1;
    }

    public static String getHql(ASTNode node) {
        String hql = "";
        // Same joining rule as the context overload, for a node found by other means such as
        // findHqlNode.
        if (node instanceof StringLiteral) {
            StringLiteral snode = (StringLiteral) node;
            hql = snode.getLiteralValue();
        } else if (node instanceof InfixExpression) {
            final List<StringLiteral> childs = new ArrayList<StringLiteral>();
            node.accept(new ASTVisitor() {
                public boolean visit(StringLiteral node) {
                    childs.add(node);
                    return false;
                }
            });
            for (StringLiteral snode : childs) {
                hql += snode.getLiteralValue();
            }
            return hql;
        }
        return hql;
    }

    /**
     * 查找当前AST节点下所有StringLiteral型节点
     *
     * @param node
     * @return
     */
    public static List<StringLiteral> getAllChildNode(ASTNode node) {
        final List<StringLiteral> list = new ArrayList<StringLiteral>();
        // Literals come back in source order; a parenthesised expression or any other node type
        // gives an empty list.
        if (node instanceof StringLiteral) {
            list.add((StringLiteral) node);
        } else if (node instanceof InfixExpression) {
            node.accept(new ASTVisitor() {
                public boolean visit(StringLiteral node) {
                    list.add(node);
                    return false;
                }
            });
        }
        return list;
    }

    /**
     * 取当前HQL相对偏移（HQL开始算起）
     *
     * @param content
     * @return
     */
    public static int getRelativeIndex(ContentAssistInvocationContext content, ICompilationUnit junit) {
        int index = -1;
        // Parsed here but read only in the concatenation branch, to find the literal the cursor is
        // in.
        CompilationUnit unit = ASTHelper.parseDomCompilationUnit(content.getDocument().get(), junit.getElementName());
        final int position = content.getInvocationOffset();
        ASTNode node = ASTHelper.getHqlNode(content,junit);
        //1. 最简单的字符串常量
        if (node instanceof StringLiteral) {
            try {
                // The raw text between the opening quote and the cursor is read, so escape
                // sequences count by their source characters. For a literal at 100 and the cursor
                // at 105, get(101, 4) returns from and index is 3: the position of the last
                // character before the cursor, or -1 right after the quote.
                String hql = content.getDocument().get(node.getStartPosition() + 1, content.getInvocationOffset() - node.getStartPosition() - 1);
                index = hql.length() - 1;
            } catch (BadLocationException e) {
                Logger.getLogger(ASTHelper.class).error("", e);
            }
        }
        //2. 相加字符
        else if (node instanceof InfixExpression) {
            InfixExpression infixNode = (InfixExpression) node;

            final List<StringLiteral> childNode = new LinkedList<StringLiteral>();
            infixNode.accept(new ASTVisitor() {
                public boolean visit(StringLiteral node) {
                    // Only literals that end strictly before the cursor are kept; the literal
                    // holding the cursor is added afterwards from its raw text.
                    if (position > node.getStartPosition() + node.getLength()) {
                        childNode.add(node);
                    }
                    return false;
                }
            });

            String hql = "";
            for (StringLiteral strnode : childNode) {
                hql += strnode.getLiteralValue();
            }

            //最后不完整的字符串
            SelectionAnalyzer analyzer = new SelectionAnalyzer(Selection.createFromStartLength(position, 0), true);
            unit.accept(analyzer);
            ASTNode coveringNode = analyzer.getLastCoveringNode(); //获取包含当前位置的最后节点
            try {
                // The covering literal contributes its text from after its opening quote up to the
                // cursor. For "from A " + "where" with wh typed, the full literal gives from A  (7
                // characters), adding wh makes "from A wh", and index is 8.
                hql += content.getDocument().get(coveringNode.getStartPosition() + 1, position - coveringNode.getStartPosition() - 1);
            } catch (BadLocationException e) {
                Logger.getLogger(ASTHelper.class).error("", e);
            }
            index = hql.length() - 1;
        }
        // -1 when the cursor is not in an HQL string, or when reading the document fails in the
        // single-literal branch.
        return index;
    }

    public static List<ASTNode> findCheckHqlNode(final ICompilationUnit junit) {
        final List<ASTNode> nodes = new ArrayList<ASTNode>();
        // 组件解析性能，提前取消解析
        try {
            // A source that never mentions the qualified annotation name returns no nodes without
            // parsing; if reading the source fails here, the error is logged and parsing is still
            // tried.
            if (!junit.getSource().contains("dravedor.erp.gotmodel.table.Hql")) {
                return nodes;
            }
        } catch (Exception e) {
            ASTHelper.log.error("", e);
        }
        //解析文件
        try {
            // Parsed from the source string, so node positions index the same text the quick check
            // read.
            CompilationUnit domUnit = ASTHelper.parseDomCompilationUnit(junit.getSource(), junit.getElementName());
            domUnit.accept(new ASTVisitor() {
                public boolean visit(VariableDeclarationStatement node) {
                    // A declaration qualifies when @Hql is enabled in check mode and an equals
                    // sign appears anywhere in its printed form, as an initializer gives.
                    // Returning false means nothing inside any local declaration statement is
                    // visited.
                    if (ASTHelper.isContainsHql(node.modifiers(), COMMONTREE_TYPE_CHECK) && node.toString().indexOf("=") != -1) {
                        nodes.add(node);
                    }
                    return false;
                }

                public boolean visit(FieldDeclaration node) {
                    // Fields follow the same rule; returning false keeps strings inside a field's
                    // initializer from being visited again.
                    if (ASTHelper.isContainsHql(node.modifiers(), COMMONTREE_TYPE_CHECK) && node.toString().indexOf("=") != -1) {
                        nodes.add(node);
                    }
                    return false;
                }

                public boolean visit(Assignment node){
                    // An assignment qualifies when its target variable carries an enabled @Hql;
                    // assignments nested in its right side are not visited.
                    if(ASTHelper.getDeclarationNode(node, junit, COMMONTREE_TYPE_CHECK)){
                        nodes.add(node);
                    }
                    return false;
                }

                @Override
                public boolean visit(LambdaExpression node) {
                    // Only the lambda body is walked, so its parameters are skipped, and
                    // assignments inside the body are still found.
                    node.getBody().accept(this);
                    return false;
                }
            });
        } catch (JavaModelException e) {
            ASTHelper.log.debug("搜索语法检查Hql节点异常",e);
        }
        return nodes;
    }

    /**
     * 在ICompilationUnit搜索Hql节点
     * @param unit
     * @return
     */
    public static List<ASTNode> findHQLNode(final ICompilationUnit unit) {

        final List<ASTNode> nodes = new ArrayList<ASTNode>();

        // 组件解析性能，提前取消解析
        try {
            if (!unit.getSource().contains("dravedor.erp.gotmodel.table.Hql")) {
                return nodes;
            }

            // Unlike findCheckHqlNode, the parser reads the compilation unit itself, so positions
            // refer to its buffer, which is the text getDeclarationNode's codeSelect uses. Any
            // exception is logged and whatever nodes were collected before it are returned.
            ASTParser parser = ASTParser.newParser(AST.JLS14);
            parser.setResolveBindings(true);
            parser.setSource(unit);
            parser.setUnitName(unit.getElementName());
            CompilationUnit domUnit = (CompilationUnit) parser.createAST(null);
            domUnit.accept(new ASTVisitor() {
                public boolean visit(VariableDeclarationStatement node) {
                    if (ASTHelper.isContainsHql(node.modifiers(), COMMONTREE_TYPE_CHECK) && node.toString().indexOf("=") != -1) {
                        nodes.add(node);
                    }
                    return false;
                }

                public boolean visit(FieldDeclaration node) {
                    if (ASTHelper.isContainsHql(node.modifiers(), COMMONTREE_TYPE_CHECK) && node.toString().indexOf("=") != -1) {
                        nodes.add(node);
                    }
                    return false;
                }

                public boolean visit(Assignment node){
                    if(ASTHelper.getDeclarationNode(node, unit, COMMONTREE_TYPE_CHECK)){
                        nodes.add(node);
                    }
                    return false;
                }

                @Override
                public boolean visit(LambdaExpression node) {
                    node.getBody().accept(this);
                    return false;
                }
            });
        } catch (Exception e) {
            ASTHelper.log.error("", e);
        }
        return nodes;
    }

    /**
     * 从当前节点上向下搜索Hql定义节点
     * @param node 开始搜索点
     * @return 找到则返回该节点，否则返回空
     */
    public static ASTNode findHqlNode(ASTNode node){
        List<ASTNode> list = new ArrayList<ASTNode>();
        node.accept(new HqlNodeFinder(list));
        if (list.isEmpty()) {
            return null;
        }
        // Every add in HqlNodeFinder requires an empty list, so the list holds at most one node
        // and the result is the first candidate met in preorder from the start node, which is
        // itself visited.
        return list.get(list.size() - 1); //取最后找到的节点
    }

    /**
     * 基于源码字符串，建立AST
     *
     * @param content
     * @return
     */
    public static CompilationUnit parseDomCompilationUnit(String content, String unitName) {
        // With a char[] source, binding resolution needs the unit name; no project or classpath is
        // set, so resolveBinding can return null on these trees, which getDeclarationNode handles.
        ASTParser p = ASTParser.newParser(AST.JLS14);
        p.setKind(ASTParser.K_COMPILATION_UNIT);
        p.setSource(content.toCharArray());
        p.setResolveBindings(true);
        p.setUnitName(unitName);
        return (CompilationUnit) p.createAST(null);
    }


    /**
     * 基于ICompilationUnit对象，建立AST
     *
     * @param compilationUnit
     * @return
     */
    public static CompilationUnit parseDomCompilationUnit(ICompilationUnit compilationUnit) {
        // The compilation unit supplies its own name and project, so no unit name is set.
        ASTParser p = ASTParser.newParser(AST.JLS14);
        p.setKind(ASTParser.K_COMPILATION_UNIT);
        p.setSource(compilationUnit);
        p.setResolveBindings(true);
        return (CompilationUnit) p.createAST(null);
    }

    @SuppressWarnings("rawtypes")
    public static CommonTree getAntlrTree(String hql, int type) throws Exception {
        // Any type other than the two mode constants returns null.
        CommonTree tree = null;
        CharStream charStream = new ANTLRStringStream(hql);
        if (type == COMMONTREE_TYPE_CHECK) { //检查
            DravedorHqlLexer lexer = new DravedorHqlLexer(charStream);
            TokenStream tokenStream = new CommonTokenStream(lexer);

            // A fresh shared state is created per call, so error counts never carry over between
            // parses.
            RecognizerSharedState recognizerSharedState = new RecognizerSharedState();
            DravedorHqlParser parser = new DravedorHqlParser(tokenStream, recognizerSharedState);

            DravedorHqlParser.statement_return ret = null;
            ret = parser.statement();

            // The ANTLR parser reports errors and recovers, still returning a tree, so the error
            // count is checked before the tree is accepted.
            if (parser.getNumberOfSyntaxErrors() > 0) {
                throw new RuntimeException("HQL语法结构错误");
            }
            tree = ret.getTree();
        } else if (type == COMMONTREE_TYPE_ASSIST) { //助手
            dravedor.gdt.hql.antlr.assist.DravedorHqlLexer lexer = new dravedor.gdt.hql.antlr.assist.DravedorHqlLexer(charStream);
            TokenStream tokenStream = new CommonTokenStream(lexer);
            dravedor.gdt.hql.antlr.assist.DravedorHqlParser parser = new dravedor.gdt.hql.antlr.assist.DravedorHqlParser(tokenStream);
            dravedor.gdt.hql.antlr.assist.DravedorHqlParser.statement_return ret = null;
            try {
                // Syntax errors and parser exceptions are both wrapped in one RuntimeException
                // with the cause attached.
                ret = parser.statement();
                if (parser.getNumberOfSyntaxErrors() > 0) {
                    throw new Exception();
                }
                tree = ret.getTree();
            } catch (Exception e) {
                throw new RuntimeException("ANTLR解析hql语句出错", e);
            }
        }
        return tree;
    }

    /**
     * 遍历抽象语法树，求出起始位置加字符串长度的最大值
     *
     * @param tree
     * @return
     */
    public static int getCommonTreeEndIndex(CommonTree tree) {
        // Only leaves contribute: each gives its column plus its text length and the maximum wins.
        // For leaves from at 0 and A at 5 the result is max(4, 6) = 6; a childless root is
        // measured itself. The column is within the token's line, so for multi-line text the value
        // is not an offset into the whole string.
        int length = 0;
        if (tree.getChildCount() != 0) {
            List<CommonTree> list = tree.getChildren();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getChildCount() != 0) {
                    length = (length > getCommonTreeEndIndex(list.get(i)) ? length : getCommonTreeEndIndex(list.get(i)));
                } else {
                    int temp = list.get(i).getCharPositionInLine() + list.get(i).getText().length();
                    length = (length > temp ? length : temp);
                }
            }
            return length;
        } else {
            int temp = tree.getCharPositionInLine() + tree.getText().length();
            length = (length > temp ? length : temp);
            return length;
        }
    }

    public static ICompilationUnit getCompilationUnit(IResource resource) {
        // Only files with the java extension that are instances of the resources File class are
        // converted; folders, projects, other extensions and other IResource types give null.
        if (resource == null || resource.getType() != IResource.FILE) {
            return null;
        }
        if (!"java".equals(resource.getFileExtension())) {
            return null;
        }
        if (resource instanceof File) {
            File file = ((File) resource);
            return JavaCore.createCompilationUnitFrom(file);
        }
        return null;
    }

    public static void main(String[] args) throws Exception {

    }

    /**
     * Records the first HQL-looking expression reached: a literal not directly under an
     * annotation, a concatenation, or a parenthesised expression. The shared list doubles as the
     * found flag, since every add requires it to be empty.
     */
    private static class HqlNodeFinder extends ASTVisitor {
        private final List list;

        HqlNodeFinder(List list) {
            this.list = list;
        }

        @Override
        public boolean visit(StringLiteral node) {
            // Literals directly under an annotation, such as the argument of a single-member
            // annotation, are ignored.
            if (list.isEmpty() && !(node.getParent() instanceof Annotation)) {
                list.add(node);
            }
            return false;
        }

        @Override
        public boolean visit(Assignment node) {
            // An assignment is searched with its own visitor, which also enters parentheses and
            // String.format calls, so q = String.format("from %s", t) records the format string.
            node.accept(new ASTVisitor() {

                @Override
                public boolean visit(InfixExpression node1) {
                    if (list.isEmpty()) {
                        list.add(node1);
                    }
                    return false;
                }

                @Override
                public boolean visit(StringLiteral node2) {
                    if (list.isEmpty() && !(node2.getParent() instanceof Annotation)) {
                        list.add(node2);
                    }
                    return false;
                }
            });
            return false;
        }

        @Override
        public boolean visit(InfixExpression node) {
            // The whole concatenation is recorded and its operands are not visited.
            if (list.isEmpty()) {
                list.add(node);
            }
            return false;
        }

        @Override
        public boolean visit(ParenthesizedExpression node) {
            // A parenthesised expression is recorded whole, without looking inside it.
            if (list.isEmpty()) {
                list.add(node);
            }
            return false;
        }

        @Override
        public boolean visit(MethodInvocation node) {
            // 去掉String.format()语句
            if (node.getName().toString().equals("format") && node.getExpression() != null
                    && node.getExpression().toString().equals("String"))
                return false;
            // Other calls are entered, so a literal argument such as the one in build("from A")
            // can be recorded.
            return true;
        }
    }
}
