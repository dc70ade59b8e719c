/*
 * Side of a 1:N join that the joined table takes: main or sub.
 */
package dravedor.erp.gotmodel.query;

/**
 * 以主表为视角的连表关系：Main-连入的表为1:N关系的主表（1端），Sub-连入的表为从表（N端）
 */
public enum QueryRelation1N {
	Main,
	Sub
}
