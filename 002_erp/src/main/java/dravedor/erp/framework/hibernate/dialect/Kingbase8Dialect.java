package dravedor.erp.framework.hibernate.dialect;

/**
 * 人大金仓Kingbase8方言：兼容PostgreSQL
 */
public class Kingbase8Dialect extends PostgreSQLDialect {
}
