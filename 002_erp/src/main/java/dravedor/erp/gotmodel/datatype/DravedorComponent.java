/*
 * Empty serializable base for dimension-type values, holding only a fixed serialVersionUID.
 */
package dravedor.erp.gotmodel.datatype;

import java.io.Serializable;

/**
 * 维度类型值的基类，层中的维度DataType类为每个数组项提供get/set方法
 */
public abstract class DravedorComponent implements Serializable {

	private static final long serialVersionUID = 1L;
}
