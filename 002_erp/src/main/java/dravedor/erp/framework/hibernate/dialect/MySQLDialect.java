package dravedor.erp.framework.hibernate.dialect;

import org.hibernate.dialect.MySQL5InnoDBDialect;

/**
 * MySQL / MariaDB（InnoDB）方言
 */
public class MySQLDialect extends MySQL5InnoDBDialect {
}
