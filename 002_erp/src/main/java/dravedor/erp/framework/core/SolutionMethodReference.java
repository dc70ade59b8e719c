package dravedor.erp.framework.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class实体方法引用其它实体（Table的Util方法、Class）的同签名方法：调用时执行被引用实体的方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SolutionMethodReference {

	/**
	 * 被引用实体的ID
	 */
	String entityId();

	/**
	 * 被引用的方法名称，为空时与当前方法同名
	 */
	String methodName() default "";
}
