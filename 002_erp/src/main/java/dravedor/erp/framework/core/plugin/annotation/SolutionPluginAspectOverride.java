package dravedor.erp.framework.core.plugin.annotation;

import dravedor.erp.gotmodel.cls.DravedorClass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 插件Class实体的方法覆盖切面：以插件方法代替应用Class实体中声明的方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SolutionPluginAspectOverride {

	/**
	 * 被切入的应用Class实体类
	 */
	Class<? extends DravedorClass> entityClass();

	/**
	 * 被切入的方法名称，方法参数与插件方法相同
	 */
	String methodName();
}
