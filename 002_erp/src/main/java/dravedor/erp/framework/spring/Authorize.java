/*
 * Runtime annotation on a type that picks the access policy for a WebSocket endpoint, with
 * Authenticated as the default policy.
 */
package dravedor.erp.framework.spring;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * WebSocket端点的访问策略，未修饰的端点需要已登录的用户会话
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Authorize {

	AuthorizePolicy policy() default AuthorizePolicy.Authenticated;
}
