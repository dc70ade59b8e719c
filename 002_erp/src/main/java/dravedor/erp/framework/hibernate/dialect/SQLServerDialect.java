package dravedor.erp.framework.hibernate.dialect;

import org.hibernate.dialect.SQLServer2008Dialect;

/**
 * SQL Server方言
 */
public class SQLServerDialect extends SQLServer2008Dialect {
}
