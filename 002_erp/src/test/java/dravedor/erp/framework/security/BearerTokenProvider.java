/*
 * Accepts an Authorization value only when it starts with Bearer-, and returns the rest as the
 * user id: Bearer-ivy yields ivy, and anything else yields null.
 */
package dravedor.erp.framework.security;

/**
 * 测试用的扩展会话Provider：请求头或参数Authorization为"Bearer-用户Id"
 */
public class BearerTokenProvider extends ExtensionUserSessionProviderHttpImpl {

	public BearerTokenProvider() {
		super("Authorization", true);
	}

	@Override
	protected String validateToken(String token) {
		return token.startsWith("Bearer-") ? token.substring("Bearer-".length()) : null;
	}
}
