package dravedor.erp.framework.hibernate.hql.ast;

/**
 * 账套会话工厂的HQL翻译器工厂：以AST解析HQL
 */
public class ASTQueryTranslatorFactory extends org.hibernate.hql.ast.ASTQueryTranslatorFactory {
}
