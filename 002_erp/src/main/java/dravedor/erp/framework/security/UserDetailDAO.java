package dravedor.erp.framework.security;

/**
 * 用户详细信息的读取，由应用实现并注册到ObjectContainer
 */
public interface UserDetailDAO {

	/**
	 * 按用户Id读取用户详细信息，用户不存在时返回null
	 */
	UserDetail loadUserById(String userId);
}
