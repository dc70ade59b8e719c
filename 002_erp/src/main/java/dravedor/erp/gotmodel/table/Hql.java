/*
 * A marker annotation with the default CLASS retention, so reflection cannot read it at runtime.
 */
package dravedor.erp.gotmodel.table;

/**
 * 标记字符串为HQL语句：GDT对其做语法检查与代码助手，checked为false时不做检查
 */
public @interface Hql {

	boolean checked() default true;
}
