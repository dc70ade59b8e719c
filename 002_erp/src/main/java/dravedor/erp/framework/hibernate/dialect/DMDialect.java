/*
 * Extends Hibernate's Oracle 10g dialect, adding identity-column support with the SQL that
 * declares such a column and reads back the generated key.
 */
package dravedor.erp.framework.hibernate.dialect;

import org.hibernate.dialect.Oracle10gDialect;

/**
 * 达梦DM方言：语法兼容Oracle，主键RecId为自增列（IDENTITY）
 */
public class DMDialect extends Oracle10gDialect {

	@Override
	public boolean supportsIdentityColumns() {
		return true;
	}

	@Override
	public String getIdentityColumnString() {
		// Starts the sequence at 1 and steps by 1.
		return "identity(1,1)";
	}

	@Override
	public String getIdentitySelectString() {
		return "select scope_identity()";
	}
}
