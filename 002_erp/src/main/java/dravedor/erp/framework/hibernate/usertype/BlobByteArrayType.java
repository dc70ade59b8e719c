/*
 * Maps a BLOB column to a Java byte[] for Hibernate, picking the JDBC path from getDialect: with
 * the project's PostgreSQLDialect values are read and written as plain bytes, otherwise through
 * java.sql.Blob. A null value is written as an empty array, never as SQL NULL.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.framework.hibernate.dialect.PostgreSQLDialect;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.hibernate.dialect.Dialect;

/**
 * 映射Blob类型为byte[]类型
 */
public class BlobByteArrayType extends AbstractUserType {

	@Override
	public int[] sqlTypes() {
		return new int[] { java.sql.Types.BLOB };
	}

	@Override
	public Class<?> returnedClass() {
		return byte[].class;
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws org.hibernate.HibernateException, java.sql.SQLException {
		Dialect dialect = this.getDialect();
		if (dialect instanceof PostgreSQLDialect) {// PostgreSQL直接按字节读取
			return rs.getBytes(names[0]);
		}
		// Outside PostgreSQL a SQL NULL comes back as an empty array; Blob positions start at 1,
		// so getBytes(1, length) copies the whole value.
		java.sql.Blob blob = rs.getBlob(names[0]);
		byte[] bytes = null;
		if (blob == null) {
			bytes = new byte[0];
		} else {
			bytes = blob.getBytes(1, (int) blob.length());
		}
		return bytes;
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws org.hibernate.HibernateException, java.sql.SQLException {
		byte[] b = (byte[]) value;
		if (b == null) {
			b = new byte[0];
		}
		Dialect dialect = this.getDialect();
		if (dialect instanceof PostgreSQLDialect) {
			st.setBytes(index, b);// PostgreSQL直接按字节写入
		} else {
			st.setBlob(index, new java.io.ByteArrayInputStream(b), b.length);
		}
	}
}
