/*
 * Implements the layer lookups. GOTHelper supplies names, the layer chain from
 * LayeredGOTLocatorImpl gives hosting layers, LayerClassLocator finds classes, and GOTManager
 * holds entity metadata. Forms are created through ObjectContainer.newLayeredInstance. DataTypes
 * are built by reflection from a class name assembled from the namespace, the entity's modified
 * layer and its simple name.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.util.List;

/**
 * 层链中基础层与方案层的GOT实体对照
 */
public class LayeredGOTEntityManagerForSolutionsImpl implements LayeredGOTEntityManager {

	@Override
	public String getEntityName(Class<?> entityClass) {
		// Walks superclasses as GOTHelper.getEntity does, but returns the first name that can be
		// derived without checking GOTManager.
		for (Class<?> cls = entityClass; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
			String entityName = GOTHelper.getEntityName(cls.getName());
			if (entityName != null)
				return entityName;
		}
		return null;
	}

	@Override
	public boolean isSolutionEntityName(String entityName) {
		// A dot marks a namespace prefix: "myapp.Item" is a solution name, while "Item" is not.
		return entityName != null && entityName.contains(".");
	}

	@Override
	public String getEntityHostingLayer(EntityType entityType, String entityName) {
		List<LayerDefination> layerChain = LayeredGOTLocatorImpl.getLayerChain();
		// The chain runs bottom to top, so scanning backwards returns the uppermost layer that has
		// a file for this entity.
		for (int i = layerChain.size() - 1; i >= 0; i--) {
			if (layerChain.get(i).getEntityFile(entityType, entityName) != null)
				return layerChain.get(i).getLayerName();
		}
		return null;
	}

	@Override
	public DravedorString getStringDataType(String dataTypeName) {
		// The cast throws ClassCastException if the DataType's class is not a DravedorString.
		return (DravedorString) newDataType(dataTypeName);
	}

	@Override
	public DravedorDecimal getDecimalDataType(String dataTypeName) {
		return (DravedorDecimal) newDataType(dataTypeName);
	}

	@Override
	public DravedorForm getFormByName(String formName) {
		Class<?> formClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Form, formName);
		return (DravedorForm) ObjectContainer.newLayeredInstance(formClass);
	}

	@Override
	public DravedorForm getFormById(String formId) {
		GOT_Entity form = ObjectContainer.getInstance(GOTManager.class).getEntity(formId);
		// An unknown id and the id of a non-Form entity raise the same not-found error.
		if (form == null || form.getEntityType() != EntityType.Form)
			throw new ERPException(ERPExceptionType.ERROR, String.format("Form【%s】不存在", formId));
		return getFormByName(form.getName());
	}

	/**
	 * DataType在层中的类"&lt;命名空间&gt;.layers.&lt;层&gt;.datatypes.DataType_&lt;实体名&gt;"的实例
	 */
	private Object newDataType(String dataTypeName) {
		GOT_Entity dataType = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.DataType, dataTypeName);
		if (dataType == null)
			throw new ERPException(ERPExceptionType.ERROR, String.format("DataType【%s】不存在", dataTypeName));
		// A name without a dot uses the system namespace. myapp.Amount modified in layer app gives
		// class myapp.layers.app.datatypes.DataType_Amount.
		String namespace = dataTypeName.contains(".") ? dataTypeName.substring(0, dataTypeName.lastIndexOf(".")) : "dravedor.erp";
		String simpleName = dataTypeName.substring(dataTypeName.lastIndexOf(".") + 1);
		String className = String.format("%s.layers.%s.datatypes.DataType_%s", namespace, dataType.getModifiedLayer(), simpleName);
		try {
			return ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(className).getDeclaredConstructor().newInstance();
		} catch (ERPException e) {
			// ERPException from the locator is rethrown unchanged. Reflection failures are wrapped
			// with the DataType and class names.
			throw e;
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("DataType【%s】类%s实例化错误", dataTypeName, className), e);
		}
	}
}
