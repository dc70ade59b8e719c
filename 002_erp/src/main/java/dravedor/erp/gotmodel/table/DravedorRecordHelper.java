/*
 * Static helpers for records whose layout is described by GOT table metadata. They build records
 * from maps, turn map values into typed values with defaults, and read or write fields by name,
 * including "Component.Item" paths into component fields. They also compute the next line number
 * and count, rewrite, block or validate references between records. The reference methods share
 * one walk: take each data type for which the record's table is the main table, add its sub data
 * types, and visit every table field that refers to them. For each such field they build an HQL
 * query, optionally narrowed by a filter field or a sibling component item. Field reads and writes
 * all go through getFieldValue and setFieldValue. Number sequences are delegated to the data
 * area's NumSeqManager.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.table.DataAdjustEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString.DataTypeRelation;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComponent;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds no instance state; every member is static, and the only static field is the logger.
 */
public class DravedorRecordHelper {

	/**
	 * Used only by updateRecordRef, to log per-record update failures that are collected into one
	 * message instead of being rethrown at once.
	 */
	private static Logger log = Logger.getLogger(DravedorRecordHelper.class);
	
    /**
     * Loads the stored record whose recId is in the map, or creates a fresh instance of tableClass
     * when none is found, then copies the map into it with cast. A null map or class gives null.
     * The map must hold "recId": a missing or null entry fails in toString, and non-numeric text
     * fails in Long.parseLong. Reflection errors from newInstance are wrapped in ERPException.
     */
    public static DravedorRecord castRecord(Map<String, Object> map,
            Class<? extends DravedorRecord> tableClass) {
        if (map == null) {
            return null;
        }
        if (tableClass == null) {
            return null;
        }
        try {
            // The value is read through toString, so a Long 42, an Integer 42 or the text "42" all
            // give recId 42.
            long recId = Long.parseLong(map.get("recId").toString());

            DravedorRecord record = DAOHelper.findByRecId(tableClass, recId);
            if (record == null) {
                record = tableClass.newInstance();
                record.setRecId(recId);
                // Only the freshly created instance gets its recId from the map and version -1; a
                // record found by DAOHelper keeps its stored version.
                record.setRecVersion(-1L);
            }
            record.cast(map);

            return record;
        } catch (InstantiationException e) {
            throw new ERPException("InstantiationException", e);
        } catch (IllegalAccessException e) {
            throw new ERPException("IllegalAccessException", e);
        }
    }
    
    /**
     * Same lookup-or-create as castRecord, with one difference: doCloseFieldFormat is called on
     * the record before the map is copied in.
     */
    public static DravedorRecord castRecordWithoutDoFieldFormat(Map<String, Object> map,
            Class<? extends DravedorRecord> tableClass) {
        if (map == null) {
            return null;
        }
        if (tableClass == null) {
            return null;
        }
        try {
            long recId = Long.parseLong(map.get("recId").toString());

            DravedorRecord record = DAOHelper.findByRecId(tableClass, recId);
            if (record == null) {
                record = tableClass.newInstance();
                record.setRecId(recId);
                record.setRecVersion(-1L);
            }
            // Must come before cast, so that the switch is already in effect while the map values
            // are applied.
            record.doCloseFieldFormat();
            record.cast(map);

            return record;
        } catch (InstantiationException e) {
            throw new ERPException("InstantiationException", e);
        } catch (IllegalAccessException e) {
            throw new ERPException("IllegalAccessException", e);
        }
    }

    /**
     * Returns "" when the map is null, the key is absent or its value is null. Otherwise the
     * value's toString goes through DataTypeHelper as TypeString. It passes false as the first
     * flag, where every other cast helper below passes true.
     */
    public static String castString(Map<String, Object> map, String key) {
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            Object obj = map.get(key);
            return (String) DataTypeHelper.cast(DravedorDataType.TypeString,
                    obj.toString(), false, true);
        }
        return "";
    }

    /**
     * Converts the value's text to TypeLong and unboxes it; a null map, missing key or null value
     * gives 0.
     */
    public static long castLong(Map<String, Object> map, String key) {
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            Object obj = map.get(key);
            return (Long) DataTypeHelper.cast(DravedorDataType.TypeLong,
                    obj.toString(), true, true);
        }
        return 0;
    }

    /**
     * A null map, missing key or null value gives a new BigDecimal of 0. Otherwise the value's
     * text is converted as TypeDecimal.
     */
    public static BigDecimal castDecimal(Map<String, Object> map, String key) {
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            Object obj = map.get(key);
            return (BigDecimal) DataTypeHelper.cast(DravedorDataType.TypeDecimal,
                    obj.toString(), true, true);
        }
        return new BigDecimal("0");
    }

    /**
     * The sentinel check is by reference: only the exact dateNull instance short-circuits. Any
     * other Date, even an equal one, is converted from its toString. Every empty case returns
     * SysDateHelper.dateNull().
     */
    public static Date castDate(Map<String, Object> map, String key) {
        if (map != null
                && map.containsKey(key)
                && map.get(key) != null
                && map.get(key) != SysDateHelper.dateNull()) {
            Object obj = map.get(key);
            return (Date) DataTypeHelper.cast(DravedorDataType.TypeDate,
                    obj.toString(), true, true);
        }
        return SysDateHelper.dateNull();
    }

    /**
     * Same pattern as castDate: null or missing values, and the timeNull instance itself, give
     * SysTimeHelper.timeNull(); anything else is parsed from its text as TypeTime.
     */
    public static Time castTime(Map<String, Object> map, String key) {
        if (map != null
                && map.containsKey(key)
                && map.get(key) != null
                && map.get(key) != SysTimeHelper.timeNull()) {
            Object obj = map.get(key);
            return (Time) DataTypeHelper.cast(DravedorDataType.TypeTime,
                    obj.toString(), true, true);
        }
        return SysTimeHelper.timeNull();
    }

    /**
     * Same pattern as castDate for timestamps: missing values and the dateTimeNull instance return
     * SysDateTimeHelper.dateTimeNull().
     */
    public static Timestamp castDateTime(Map<String, Object> map, String key) {
        if (map != null
                && map.containsKey(key)
                && map.get(key) != null
                && map.get(key) != SysDateTimeHelper.dateTimeNull()) {
            Object obj = map.get(key);
            return (Timestamp) DataTypeHelper.cast(DravedorDataType.TypeDateTime,
                    obj.toString(), true, true);
        }
        return SysDateTimeHelper.dateTimeNull();
    }

    /**
     * The value's text is converted as TypeBoolean and unboxed; a null map, missing key or null
     * value gives false.
     */
    public static boolean castBoolean(Map<String, Object> map, String key) {
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            Object obj = map.get(key);
            return (Boolean) DataTypeHelper.cast(DravedorDataType.TypeBoolean,
                    obj.toString(), true, true);
        }
        return false;
    }

    /**
     * The value's text is converted as TypeEnum and returned as an int; a null map, missing key or
     * null value gives 0.
     */
    public static int castEnum(Map<String, Object> map, String key) {
        if (map != null && map.containsKey(key) && map.get(key) != null) {
            Object obj = map.get(key);
            return (Integer) DataTypeHelper.cast(DravedorDataType.TypeEnum,
                    obj.toString(), true, true);
        }
        return 0;
    }

    /**
     * 表是否存在指定字段
     * 
     * @param tableClass
     * @param fieldName
     */
    public static boolean hasField(Class<? extends DravedorRecord> tableClass,
            String fieldName) {

        // The class is mapped to its GOT entity name through LayeredGOTEntityManager, and the
        // table node is looked up by that name. The result is false when either no table node
        // exists or it has no field with this exact name.
        String entityName = ObjectContainer.getInstance(
                LayeredGOTEntityManager.class).getEntityName(tableClass);
        GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
                .getEntityByName(GOT_Table.class, entityName);
        if (table != null && table.getTableFieldByName(fieldName) != null) {
            return true;
        }
        return false;
    }

    /**
     * 获取字段值
     */
    public static Object getFieldValue(DravedorRecord record, String fieldName) {
        // A null record or a blank field name gives null without consulting the metadata.
        if (record == null || StringUtils.isBlank(fieldName)) {
            return null;
        }

        // A record class without a GOT table node is an error, not a null result.
        GOT_Table tableEntity = record.findTableEntity();
        if (tableEntity == null) {
            throw new ERPException(
                    ERPExceptionType.ERROR,
                    String.format("GOT模型中不存在【%s】类对应的Table实体", record.getClass()
                            .getName()));
        }

        try {
            // A plain field is read through its getter as found by ReflectUtils. A field that
            // exists in metadata but has no getter is an error.
            if (tableEntity.getTableFieldByName(fieldName) != null) {
                Method getterMethod = ReflectUtils.getRecordGetterMethod(record,
                        fieldName);
                if (getterMethod == null) {
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("【%s】表【%s】字段getter方法未找到",
                                    tableEntity.getName(), fieldName));
                }

                return getterMethod.invoke(record);
            }

            // 关联扩展类型字段
            else {
                // Any other name must be a "Component.Item" path whose part before the last dot
                // names a table field. For example, "Dim.Dept" needs a field "Dim"; a name with no
                // dot, or an unknown prefix, is an error.
                if (!fieldName.contains(".") || tableEntity
                        .getTableFieldByName(fieldName.substring(0, fieldName.lastIndexOf("."))) == null) {
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("%s表不存在%s字段", tableEntity.getName(),
                                    fieldName));
                }

                // The component field is taken up to the first dot and its getter is looked up as
                // "get" plus the field name. For "Dim.Dept" that is getDim on the record, and
                // "Dept" is then the item name.
                GOT_Table.TableFieldComponent tableField = (GOT_Table.TableFieldComponent) tableEntity
                        .getTableFieldByName(fieldName.substring(0,
                                fieldName.indexOf(".")));
                Method getterMethod = record
                        .getClass()
                        .getMethod("get" + tableField.getName());
                DravedorComponent component = (DravedorComponent) getterMethod
                        .invoke(record);
                // The item must be declared in the component's data type, otherwise the error
                // names both the component field and the missing item.
                GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem = tableField.getDataTypeArrayItem(fieldName.substring(fieldName.lastIndexOf(".") + 1));
                if (dataTypeArrayItem == null){
                    throw new ERPException(ERPExceptionType.ERROR, String.format("%s表维度字段%s不存在维度项%s", tableEntity.getName(), fieldName.substring(0, fieldName.indexOf(".")), fieldName.substring(fieldName.lastIndexOf(".") + 1)));
                }
                // The item getter is looked up on the layer class registered for the component's
                // runtime class name, and is then invoked on the component object itself.
                Class<?> dimClass = ObjectContainer
						.getInstance(LayerClassLocator.class).getLayerClass(
								component.getClass().getName());
                getterMethod = dimClass
                        .getMethod("get" + dataTypeArrayItem.getName());
                return getterMethod.invoke(component);
            }
        } 
        catch (NoSuchMethodException e) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("%s表%s字段对应get方法不存在", tableEntity.getName(),
                            fieldName), e);
        } 
        catch (Exception e) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("获取字段值出错：%s, %s", record.getClass().getName(),
                            fieldName), e);
        }
    }

    /**
     * Writes a value by field name; a null record is ignored. A plain field goes through its
     * ReflectUtils setter. A "Component.Item" path calls the first public method named "get" plus
     * the component name on the record, then "set" plus the item name on the component's layer
     * class. If no such getter or setter exists, or the name is neither form, nothing is written
     * and nothing is thrown. Other failures become a WARN ERPException naming table, field and
     * value.
     */
    public static void setFieldValue(DravedorRecord record, String fieldName,
            Object value) {
        if (record == null) {
            return;
        }

        GOT_Table tableEntity = record.findTableEntity();
        if (tableEntity == null) {
            throw new ERPException(
                    ERPExceptionType.ERROR,
                    String.format("GOT模型中不存在【%s】类对应的Table实体", record.getClass()
                            .getName()));
        }
        try {

            TableField tableField = tableEntity.getTableFieldByName(fieldName);
            if (tableField != null) {
                Method setterMethod = ReflectUtils.getRecordSetterMethod(
                        record, fieldName);
                if (setterMethod == null) {
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("【%s】表【%s】字段setter方法未找到",
                                    tableEntity.getName(), fieldName));
                }
                setterMethod.invoke(record, value);
            }

            else if (fieldName.contains(".") && tableEntity
                    .getTableFieldByName(fieldName.substring(0, fieldName.lastIndexOf("."))) != null) {
                // Only the first two parts are used: for "Dim.Dept", getDim is called on the
                // record and setDept on the component.
                String[] fieldNames = fieldName.split("[.]");
                Method getterMethod = null;
                Method[] methods = record.getClass().getMethods();
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (!method.getName().equals("get" + fieldNames[0])) {
                        continue;
                    }
                    getterMethod = method;
                    break;
                }
                // Unlike getFieldValue, a missing component getter ends the call quietly instead
                // of raising an error.
                if (getterMethod == null) {
                    return;
                }

                DravedorComponent dim = (DravedorComponent) getterMethod
                        .invoke(record);
                // As in getFieldValue, the setter is looked up on the layer class for the
                // component's runtime class name.
                Class<?> dimClass = ObjectContainer
						.getInstance(LayerClassLocator.class).getLayerClass(
								dim.getClass().getName());
                methods = dimClass.getMethods();
                for (int j = 0; j < methods.length; j++) {
                    Method method = methods[j];
                    if (!method.getName().equals("set" + fieldNames[1])) {
                        continue;
                    }
                    // The first method with the matching name receives the value, and the search
                    // stops there.
                    method.invoke(dim, value);
                    break;
                }

            }
        } catch (Exception e) {
            throw new ERPException(ERPExceptionType.WARN, String.format(
                    "设置【%s】表【%s】字段值【%s】出错",
                    (tableEntity != null ? tableEntity.getName() : record
                            .getClass().getName()), fieldName, value), e);
        }
    }
    
    /**
     * Returns zero for a null record, a null findField or a temporary table. Otherwise it reads
     * the record's current filterField value as a String and delegates to the class-based
     * overload. For example, with findField "LineNum" and filterField "OrderId", it finds the next
     * number within the same order.
     */
    public static BigDecimal getNextLineNum(DravedorRecord record,
			String findField, String filterField) {
    	if (record == null || findField == null) {
            return BigDecimal.ZERO;
        }
		
		GOT_Table tableEntity = record.findTableEntity();
    	if (tableEntity.isTemporary()){//临时表不处理
    		return BigDecimal.ZERO;
    	}
    	
		// The filter value is cast to String, so the filter field must hold text; a null
		// filterField means the whole table is searched.
		return DravedorRecordHelper.getNextLineNum(record.getClass(), findField, filterField, filterField!=null?(String) record.getFieldValue(filterField):null);
	}
    
    /**
     * Builds an HQL query that selects findField for the class's table, sorted descending and
     * optionally restricted to filterField = filterValue. calcNextNum then turns the first row
     * into the next number. A null class or findField gives zero, and so does a temporary table.
     * Any failure, including a missing table node, is wrapped in ERPException.
     */
    public static BigDecimal getNextLineNum(Class<? extends DravedorRecord> tableClass,
    		String findField, String filterField, String filterValue) {
    	try {
    		if (tableClass == null 
    				|| findField == null) {
                return BigDecimal.ZERO;
            }
    		
    		GOT_Table tableEntity = GOTHelper.getTableEntity(tableClass);
	    	if (tableEntity.isTemporary()){//临时表不处理
	    		return BigDecimal.ZERO;
	    	}
	    	QueryHqlObject qho = new QueryHqlObject();
	    	String hql = null;
	    	if (filterField != null){
	        	// filterField and findField go into the where and order-by clauses as given; only
	        	// the selected column below is passed through DatabaseHelper.getFieldName.
	        	hql = String.format("from %s t where t.%s=:autoFlag order by %s desc", 
	    				MappingUtils.getMappingEntityName(tableEntity.getName()), 
	    				filterField, findField);
	        	qho.params = new HashMap<String, Object>();
	    		// The filter value is bound as a named parameter and is not spliced into the text;
	    		// a null filterValue is bound as null.
	    		qho.params.put("autoFlag", filterValue);
	    	}
	    	else{
	    		hql = String.format("from %s t order by %s desc", 
	    				MappingUtils.getMappingEntityName(tableEntity.getName()), 
	    				findField);
	    	}
	    	// The select part is prepended last, so the final text reads "select t.X from Entity t
	    	// [where t.F=:autoFlag] order by Y desc".
	    	hql = "select t."+DatabaseHelper.getFieldName(findField) + " " + hql;

	    	qho.hql = hql;
	    	return calcNextNum(qho);
    	}
    	catch(Exception e){
    		throw new ERPException("获得下一个行号出错", e);
    	}
	}

	/**
	 * Takes the first row of the descending query as the current maximum. No rows gives 1;
	 * otherwise the value is floored to a whole number and incremented. For example, existing 1, 2
	 * and 3.5 give 3.5, floored to 3, so 4 is returned. The row must be a BigDecimal, or the cast
	 * fails.
	 */
	private static BigDecimal calcNextNum(QueryHqlObject qho){
    	BigDecimal last = (BigDecimal)DAOHelper.getFirstResult(qho.hql, qho.params);
    	if (last == null){
    		return BigDecimal.ONE;
    	}
    	last = last.setScale(0,RoundingMode.FLOOR);
    	return last.add(BigDecimal.ONE);
    }
    
    /**
     * 获取字段类型，tableClass为空时默认String类型
     */
    public static DravedorDataType getFieldType(Class<? extends DravedorRecord> tableClass, String fieldName){
    	if (tableClass == null){
    		return DravedorDataType.TypeString;
    	}
    	
    	String entityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(tableClass);
    	GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, entityName);
    	// For a dotted name, only the part before the first dot is looked up. A component field
    	// makes any item report as TypeString. A missing or non-component prefix raises WARN. A
    	// null table node for the class fails here, as the node is used without a check.
    	if(fieldName.contains(".")){
    		TableField field = table.getTableFieldByName(fieldName.substring(0, fieldName.indexOf(".")));
    		if(field instanceof TableFieldComponent){
    			return DravedorDataType.TypeString;
    		}
    		else{
    			throw new ERPException(ERPExceptionType.WARN, String.format("表【%s】字段【%s】类型错误", entityName, fieldName));
    		}
    	}
    	// A plain name must exist in the table; otherwise an ERROR names the table and field.
    	TableField field = table.getTableFieldByName(fieldName);
    	if (field == null){
    		throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】表不存在【%s】字段", table.getName(), fieldName));
    	}
    	
    	return field.getDravedorDataType();
    }

    /**
     * Reports where the record's value in baseFieldName is used by other tables. The messages are
     * in the form "label->引用N次", one per referring table field with a count above zero. Only data
     * types whose main-table field is baseFieldName are checked, and a blank value in that field
     * is skipped. A null record, a class without a table node, or a table that is no data type's
     * main table gives an empty immutable list.
     */
    public static List<String> listRecordRef(DravedorRecord record, String baseFieldName){
    	if (record == null){
    		return Collections.emptyList();
    	}
    	String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());
    	GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
    	if (table == null){
    		return Collections.emptyList();
    	}
    	
    	// These are the string data types for which this table is the main table; each names its
    	// key field (getRefField) and optional filter field.
    	List<GOT_DataTypeString> dataTypes = table.getDataTypesForMainTable();
    	if (dataTypes.isEmpty()){
    		return Collections.emptyList();
    	}
    	
    	List<String> result = new ArrayList<String>();
    	for (GOT_DataTypeString dataType : dataTypes){
    		TableField mainTableField = dataType.getRefField();
    		if (!mainTableField.getName().equals(baseFieldName)){
    			continue;
    		}
    		
    		TableField dataTypeFilterField = dataType.getRefFilterField();
        	// The key value is read as a String; a null or empty value means nothing can refer to
        	// it, so this data type is skipped.
        	String baseValue = (String) DravedorRecordHelper.getFieldValue(record, mainTableField.getName());
        	if (baseValue == null || "".equals(baseValue)){
        		continue;
        	}
        	Object filterFieldValue = null;
        	if (dataTypeFilterField != null){
        		filterFieldValue = DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName());
        	}
        	
        	// The data type is checked first, then its sub data types. Each of them can be used by
        	// table fields in other tables, directly or as items of a component.
        	List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
        	subDataTypes.add(dataType);
        	subDataTypes.addAll(dataType.getSubDataTypes());
        	for (GOT_DataType subDataType : subDataTypes){
        		List<TableField> refTableFields = subDataType.getRefTableFields();
    			for (TableField tableField : refTableFields){
    				HashMap<String, Object> params;
    				String hql;
    				// The message starts with the referring table's label, falling back to its
    				// name when the label is blank.
    				String msg = tableField.getTable().getLabel();
    				if (StringUtils.isBlank(tableField.getTable().getLabel())) {
    					msg = tableField.getTable().getName();
    				}
    				// Users in the "admin" group also see the technical table name, as in
    				// "Label(TableName)".
    				if (UserSession.current().getUserGroups().contains("admin")) {
    					msg = new StringBuilder().append(msg).append("(").append(tableField.getTable().getName()).append(")").toString();
    				}
    				
    				// 普通字段
    				if (tableField.getDravedorDataType() != DravedorDataType.TypeComponent) {
    					// A plain field typed directly with the main data type is matched on both
    					// the filter value and the key, but only when both sides declare a filter
    					// field. In that case the message keeps no field label. Every other plain
    					// field is matched on the key alone, and its label is appended.
    					if (subDataType.getId().equals(dataType.getId()) && dataTypeFilterField != null
								&& tableField instanceof GOT_Table.TableFieldString
								&& ((GOT_Table.TableFieldString) tableField).getFilterField() != null) {
    						GOT_Table.TableFieldString stringField = (GOT_Table.TableFieldString) tableField;
							StringBuilder hqlBuilder = new StringBuilder()
									.append("select count(t.RecId) from %s t where t.%s=:autoFlag1 and t.%s=:autoFlag2");
							hql = String.format(hqlBuilder.toString(),
									MappingUtils.getMappingEntityName(tableField.getTable().getName()),
									MappingUtils.getMappingFieldName(stringField.getFilterField()),
									MappingUtils.getMappingFieldName(tableField));
							params = new HashMap<String, Object>();
							params.put("autoFlag1", filterFieldValue);
							params.put("autoFlag2", baseValue);
						} else {
							StringBuilder hqlBuilder = new StringBuilder().append("select count(t.RecId) from %s t where t.%s=:autoFlag");
							hql = String.format(hqlBuilder.toString(),
									MappingUtils.getMappingEntityName(tableField.getTable().getName()),
									MappingUtils.getMappingFieldName(tableField));
							params = new HashMap<String, Object>();
							params.put("autoFlag", baseValue);
							msg = new StringBuilder().append(msg).append(".").append(tableField.getLabel()).toString();
						}
    				} else {// 维度字段查找引用次数hql
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent
								.getArrayItemByRefDataType(dataType);
						GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
						GOT_Table.TableField filterField = tableFieldComponent.getFilterField();
						// When the component or the data type lacks a filter field, look for
						// another item of the same component whose data type's key field is the
						// main data type's filter field. For example, with items A and B where B
						// is filtered by A's key, B is counted only where item A also matches.
						if (dataTypeFilterField == null || filterField == null) {
							GOT_DataTypeComponent.DataTypeArrayItem filterFieldArrayItem = null;
							if (dataTypeFilterField != null) {
								List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent
										.getArrayItems();
								for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
									if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
										continue;
									}

									GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
									if (refDataType.hasMainTable()) {
										GOT_Table.TableField refField = refDataType.getRefField();
										if (dataTypeFilterField != null && refField.getId().equals(dataTypeFilterField.getId()) && refField.getTable().getId().equals(dataTypeFilterField.getTable().getId())) {
											filterFieldArrayItem = dataTypeArrayItem;
											break;
										}
									}
								}
							}
							// Both items are matched inside the component, and the message shows
							// the filter as "[label=value]".
							if (dataTypeFilterField != null && filterFieldArrayItem != null) {
								StringBuilder hqlBuilder = new StringBuilder()
										.append("select count(t.RecId) from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2");
								hql = String.format(hqlBuilder.toString(),
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										MappingUtils.getMappingFieldName(tableFieldComponent),
										filterFieldArrayItem.getName(),
										MappingUtils.getMappingFieldName(tableFieldComponent),
										arrayItem.getName());
								params = new HashMap<String, Object>();
								params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
								params.put("autoFlag2", baseValue);
								msg = new StringBuilder().append(msg).append(String.format(".%s[%s=%s]",
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), new StringBuilder().append(tableFieldComponent.getName()).append(".").append(arrayItem.getName()).toString()),
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), new StringBuilder().append(tableFieldComponent.getName()).append(".").append(filterFieldArrayItem.getName()).toString()),
										DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()))).toString();
							} else {
								// Without a usable filter, the item path is matched on the key
								// value alone.
								StringBuilder hqlBuilder = new StringBuilder().append("select count(t.RecId) from %s t where t.%s.%s=:autoFlag1");
								hql = String.format(hqlBuilder.toString(),
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										MappingUtils.getMappingFieldName(tableFieldComponent),
										arrayItem.getName());
								params = new HashMap<String, Object>();
								params.put("autoFlag1", baseValue);
								msg = new StringBuilder().append(msg).append(String.format(".%s",
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), new StringBuilder().append(tableFieldComponent.getName()).append(".").append(arrayItem.getName()).toString()))).toString();
							}
						} else {
							// Both filters exist: the component's own filter field, a column of
							// the referring table, is compared with the record's filter value, and
							// the item with the key.
							StringBuilder hqlBuilder = new StringBuilder().append("select count(t.RecId) from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2");
							hql = String.format(hqlBuilder.toString(),
									MappingUtils.getMappingEntityName(tableField.getTable().getName()),
									MappingUtils.getMappingFieldName(filterField),
									MappingUtils.getMappingFieldName(tableFieldComponent),
									arrayItem.getName());
							params = new HashMap<String, Object>();
							params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
							params.put("autoFlag2", baseValue);
							msg = new StringBuilder().append(msg).append(".").append(GOTHelper.getTableFieldLabel(tableField.getTable().getName(), new StringBuilder().append(tableFieldComponent.getName()).append(".").append(arrayItem.getName()).toString())).append("[").append(GOTHelper.getTableFieldLabel(tableField.getTable().getName(), filterField.getName())).append("=").append(DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName())).append("]").toString();
						}
					}
    				
    				// Each count query returns a Long; a zero count adds no line to the result.
    				Long count = (Long) DAOHelper.getUniqueResult(hql, params);
        			if (count > 0){
        				result.add(new StringBuilder().append(msg).append("->引用").append(count).append("次").toString());
        			}
    			}
        	}
    	}
    	
    	return result;
    }
    
    /**
     * Replaces the record's value in baseFieldName with newValue everywhere it is referenced, and
     * then in the record itself, between ttsbegin and ttscommit. For each matching data type, the
     * referring records are found by HQL, loaded, changed through setFieldValue and saved with
     * doUpdate. An ERPException with a message is logged and collected; an ERPException without a
     * message, or any other Throwable, aborts at once as WARN. The returned lines list how many
     * places each field changed.
     */
    public static List<String> updateRecordRef(DravedorRecord record, String baseFieldName, String newValue){
    	if (record == null){
    		return Collections.emptyList();
    	}
    	String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());
    	GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
    	if (table == null){
    		return Collections.emptyList();
    	}
    	
    	List<GOT_DataTypeString> dataTypes = table.getDataTypesForMainTable();
    	if (dataTypes.isEmpty()){
    		return Collections.emptyList();
    	}
    	
    	List<String> result = new ArrayList<String>();
    	// Paired with the ttscommit at the end; an exception thrown anywhere in between leaves
    	// that commit unreached.
    	DravedorSession.ttsbegin();
    	for (GOT_DataTypeString dataType : dataTypes){
    		TableField mainTableField = dataType.getRefField();
    		if (!mainTableField.getName().equals(baseFieldName)){
    			continue;
    		}
    		
    		TableField dataTypeFilterField = dataType.getRefFilterField();
        	// As in listRecordRef, a null or empty current value means no data type work is done
        	// for this entry.
        	String baseValue = (String) DravedorRecordHelper.getFieldValue(record, mainTableField.getName());
        	if (baseValue == null || "".equals(baseValue)){
        		continue;
        	}
        	Object filterFieldValue = null;
        	if (dataTypeFilterField != null){
        		filterFieldValue = DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName());
        	}
        	
        	StringBuilder errmsgBuilder = new StringBuilder();
        	List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
        	subDataTypes.add(dataType);
        	subDataTypes.addAll(dataType.getSubDataTypes());
        	for (GOT_DataType subDataType : subDataTypes){
        		List<TableField> refTableFields = subDataType.getRefTableFields();
    			for (TableField tableField : refTableFields){
    				// The source field on its own table is excluded here, because the source
    				// record is changed once at the end.
    				if (table.getId().equals(tableField.getTable().getId()) && tableField.getName().equals(baseFieldName)) {
    					// 自己修改自己，就不处理了
    					continue;
    				}
    				
    				// The layer class for the referring table is needed to load each referring
    				// record by recId.
    				Class<? extends DravedorRecord> tableClass = (Class<? extends DravedorRecord>) ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, tableField.getTable().getName());
    				
        			QueryHqlObject qho = new QueryHqlObject();
        			// Unlike listRecordRef, the message uses the label alone, with no name
        			// fallback and no admin suffix.
        			String msg = tableField.getTable().getLabel();
        			// 维度字段
        			if (tableField instanceof GOT_Table.TableFieldComponent){
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
						GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
						GOT_Table.TableField filterField = tableFieldComponent.getFilterField();
						// The component's own filter field and the data type's filter are both
						// present, so the record's filter value and the key select the rows. Only
						// the item path "Component.Item" is rewritten.
						if (filterField != null && dataTypeFilterField != null) {
							StringBuilder hqlBuilder = new StringBuilder().append("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2");
							qho.hql = String.format(hqlBuilder.toString(),
									MappingUtils.getMappingEntityName(tableField.getTable().getName()),
									MappingUtils.getMappingFieldName(filterField),
									MappingUtils.getMappingFieldName(tableFieldComponent),
									arrayItem.getName());
							qho.params = new HashMap<String, Object>();
							qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
							qho.params.put("autoFlag2", baseValue);

							List<Long> recIds = DAOHelper.<Long> getPropertiesList(qho.hql, qho.params);
							for (Long recId : recIds) {
								try {
									DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);
									DravedorRecordHelper.setFieldValue(tmp, new StringBuilder().append(tableFieldComponent.getName()).append(".").append(arrayItem.getName()).toString(), newValue);
                                    tmp.doUpdate();
								} catch (ERPException e) {
									if (StringUtils.isNotBlank(e.getMessage())) {
										log.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
										errmsgBuilder.append(e.getMessage()).append("\n");
									} else {
										throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
									}
								} catch (Throwable e) {
									throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
								}
							}
							// A summary line is added only when at least one row matched, with the
							// count of matched rows even if some of them failed.
							if (recIds.size() > 0) {
								msg = new StringBuilder().append(msg).append(String.format(".%s[%s=%s] ->已替换 %s 处",
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), new StringBuilder().append(tableFieldComponent.getName()).append(".").append(arrayItem.getName()).toString()),
										GOTHelper.getTableFieldLabel(tableField.getTable().getName(), filterField.getName()),
										DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()), recIds.size())).toString();
								result.add(msg);
							}
						} else {
							// Same sibling-item search as in listRecordRef: find the item whose
							// data type's key field is the main data type's filter field.
							GOT_DataTypeComponent.DataTypeArrayItem filterFieldArrayItem = null;
							if (dataTypeFilterField != null) {
								List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
								for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
									if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
										continue;
									}

									GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
									if (refDataType.hasMainTable()) {
										GOT_Table.TableField refField = refDataType.getRefField();
										if (dataTypeFilterField != null && refField.getId().equals(dataTypeFilterField.getId()) && refField.getTable().getId().equals(dataTypeFilterField.getTable().getId())) {
											filterFieldArrayItem = dataTypeArrayItem;
											break;
										}
									}
								}
							}
							if (dataTypeFilterField != null && filterFieldArrayItem != null) {
								StringBuilder hqlBuilder = new StringBuilder().append("select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2");
								qho.hql = String.format(hqlBuilder.toString(),
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										MappingUtils.getMappingFieldName(tableFieldComponent),
										filterFieldArrayItem.getName(),
										MappingUtils.getMappingFieldName(tableFieldComponent),
										arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
								qho.params.put("autoFlag2", baseValue);

								List<Long> recIds = DAOHelper.<Long> getPropertiesList(qho.hql, qho.params);
								for (Long recId : recIds) {
									try {
										DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);
										DravedorRecordHelper.setFieldValue(tmp, new StringBuilder().append(tableFieldComponent.getName()).append(".").append(arrayItem.getName()).toString(), newValue);
                                        tmp.doUpdate();
									} catch (ERPException e) {
										if (StringUtils.isNotBlank(e.getMessage())) {
											log.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
											errmsgBuilder.append(e.getMessage()).append("\n");
										} else {
											throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
										}
									} catch (Throwable e) {
										throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
									}
								}
								if (recIds.size() > 0) {
									msg = new StringBuilder().append(msg).append(String.format(".%s[%s=%s] ->已替换 %s 处",
											GOTHelper.getTableFieldLabel(tableField.getTable().getName(), new StringBuilder().append(tableFieldComponent.getName()).append(".").append(arrayItem.getName()).toString()),
											GOTHelper.getTableFieldLabel(tableField.getTable().getName(), new StringBuilder().append(tableFieldComponent.getName()).append(".").append(filterFieldArrayItem.getName()).toString()),
											DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()), recIds.size())).toString();
									result.add(msg);
								}
							} else {
								// With no filter available, every row whose item path equals the
								// old key value is rewritten.
								qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1",
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										MappingUtils.getMappingFieldName(tableFieldComponent),
										arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", baseValue);
								List<Long> recIds = DAOHelper.<Long> getPropertiesList(qho.hql, qho.params);
								for (Long recId : recIds) {
									try {
										DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);
										DravedorRecordHelper.setFieldValue(tmp, new StringBuilder().append(tableFieldComponent.getName()).append(".").append(arrayItem.getName()).toString(), newValue);
                                        tmp.doUpdate();
									} catch (ERPException e) {
										if (StringUtils.isNotBlank(e.getMessage())) {
											log.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
											errmsgBuilder.append(e.getMessage()).append("\n");
										} else {
											throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
										}
									} catch (Throwable e) {
										throw new ERPException(ERPExceptionType.WARN, String.format("更改记录时发生异常：【表：%s 记录ID：%s】", tableField.getTable().getName(), recId), e);
									}
								}
								if (recIds.size() > 0) {
									msg = new StringBuilder().append(msg).append(String.format(".%s ->已替换 %s 处", GOTHelper.getTableFieldLabel(tableField.getTable().getName(), new StringBuilder().append(tableFieldComponent.getName()).append(".").append(arrayItem.getName()).toString()), recIds.size())).toString();
									result.add(msg);
								}
							}
						}
						// Component fields are fully handled above, so the loop skips the
						// plain-field query and update below.
						continue;
					} else if (subDataType.getId().equals(dataType.getId()) && dataTypeFilterField != null
							&& tableField instanceof GOT_Table.TableFieldString
							&& ((GOT_Table.TableFieldString) tableField).getFilterField() != null) {
						// A plain field typed with the main data type, where both sides have a
						// filter field, is matched on the filter value and the key together.
						qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s=:autoFlag2",
								MappingUtils.getMappingEntityName(tableField.getTable().getName()),
								MappingUtils.getMappingFieldName(((GOT_Table.TableFieldString) tableField).getFilterField()),
								MappingUtils.getMappingFieldName(tableField));
						qho.params = new HashMap<String, Object>();
						qho.params.put("autoFlag1", filterFieldValue);
						qho.params.put("autoFlag2", baseValue);
					} else {
						qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag",
								MappingUtils.getMappingEntityName(tableField.getTable().getName()),
								MappingUtils.getMappingFieldName(tableField));
						qho.params = new HashMap<String, Object>();
						qho.params.put("autoFlag", baseValue);
					}
    				
    				// Shared path for plain fields: load each matching row, set the field to
    				// newValue and save it, with the same error collection as the component
    				// branches.
    				List<Long> recIds = DAOHelper.<Long>getPropertiesList(qho.hql, qho.params);
    				for (Long recId : recIds){
    					try{
    						DravedorRecord tmp = DAOHelper.findByRecId(tableClass, recId, true);
    						DravedorRecordHelper.setFieldValue(tmp, tableField.getName(), newValue);
                            tmp.doUpdate();
    					}
    					catch(ERPException e){
    						if (StringUtils.isNotBlank(e.getMessage())){
    							log.info(String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
        						errmsgBuilder.append(e.getMessage()).append("\n");
    						}
    						else{
    							throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
    						}
    					}
    					catch(Throwable e){
    						throw new ERPException(ERPExceptionType.WARN,String.format("更改记录时发生异常：【表：%s  记录ID：%s】", tableField.getTable().getName(), recId), e);
    					}
    				}
    				if (recIds.size() > 0){
    					msg = new StringBuilder().append(msg).append(".").append(tableField.getLabel()).append("->已替换").append(recIds.size()).append("处").toString();
        				result.add(msg);
    				}
    			}
        	}
        	// Collected errors for this data type are raised before the source record is touched,
        	// so its key keeps the old value when any referring update failed.
        	if (errmsgBuilder.length() > 0){
    			throw new ERPException(ERPExceptionType.ERROR, String.format("更改记录时发生异常：%s", errmsgBuilder.toString().trim()));
    		}
        	
    		// The source record is reloaded through the layer class of the main field's table. Its
    		// old value is captured before the change so that the DataAdjustEvent can carry both
    		// values.
    		Class<? extends DravedorRecord> cls = (Class<? extends DravedorRecord>) ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, mainTableField.getTable().getName());
    		DravedorRecord tmp = DAOHelper.findByRecId(cls, record.getRecId(), true);
    		
    		// 修改源记录字段
    		Object sourceFieldValue = tmp.getFieldValue(mainTableField.getName());
    		DravedorRecordHelper.setFieldValue(tmp, mainTableField.getName(), newValue);
            tmp.doUpdate();
            ApplicationEventHelper.publishApplicationEvent(new DataAdjustEvent(mainTableField, record.getRecId(), sourceFieldValue, newValue));
            
            // The last line for each data type reports the source change as "from [old] to [new]".
            String msg = new StringBuilder().append("当前记录.").append(GOTHelper.getTableFieldLabel(mainTableField.getTable().getName(), mainTableField.getName())).append("->值已修改，从[").append(baseValue).append("]变更为[").append(newValue).append("]").toString();
    		result.add(msg);
    	}
    	
    	DravedorSession.ttscommit();
    	
    	return result;
    }
    
    /**
     * Throws a WARN ERPException when the record's key value is still used elsewhere, naming the
     * first referring table and field found. Only data types whose relation has validate-delete
     * enabled are checked. A null record, a class without a table node, or no data types makes
     * this a no-op.
     */
    public static void checkRecordRef(DravedorRecord record){
    	if (record == null){
    		return;
    	}
    	String tableEntityName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(record.getClass());
    	GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
    	if (table == null){
    		return;
    	}
    	
    	List<GOT_DataTypeString> dataTypes = table.getDataTypesForMainTable();
    	if (dataTypes.isEmpty()){
    		return;
    	}
    	
    	for (GOT_DataTypeString dataType : dataTypes){
    		DataTypeRelation dataTypeRelation = dataType.getDataTypeRelation();
    		// A data type without a relation, or with delete validation turned off, never blocks.
    		if (dataTypeRelation == null || !dataTypeRelation.isValidateDelete()){
    			continue;
    		}
    		
    		TableField mainTableField = dataType.getRefField();
    		if (mainTableField == null){
    			// A data type without a key field on its main table is a model error, not a reason
    			// to skip.
    			throw new ERPException(ERPExceptionType.ERROR, String.format("【%s】DataType关联主表字段不存在", dataType.getName()));
    		}
    		
    		TableField dataTypeFilterField = dataType.getRefFilterField();
        	String baseValue = (String) DravedorRecordHelper.getFieldValue(record, mainTableField.getName());
        	if (baseValue == null || "".equals(baseValue)){
        		continue;
        	}
        	
        	List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
        	subDataTypes.add(dataType);
        	subDataTypes.addAll(dataType.getSubDataTypes());
    		for (GOT_DataType subDataType : subDataTypes){
        		List<TableField> refTableFields = subDataType.getRefTableFields();
    			for (TableField tableField : refTableFields){
    				// The key field on the record's own table would always match itself, so it is
    				// skipped.
    				if (tableField.getTable().getId().equals(table.getId()) && tableField.getId().equals(mainTableField.getId())) {
    					// 跳过主表自身字段
    					continue;
    				}
    				
    				QueryHqlObject qho = new QueryHqlObject();
    				// 维度字段查找引用记录hql
        			if (tableField instanceof GOT_Table.TableFieldComponent){
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) subDataType;
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByRefDataType(dataType);
						GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
						GOT_Table.TableField filterField = tableFieldComponent.getFilterField();
						// A component filter field must be a String field, otherwise the GOT
						// structure is reported as broken, with the ids and names of table, field
						// and filter.
						if (filterField != null && filterField.getDravedorDataType() != DravedorDataType.TypeString) {
							throw new ERPException(ERPExceptionType.ERROR, String.format("GOT结构错误：表【%s %s】维度字段【%s %s】过滤属性字段【%s %s】非String类型", tableField.getTable().getId(), tableField.getTable().getName(), tableField.getId(), tableField.getName(), filterField.getId(), filterField.getName()));
						}
						// The query choice mirrors updateRecordRef: component filter plus data
						// type filter, or a sibling item as filter, or the item alone.
						if (filterField != null && dataTypeFilterField != null) {
							StringBuilder hqlBuilder = new StringBuilder().append("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s.%s=:autoFlag2");
							qho.hql = String.format(hqlBuilder.toString(),
									MappingUtils.getMappingEntityName(tableField.getTable().getName()),
									MappingUtils.getMappingFieldName(filterField),
									MappingUtils.getMappingFieldName(tableFieldComponent),
									arrayItem.getName());
							qho.params = new HashMap<String, Object>();
							qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
							qho.params.put("autoFlag2", baseValue);
						} else {
							GOT_DataTypeComponent.DataTypeArrayItem filterFieldArrayItem = null;
							if (dataTypeFilterField != null) {
								List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
								for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
									if (dataTypeArrayItem.getId().equals(arrayItem.getId())) {
										continue;
									}

									GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
									if (refDataType.hasMainTable()) {
										GOT_Table.TableField refField = refDataType.getRefField();
										if (dataTypeFilterField != null && refField.getId().equals(dataTypeFilterField.getId()) && refField.getTable().getId().equals(dataTypeFilterField.getTable().getId())) {
											filterFieldArrayItem = dataTypeArrayItem;
											break;
										}
									}
								}
							}
							if (dataTypeFilterField != null && filterFieldArrayItem != null) {
								StringBuilder hqlBuilder = new StringBuilder().append("select t.RecId from %s t where t.%s.%s=:autoFlag1 and t.%s.%s=:autoFlag2");
								qho.hql = String.format(hqlBuilder.toString(),
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										MappingUtils.getMappingFieldName(tableFieldComponent),
										filterFieldArrayItem.getName(),
										MappingUtils.getMappingFieldName(tableFieldComponent),
										arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
								qho.params.put("autoFlag2", baseValue);
							} else {
								qho.hql = String.format("select t.RecId from %s t where t.%s.%s=:autoFlag1",
										MappingUtils.getMappingEntityName(tableField.getTable().getName()),
										MappingUtils.getMappingFieldName(tableFieldComponent),
										arrayItem.getName());
								qho.params = new HashMap<String, Object>();
								qho.params.put("autoFlag1", baseValue);
							}
						}
					} else if (dataTypeFilterField != null && tableField instanceof GOT_Table.TableFieldString
							&& ((GOT_Table.TableFieldString) tableField).getFilterField() != null) {
						GOT_Table.TableField filterField = ((GOT_Table.TableFieldString) tableField).getFilterField();
						qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag1 and t.%s=:autoFlag2",
								MappingUtils.getMappingEntityName(tableField.getTable().getName()),
								MappingUtils.getMappingFieldName(filterField),
								MappingUtils.getMappingFieldName(tableField));
						qho.params = new HashMap<String, Object>();
						qho.params.put("autoFlag1", DravedorRecordHelper.getFieldValue(record, dataTypeFilterField.getName()));
						qho.params.put("autoFlag2", baseValue);
					} else {
						qho.hql = String.format("select t.RecId from %s t where t.%s=:autoFlag",
								MappingUtils.getMappingEntityName(tableField.getTable().getName()),
								MappingUtils.getMappingFieldName(tableField));
						qho.params = new HashMap<String, Object>();
						qho.params.put("autoFlag", baseValue);
					}
    				
    				// Only the first matching recId is fetched, and only a Long result counts as a
    				// reference.
    				Object obj = DAOHelper.getFirstResult(qho.hql, qho.params);
    				if (obj != null && obj instanceof Long){
    					long refRecId = (Long)obj;
    					
    					// A match that is this very record, in its own table, is not treated as a
    					// reference to block.
    					if (tableField.getTable().getId().equals(table.getId()) && refRecId == record.getRecId()){
    						continue;
    					}
    					
    					throw new ERPException(ERPExceptionType.WARN,
    							String.format("该数据值(%s)已被引用，不能删除。\n表：%s（%s）\n字段：%s（%s）", 
    									baseValue,
    									tableField.getTable().getLabel(),
                                        tableField.getTable().getName(),
    									tableField.getLabel(),
                                        tableField.getName()));
    				}
    			}
        	}
    	}
    }
    
    /**
     * 根据序列对象生成流水号
     */
    public static String fetchNextNumSeq(String numSeqId, DravedorRecord record){
    	// The sequence manager is obtained per data area through DataAreaHelper, and the record is
    	// handed over with the sequence id.
    	NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
    	return manager.fetchNextNumSeq(numSeqId, record);
    }
    
    /**
     * 根据序列对象生成流水号
     */
    public static String fetchNextNumSeqByMap(String numSeqId, Map<String, Object> map){
    	// Same as fetchNextNumSeq, but passes a field map instead of a record.
    	NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
    	return manager.fetchNextNumSeq(numSeqId, map);
    }
    
    /**
     * 释放流水号
     */
    public static void releaseNumSeq(String numSeqId, DravedorRecord record, String releaseId){
    	// A null or empty releaseId releases nothing, and the manager is not looked up.
    	if (releaseId == null || "".equals(releaseId)){
    		return;
    	}
    	
    	NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
    	manager.releaseNumSeq(numSeqId, record, releaseId);
    }
    
    /**
     * 释放流水号
     */
    public static void releaseNumSeqByMap(String numSeqId, Map<String, Object> map, String releaseId){
    	// Same guard as releaseNumSeq: nothing to release without a releaseId.
    	if (releaseId == null || "".equals(releaseId)){
    		return;
    	}
    	
    	NumSeqManager manager = DataAreaHelper.getInstance(NumSeqManager.class);
    	manager.releaseNumSeq(numSeqId, map, releaseId);
    }
    
    /**
     * 获取ID
     */
    public static List<Long> getRecIds(List<? extends DravedorRecord> list){
    	// Always returns a new mutable list: empty for a null list, otherwise the recIds in list
    	// order, duplicates kept.
    	List<Long> recIds = new ArrayList<Long>();
    	if (list == null){
    		return recIds;
    	}
    	
    	for (DravedorRecord record : list){
    		recIds.add(record.getRecId());
    	}
    	
    	return recIds;
    }
    
    /**
     * 记录数据字段进行校验
     */
    public static void validateRecordFieldRef(DravedorRecord record) {
        // Checks every field of the record that extends a data type against the data it refers to.
        // All failures are gathered into one WARN at the end instead of stopping at the first. The
        // table node comes from GOTManager by the class's entity id.
        StringBuilder errorMsgBuilder = new StringBuilder();
        GOT_Table tableNode = ObjectContainer.getInstance(GOTManager.class).getTable(GOTHelper.getEntityId(record.getClass()));
        List<GOT_Table.TableField> tableFields = tableNode.getTableFields();
        for (GOT_Table.TableField tableField : tableFields) {
        	// Fields without an extends entity are skipped, and so are the two audit fields
        	// CreatedBy and ModifiedBy.
        	if (!tableField.hasExtends() || "CreatedBy".equals(tableField.getName()) || "ModifiedBy".equals(tableField.getName())) {
        		continue;
        	}
        	GOT_Entity extendsEntity = tableField.getExtendsEntity();
        	// For a string data type, a blank value has nothing to check. Only data types that
        	// name both a table and a key field are validated, with no filter value.
        	if (extendsEntity instanceof GOT_DataTypeString) {
        		String fieldValue = (String) DravedorRecordHelper.getFieldValue(record, tableField.getName());
        		if (StringUtils.isBlank(fieldValue)) {
					continue;
				}
                GOT_DataTypeString dataTypeString = (GOT_DataTypeString) extendsEntity;
            	if (dataTypeString.getRefTable() != null && dataTypeString.getRefField() != null) {
    				// When the data type's table is this record's own table, the key field itself
    				// is skipped. Another field holding the same value as this record's key field
    				// is also skipped, since it points at the record itself.
    				if (dataTypeString.getRefTable().getId().equals(tableNode.getId())) {// 本表关联
    					if (tableField.getId().equals(dataTypeString.getRefField().getId())) {
    						continue;
    					} else {
						    TableField refField = dataTypeString.getRefField();
						    String value = (String) DravedorRecordHelper.getFieldValue(record, refField.getName());
						    if (value.equals(fieldValue)) {
						    	continue;
							}
						}
    				}
                    // An ERPException from validateDataRef becomes one line prefixed with the
                    // field label.
                    try {
						validateDataRef(dataTypeString, fieldValue, null);
					} catch (ERPException e) {
	                	errorMsgBuilder.append(String.format("字段【%s】%s", tableField.getLabel(), e.getMessage())).append(System.getProperty("line.separator"));
	                }
    			}
        	} else if (extendsEntity instanceof GOT_DataTypeComponent) {
        		// For a component field, each item holding a non-blank value is validated against
        		// its own data type. Items are skipped if that type lacks a table or key field,
        		// points at this record's table, or has no relation.
        		GOT_Table.TableFieldComponent tableFieldComponent = (GOT_Table.TableFieldComponent) tableField;
        		GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent) extendsEntity;
        		List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
        		for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : arrayItems) {
					String fieldValue = (String) DravedorRecordHelper.getFieldValue(record, String.format("%s.%s", tableFieldComponent.getName(), dataTypeArrayItem.getName()));
					if (StringUtils.isBlank(fieldValue)) {
						continue;
					}
					GOT_DataTypeString refDataType = dataTypeArrayItem.getRefDataType();
					if (refDataType.getRefTable() == null || refDataType.getRefField() == null) {
						continue;
					}
					if (refDataType.getRefTable().getId().equals(tableNode.getId())) {// 本表关联
						continue;
					}
					if (refDataType.getDataTypeRelation() == null) {
						continue;
					}

					// When the item's data type has a filter field, the filter value is needed.
					// Without a component filter field, it comes from the sibling item whose data
					// type is the one the filter field extends; with one, it comes from that
					// filter field on the record.
					Object filterFieldValue = null;
					if (refDataType.getRefFilterField() != null) {
						GOT_Table.TableField refFilterField = refDataType.getRefFilterField();
						if (tableFieldComponent.getFilterField() == null) {
							for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
								if (arrayItem.getId().equals(dataTypeArrayItem.getId())) {
									continue;
								}
								GOT_DataTypeString dataType = arrayItem.getRefDataType();
								if (dataType.getDataTypeRelation() == null 
										|| dataType.getRefTable() == null) {// 不做关联表判断
									continue;
								}
								if (refFilterField.hasExtends()
										&& refFilterField.getExtendsEntity().getId().equals(dataType.getId())) {
									// Reads the sibling item by the path "Component.SiblingItem";
									// only the first sibling that matches is used.
									filterFieldValue = DravedorRecordHelper.getFieldValue(record, String.format("%s.%s", tableField.getName(), arrayItem.getName()));
									break;
								}
							}
						} else {
							filterFieldValue = DravedorRecordHelper.getFieldValue(record, tableFieldComponent.getFilterField().getName());
						}
					}
					try {
						validateDataRef(refDataType, fieldValue, filterFieldValue);
					} catch (ERPException e) {
						// Component errors are labelled "component label.data type label" so the
						// item can be told apart.
						errorMsgBuilder.append(String.format("字段【%s.%s】%s", tableField.getLabel(), refDataType.getLabel(), e.getMessage())).append(System.getProperty("line.separator"));
					}
        		}
        	}
        }
        if (errorMsgBuilder.length() > 0) {
        	throw new ERPException(ERPExceptionType.WARN, String.format("表【%s】记录字段关联数据错误：%s%s", tableNode.getLabel(), System.getProperty("line.separator"), errorMsgBuilder.toString()));
		}
    }

	/**
	 * Checks that value exists in the main table of dataTypeString, and that it is active there
	 * when required. A relation with validate-delete turned off ends the check; a missing relation
	 * still runs it. No rows gives a "does not exist" error. One row must equal value by equals
	 * and, when SysActive filtering applies, be active. More than one row is accepted without
	 * further checks.
	 */
	private static void validateDataRef(GOT_DataTypeString dataTypeString, Object value, Object filterValue) {
		if (dataTypeString.getDataTypeRelation() != null && !dataTypeString.getDataTypeRelation().isValidateDelete()) {
			return;
		}
    
		TableField refField = dataTypeString.getRefField();
		String hql;
		List<Object> fieldValues = null;
		// The filter is used only when the data type has a filter field and a filter value is
		// given. The positional parameters are then the filter value first, then the value.
		if (dataTypeString.getRefFilterField() == null || filterValue == null) {
			hql = String.format("select t.%s from %s t where t.%s=?",
					MappingUtils.getMappingFieldName(refField),
					MappingUtils.getMappingEntityName(refField.getTable().getName()),
					MappingUtils.getMappingFieldName(refField));
			fieldValues = DAOHelper.getPropertiesList(hql, new Object[]{value});
		} else {
			GOT_Table.TableField refFilterField = dataTypeString.getRefFilterField();
			hql = String.format("select t.%s from %s t where t.%s=? and t.%s=?",
					MappingUtils.getMappingFieldName(refField),
					MappingUtils.getMappingEntityName(refField.getTable().getName()),
					MappingUtils.getMappingFieldName(refFilterField),
					MappingUtils.getMappingFieldName(refField));
			fieldValues = DAOHelper.getPropertiesList(hql, new Object[]{filterValue, value});
		}
		if (fieldValues == null || fieldValues.isEmpty()) {
			if (dataTypeString.getRefFilterField() == null || filterValue == null) {
				throw new ERPException(String.format("数据【%s】关联主表记录不存在", value));
			} else {
				throw new ERPException(String.format("数据【%s】关联主表记录不存在，%s=%s", value,
						dataTypeString.getRefFilterField().getLabel(), filterValue));
			}
		}

		// The exact-match and SysActive checks run only for a single row; with several rows
		// neither check is made.
		if (fieldValues.size() == 1) {
			if (!value.equals(fieldValues.get(0))) {
				throw new ERPException(String.format("数据【%s】与关联主表记录值【%s】不一致", value, fieldValues.get(0)));
			}
			if (dataTypeString.getFilterSysActive()) {
				// SysActive is checked only when the main table has a Boolean "SysActive" field
				// extending that particular entity id. It is read with the same key and filter
				// conditions as the lookup above.
				TableField sysActiveTableField = refField.getTable().getTableFieldByName("SysActive");
				if (sysActiveTableField != null && sysActiveTableField instanceof GOT_Table.TableFieldBoolean
						&& sysActiveTableField.hasExtends() && sysActiveTableField.getExtendsEntity().getId().equals("20000015")) {
					boolean sysActive;
					if (dataTypeString.getRefFilterField() == null || filterValue == null) {
						hql = String.format("select t.SysActive from %s t where t.%s=?",
								MappingUtils.getMappingEntityName(refField.getTable().getName()),
								MappingUtils.getMappingFieldName(refField));
						sysActive = (Boolean) DAOHelper.getUniqueResult(hql, new Object[]{value});
					} else {
						GOT_Table.TableField refFilterField = dataTypeString.getRefFilterField();
						hql = String.format("select t.SysActive from %s t where t.%s=? and t.%s=?",
								MappingUtils.getMappingEntityName(refField.getTable().getName()),
								MappingUtils.getMappingFieldName(refFilterField),
								MappingUtils.getMappingFieldName(refField));
						sysActive = (Boolean) DAOHelper.getUniqueResult(hql, new Object[]{filterValue, value});
					}
					// An inactive main record fails the check even though it exists.
					if (!sysActive) {
						throw new ERPException(String.format("数据【%s】关联主表记录未启用", value));
					}
				}
			}
		}
    }

}
