/*
 * Base for custom Hibernate types whose values are treated as immutable. It compares and hashes
 * arrays by content, passes values through copy, cache and merge unchanged, and offers the current
 * data area's dialect to subclasses.
 */
package dravedor.erp.framework.hibernate.usertype;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.usertype.UserType;

/**
 * 自定义Hibernate类型的基类：值按不可变对象处理，可取得当前账套所用数据库的方言
 */
public abstract class AbstractUserType implements UserType {

	/**
	 * 当前账套会话工厂的数据库方言
	 */
	protected Dialect getDialect() {
		// Uses the session factory registered under the current thread's data area, so the dialect
		// follows whichever data area the thread is using.
		DravedorHibernateSessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class);
		return ((SessionFactoryImplementor) sessionFactory.getSessionFactory()).getDialect();
	}

	@Override
	public boolean equals(Object x, Object y) {
		// deepEquals compares arrays such as byte[] element by element, and two nulls count as
		// equal.
		return Objects.deepEquals(x, y);
	}

	@Override
	public int hashCode(Object x) {
		// Wrapping the value in an array lets deepHashCode hash an array by its content and a null
		// without throwing.
		return Arrays.deepHashCode(new Object[] { x });
	}

	@Override
	public Object deepCopy(Object value) {
		// Returning the same object is enough only because isMutable reports false.
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Object value) {
		// The cast throws ClassCastException for a non-null value that is not Serializable.
		return (Serializable) value;
	}

	@Override
	public Object assemble(Serializable cached, Object owner) {
		return cached;
	}

	@Override
	public Object replace(Object original, Object target, Object owner) {
		return original;
	}
}
