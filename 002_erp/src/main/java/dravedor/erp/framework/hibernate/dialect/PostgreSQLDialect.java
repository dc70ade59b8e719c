package dravedor.erp.framework.hibernate.dialect;

/**
 * PostgreSQL方言
 */
public class PostgreSQLDialect extends org.hibernate.dialect.PostgreSQLDialect {
}
