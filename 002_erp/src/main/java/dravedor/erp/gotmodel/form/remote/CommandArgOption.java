/*
 * Runtime-visible method annotation. By default it submits all editors, the current group and
 * joined components, with prefetch off. The option values are plain strings and are not checked
 * here.
 */
package dravedor.erp.gotmodel.form.remote;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 画面方法的提交配置：editors-提交的输入域（all、none或输入域名称），groups-提交的数据源组（current、none或组别名），
 * joinGroup-是否提交关联组件（yes、no），prefetch-是否预执行
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandArgOption {

	String editors() default "all";

	String groups() default "current";

	String joinGroup() default "yes";

	boolean prefetch() default false;
}
