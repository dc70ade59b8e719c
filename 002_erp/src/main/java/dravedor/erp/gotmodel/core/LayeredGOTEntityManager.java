/*
 * Contract for resolving layer classes to entity names, finding the layer that hosts an entity,
 * and creating DataType and form instances. GOTModelManager registers
 * LayeredGOTEntityManagerForSolutionsImpl for it.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;

/**
 * 层中GOT实体与Java类的对照：实体名称、实体所在的层、DataType类的实例
 */
public interface LayeredGOTEntityManager {

	/**
	 * 层中Java类对应的实体名称，方案实体为"&lt;方案名&gt;.&lt;实体名&gt;"
	 */
	String getEntityName(Class<?> entityClass);

	/**
	 * 是否方案（应用、插件、扩展）的实体名称，即带有命名空间
	 */
	boolean isSolutionEntityName(String entityName);

	/**
	 * 实体所在的最上层的层名，实体不存在时返回null
	 */
	String getEntityHostingLayer(EntityType entityType, String entityName);

	/**
	 * Returns an instance of the named DataType's layer class, typed as a string or, in the next
	 * method, a decimal DataType.
	 */
	DravedorString getStringDataType(String dataTypeName);

	DravedorDecimal getDecimalDataType(String dataTypeName);

	/**
	 * 画面的实例（当前层中画面类Form_&lt;画面名&gt;的对象），客户端以layerForm方式调用画面的方法
	 */
	DravedorForm getFormByName(String formName);

	/**
	 * 按Form实体标识取得画面的实例
	 */
	DravedorForm getFormById(String formId);
}
