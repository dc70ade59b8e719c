/*
 * Base record for generated table classes: it holds the system columns (record id, optimistic-lock
 * version, created and modified audit data), fills new instances from the table metadata, and
 * sends insert, update and delete to the current data area's DAO. The GOT_Table found for the
 * concrete class drives initialisation, not-null checks and map conversion, with
 * DravedorRecordHelper reading and writing field values by name. doInit or init sets id and
 * version, and recVersion -1 marks an unsaved record, which delete skips and clone can restore.
 * Update and delete need the current GOTDravedorSession to report the instance as updatable. The
 * audit setters pass values through the doFormat_ methods, whose string and decimal rules depend
 * on the field-format switch.
 */
package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SysDebugHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.datatype.DravedorDate;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.datatype.DravedorTime;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Enum.GOT_EnumItem;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Property_TableType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComplex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDate;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDateTime;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldLong;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldTime;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class DravedorRecord implements GOTModel,Serializable {
	private static final long serialVersionUID = 1842941330033807110L;

	private static Logger log = Logger.getLogger(DravedorRecord.class);
	
	/**
	 * Only the table metadata id is kept; findTableEntity resolves the GOT_Table again through
	 * GOTManager on each call. It stays null when GOTHelper finds no table entity for the class.
	 */
	private String tableEntityId;
	
	/**
	 * Switch read by doFormat_String and doFormat_Decimal; while false those methods only replace
	 * null and otherwise return the value unchanged. Date and time formatting ignore it.
	 */
	private boolean _doFieldFormat = false;

	// 以下字段为实体自身的字段，根据实体的记录频次管理而决定：
	public static final String _RecId = "RecId";

	public static final String _RecVersion = "RecVersion";

	public static final String _CreatedSessionId = "CreatedSessionId";

	public static final String _CreatedDate = "CreatedDate";

	public static final String _CreatedTime = "CreatedTime";

	public static final String _CreatedBy = "CreatedBy";

	public static final String _ModifiedSessionId = "ModifiedSessionId";

	public static final String _ModifiedDate = "ModifiedDate";

	public static final String _ModifiedTime = "ModifiedTime";

	public static final String _ModifiedBy = "ModifiedBy";

	/** 主键特殊字段 */
	private long recId;

	/** 乐观锁特殊字段 */
	private long recVersion;

	private String createdSessionId;

	private Date createdDate;

	private Time createdTime;

	private String createdBy;

	private String modifiedSessionId;

	private Date modifiedDate;

	private Time modifiedTime;

	private String modifiedBy;

	/** 主键字段getter */
	public final long getRecId() {
		return recId;
	}

	/** 主键字段setter */
	public final void setRecId(long recId) {
		this.recId = recId;
	}

	/** 乐观锁字段getter */
	public final long getRecVersion() {
		return recVersion;
	}

	/** 乐观锁字段setter */
	public final void setRecVersion(long recVersion) {
		this.recVersion = recVersion;
	}

	public String getCreatedSessionId() {
		return createdSessionId;
	}

	public void setCreatedSessionId(String createdSessionId) {
		// The audit string setters go through doFormat_String, so a null argument is stored as an
		// empty string; the date and time setters replace null with the helpers' null date or
		// time.
		this.createdSessionId = doFormat_String(_CreatedSessionId, createdSessionId);
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = doFormat_Date(createdDate);
	}

	public Time getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Time createdTime) {
		this.createdTime = doFormat_Time(createdTime);
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = doFormat_String(_CreatedBy, createdBy);
	}

	public String getModifiedSessionId() {
		return modifiedSessionId;
	}

	public void setModifiedSessionId(String modifiedSessionId) {
		this.modifiedSessionId = doFormat_String(_ModifiedSessionId, modifiedSessionId);
	}

	public Date getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate) {
		this.modifiedDate = doFormat_Date(modifiedDate);
	}

	public Time getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Time modifiedTime) {
		this.modifiedTime = doFormat_Time(modifiedTime);
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = doFormat_String(_ModifiedBy, modifiedBy);
	}

	//【以下两个方法供框架调用】
	/**
	 * 方法一：在当前事务中将本对象登记为可更新对象。
	 * */
	void enableForUpdate() {
		// Registers this instance with the current GOTDravedorSession; canUpdate later asks the
		// same session whether the instance may be changed.
		GOTDravedorSession dravedorSession = (GOTDravedorSession) ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		dravedorSession.registerInstanceForUpdate(this);
	}

	/**
	 * 方法二：在对对象进行更新操作(doUpdate、doDelete等操作)，首先先判断当前对象是否仅为只读对象。
	 * */
	boolean canUpdate() {
		GOTDravedorSession dravedorSession = (GOTDravedorSession) ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		// The answer comes from the session's shouldInstanceForUpdate; doUpdate and doDelete throw
		// a read-only ERPException when it is false.
		return dravedorSession.shouldInstanceForUpdate(this);
	}
	
	public DravedorRecord() {
		// Formatting starts off, so values set during construction and by cast are only
		// null-replaced; the table id is resolved once from the concrete class.
		_doFieldFormat = false;
		GOT_Table  tableEntity = GOTHelper.getTableEntity(getClass());
		if(tableEntity!=null) tableEntityId = tableEntity.getId();
	}
	
	public final GOT_Table findTableEntity() {
		return ObjectContainer.getInstance(GOTManager.class).getTable(tableEntityId);
	}

	/**
	 * Set by the two temp-table init methods and read by doInit_RecId_RecVersion; nothing in this
	 * class resets it, so later doInit calls on the same instance also take the temporary-id path.
	 */
	private boolean asTempTable = false;

	public final void doInitAsTempTable() {
		asTempTable = true;
		doInit();
	}
	
	public final void initAsTempTable() {
		asTempTable = true;
		// Goes through the overridable init instead of doInit, so subclass initialisation runs
		// after the flag is set.
		init();
	}

	private void doInit_RecId_RecVersion() {
		GOT_Table table = findTableEntity();
		// Temporary rows get a real id at once from the data area's RecIdManagerForTmp counter and
		// version 0; persistent rows get id 0 and version -1, the unsaved marker checked by
		// doDelete and doDelete_CheckRecordRef.
		if (asTempTable || table.isTemporary()) {
			recId = DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class).getNextRecId();
		} else {
			recId = 0;
		}
		
		if (asTempTable || table.isTemporary()) {
			recVersion = 0;
		} else {
			recVersion = -1;
		}
	}

	private void doInit_Empty() {
		GOT_Table table = findTableEntity();
		List<TableField> tableFields = table.getTableFields();
		for (TableField tableField : tableFields) {
			// The current value is read first, so fields that already hold a value keep it; only
			// null values and enum values matching no item are replaced below.
			Object fieldValue = DravedorRecordHelper.getFieldValue(this, tableField.getName());
			// Enum fields need their GOT_Enum; a missing one throws with the table label, field
			// label and the referenced entity id.
			if (DravedorDataType.TypeEnum==tableField.getDravedorDataType()) {
				GOT_Enum extendsEntity = (GOT_Enum) tableField.getExtendsEntity();
				if(extendsEntity==null) {
					 throw new ERPException(ERPExceptionType.ERROR,String.format("\u3010%s\u3011\u8868\u3010%s\u3011\u5b57\u6bb5\u7ee7\u627f\u7684\u679a\u4e3e\u3010%s\u3011\u4e0d\u5b58\u5728",table.getLabel(),tableField.getLabel(),tableField.getExtendsEntityId()));
				}
				//判断枚举类型字段的初始值是否存在，如果不存在（无效值），则获取枚举的第一个枚举项
				if (extendsEntity.getEnumItemByValue((Integer) fieldValue)==null) {
					// Reached when the stored integer matches no enum item. A non-blank default
					// wins: fieldValue is nulled so the default branch below parses it. Otherwise
					// the first item's value is written, e.g. items with values 10 and 20 give 10,
					// and continue skips the default handling; an enum with no items throws.
					List<GOT_EnumItem> enumItems = extendsEntity.getEnumItems();
					if (tableField instanceof TableFieldComplex && StringUtils.isNotBlank(((TableFieldComplex) tableField).getDefaultValue())) {
						fieldValue = null;
					} else if(enumItems.isEmpty()) {
						throw new ERPException(ERPExceptionType.ERROR,
								String.format("GOT\u679a\u4e3e\u3010%s\u3011\u4e0d\u5b58\u5728\u679a\u4e3e\u9879\uff0c\u5bfc\u81f4\u3010%s\u3011\u8868\u3010%s\u3011\u5b57\u6bb5\u521d\u59cb\u5316\u9519\u8bef",
										extendsEntity.getLabel(),table.getLabel(),tableField.getLabel()));
					} else {
						GOT_EnumItem enumItem = extendsEntity.getEnumItems().get(0);
						DravedorRecordHelper.setFieldValue(this, tableField.getName(), enumItem.getValue());
						continue;
					}
				}
			}
			// Without a non-blank default, value stays null and null is written to the field. With
			// one, the text is converted to the field's Java type, and a conversion failure throws
			// an ERPException naming table id and name, field id and name, the default and the
			// type.
			if (fieldValue==null){
				Object value = null;
				if (tableField instanceof TableFieldComplex  && StringUtils.isNotBlank(((TableFieldComplex) tableField).getDefaultValue())) {
					TableFieldComplex complexField = (TableFieldComplex)tableField;
						
					//默认值不为空的情况，则依据字段类型设置默认值。
					if (tableField.getDravedorDataType() == DravedorDataType.TypeString) {
						value = complexField.getDefaultValue();
					} else if (tableField.getDravedorDataType() == DravedorDataType.TypeLong) {
						try{
							value = Long.parseLong(complexField.getDefaultValue());
						}catch(NumberFormatException e) {
							throw new ERPException(ERPExceptionType.ERROR,
									String.format("\u6570\u636e\u521d\u59cb\u5316\u9519\u8bef\uff1a\u3010%s %s\u3011\u8868\u3010%s %s\u3011\u5b57\u6bb5GOT\u9ed8\u8ba4\u503c\u3010%s\u3011\u8bbe\u7f6e\u9519\u8bef\uff0c\u65e0\u6cd5\u683c\u5f0f\u5316\u4e3a%s\u7c7b\u578b",
											table.getId(),table.getName(),complexField.getId(),complexField.getName(),
											complexField.getDefaultValue(),complexField.getDravedorDataType().getValue()),e);
						}
					} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDecimal) {
						try{
							value = new BigDecimal(complexField.getDefaultValue());
						}catch(NumberFormatException e) {
							throw new ERPException(ERPExceptionType.ERROR,
									String.format("\u6570\u636e\u521d\u59cb\u5316\u9519\u8bef\uff1a\u3010%s %s\u3011\u8868\u3010%s %s\u3011\u5b57\u6bb5GOT\u9ed8\u8ba4\u503c\u3010%s\u3011\u8bbe\u7f6e\u9519\u8bef\uff0c\u65e0\u6cd5\u683c\u5f0f\u5316\u4e3a%s\u7c7b\u578b",
											table.getId(),table.getName(),complexField.getId(),complexField.getName(),
											complexField.getDefaultValue(),complexField.getDravedorDataType().getValue()),e);
						}
					} else if (tableField.getDravedorDataType() == DravedorDataType.TypeBoolean) {
						// Boolean.parseBoolean does not throw: only "true" in any letter case
						// gives true, any other text gives false.
						value = Boolean.parseBoolean(complexField.getDefaultValue());
					} else  if (tableField.getDravedorDataType() == DravedorDataType.TypeDate) {
						try {
							value = SysDateHelper.valueOf(complexField.getDefaultValue());
						}catch(Exception e) {
							throw new ERPException(ERPExceptionType.ERROR,
									String.format("\u6570\u636e\u521d\u59cb\u5316\u9519\u8bef\uff1a\u3010%s %s\u3011\u8868\u3010%s %s\u3011\u5b57\u6bb5GOT\u9ed8\u8ba4\u503c\u3010%s\u3011\u8bbe\u7f6e\u9519\u8bef\uff0c\u65e0\u6cd5\u683c\u5f0f\u5316\u4e3a%s\u7c7b\u578b",
											table.getId(),table.getName(),complexField.getId(),complexField.getName(),
											complexField.getDefaultValue(),complexField.getDravedorDataType().getValue()),e);
						}
					} else if (tableField.getDravedorDataType() == DravedorDataType.TypeTime) {
						try{
							value = SysTimeHelper.valueOf(complexField.getDefaultValue());
						}catch(Exception e) {
							throw new ERPException(ERPExceptionType.ERROR,
									String.format("\u6570\u636e\u521d\u59cb\u5316\u9519\u8bef\uff1a\u3010%s %s\u3011\u8868\u3010%s %s\u3011\u5b57\u6bb5GOT\u9ed8\u8ba4\u503c\u3010%s\u3011\u8bbe\u7f6e\u9519\u8bef\uff0c\u65e0\u6cd5\u683c\u5f0f\u5316\u4e3a%s\u7c7b\u578b",
											table.getId(),table.getName(),complexField.getId(),complexField.getName(),
											complexField.getDefaultValue(),complexField.getDravedorDataType().getValue()),e);
						}
					} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDateTime) {
						try {
							value = SysDateTimeHelper.valueOf(complexField.getDefaultValue());
						}catch(Exception e) {
							throw new ERPException(ERPExceptionType.ERROR,
									String.format("\u6570\u636e\u521d\u59cb\u5316\u9519\u8bef\uff1a\u3010%s %s\u3011\u8868\u3010%s %s\u3011\u5b57\u6bb5GOT\u9ed8\u8ba4\u503c\u3010%s\u3011\u8bbe\u7f6e\u9519\u8bef\uff0c\u65e0\u6cd5\u683c\u5f0f\u5316\u4e3a%s\u7c7b\u578b",
											table.getId(),table.getName(),complexField.getId(),complexField.getName(),
											complexField.getDefaultValue(),complexField.getDravedorDataType().getValue()),e);
						}
					} else if (tableField.getDravedorDataType() == DravedorDataType.TypeEnum) {
						try {
							// An enum default may be the item value or the item label: "2" parses
							// directly, while a label such as "Open" fails parsing and is looked
							// up by label, giving that item's value; an unknown label throws.
							value = Integer.parseInt(complexField.getDefaultValue());
						}catch(NumberFormatException e) {
							//可能是枚举项标签
							GOT_Enum extendsEntity = (GOT_Enum) tableField.getExtendsEntity();
							Optional<GOT_EnumItem> optional = extendsEntity.getEnumItems().stream()
							.filter(enumItem->enumItem.getLabel().equals(complexField.getDefaultValue())).findFirst();
							if(optional.isPresent()) {
								value = optional.get().getValue();
							}else {
								throw new ERPException(ERPExceptionType.ERROR,
										String.format("\u6570\u636e\u521d\u59cb\u5316\u9519\u8bef\uff1a\u3010%s %s\u3011\u8868\u3010%s %s\u3011\u5b57\u6bb5GOT\u9ed8\u8ba4\u503c\u3010%s\u3011\u8bbe\u7f6e\u9519\u8bef\uff0c\u65e0\u6cd5\u683c\u5f0f\u5316\u4e3a%s\u7c7b\u578b",
												table.getId(),table.getName(),complexField.getId(),complexField.getName(),
												complexField.getDefaultValue(),complexField.getDravedorDataType().getValue()),e);
							}
						}
						
						// Either way the result must equal an item value; with items 1 and 2 a
						// default of "3" parses but throws here.
						GOT_Enum extendsEntity = (GOT_Enum) tableField.getExtendsEntity();
						boolean matchEnumItem = false;
						List<GOT_EnumItem> enumItems = extendsEntity.getEnumItems();
						for(GOT_EnumItem enumItem:enumItems) {
							if(enumItem.getValue()==(int)value) {
								matchEnumItem=true;
								break;
							}
						}
						if(!matchEnumItem) {
							throw new ERPException(ERPExceptionType.ERROR,
									String.format("\u6570\u636e\u521d\u59cb\u5316\u9519\u8bef\uff1a\u3010%s %s\u3011\u8868\u3010%s %s\u3011\u5b57\u6bb5GOT\u9ed8\u8ba4\u503c\u3010%s\u3011\u8bbe\u7f6e\u9519\u8bef\uff0c\u65e0\u6cd5\u683c\u5f0f\u5316\u4e3a%s\u7c7b\u578b",
											table.getId(),table.getName(),complexField.getId(),complexField.getName(),
											complexField.getDefaultValue(),complexField.getDravedorDataType().getValue()));
						}
					} else if (tableField.getDravedorDataType() == DravedorDataType.TypeBlob) {
						// Blob defaults are stored as the UTF-8 bytes of the default text, Clob
						// defaults as the text itself.
						value = complexField.getDefaultValue().getBytes(StandardCharsets.UTF_8);
					} else if (tableField.getDravedorDataType() == DravedorDataType.TypeClob) {
						value = complexField.getDefaultValue();
					}
				}
				DravedorRecordHelper.setFieldValue(this, tableField.getName(), value);
			}
		}
	}

	/**
	 * 框架内部使用，这个方法是与框架自己的逻辑实现相关的，框架使用者不应该调用本类定义的加下划线的方法。
	 */
	public final void doInit() {
		// Id and version are set first, then field defaults; both steps read findTableEntity, so
		// tableEntityId must have been resolved by the constructor.
		doInit_RecId_RecVersion();
		doInit_Empty();
	}

	public void init() {
		// Overridable entry point; subclasses can extend it while doInit stays final.
		doInit();
	}
	
	
	/**
	 * 检查单值表是否允许继续插入数据
	 */
	@SuppressWarnings("unchecked")
	private void checkSingleParm() {
		// The table is resolved here through the layered entity name of the concrete class, not
		// through tableEntityId.
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		 //如果为单值表
		if (table.getTableType()==GOT_Property_TableType.SingleParm) {
		     // For a SingleParm table the HQL "from <mapped entity name>" loads every existing
		     // row, and any row at all rejects the insert with a WARN-level ERPException.
		     String hql = new StringBuilder("from ").append(MappingUtils.getMappingEntityName(tableName)).toString();
			 List<DravedorRecord> recordlist = DAOHelper.getRecordList(DravedorRecord.class, hql);
			 if(recordlist.size()>0) {
				 throw new ERPException(ERPExceptionType.WARN,"\u53c2\u6570\u8868\u5df2\u5b58\u5728\u4e00\u6761\u8bb0\u5f55\uff0c\u4e0d\u5141\u8bb8\u518d\u589e\u52a0");
			 }
		 }
	}
	
	/**
	 * 检查字段不允许为空
	 */
	private void checkNotNull() {
		String label = "";
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(getClass());
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		List<TableField> tableFields = table.getTableFields();
		for (TableField tableField : tableFields) {
			String fieldType = tableField.getDravedorDataType().getValue();
			String fieldName = tableField.getName();
			Object fieldValue = DravedorRecordHelper.getFieldValue(this, fieldName);
			// This guard skips non-empty values. A value counts as empty when it is null, "", the
			// very object returned by dateNull(), timeNull() or dateTimeNull(), Long 0, or a
			// BigDecimal comparing equal to zero, so 0.00 counts as empty too.
			if(!(null == fieldValue || "".equals(fieldValue) || fieldValue==SysDateHelper.dateNull() || fieldValue==SysTimeHelper.timeNull() || fieldValue==SysDateTimeHelper.dateTimeNull()
					|| Long.valueOf(0L).equals(fieldValue) || (fieldValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)fieldValue)==0))) {
				continue;
			}
			// Only empty values reach the type checks, and only String, Long, Decimal, Date, Time
			// and DateTime fields with their not-null flag set are reported; empty values of other
			// types pass.
			if ("String".equals(fieldType)) {
				TableFieldString tableFieldString = (TableFieldString)tableField;
				if(tableFieldString.isNotNull() && (null == fieldValue || "".equals(fieldValue))){
					// Labels are collected with a leading "|", so two failing fields A and B give
					// "|A|B", and substring(1) below turns that into "A|B" for one exception
					// listing all of them.
					label += "|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			} else if ("Long".equals(fieldType)) {
				TableFieldLong tableFieldLong = (TableFieldLong)tableField;
				if(tableFieldLong.getNotNull() && (null == fieldValue || 0==(Long)fieldValue)){
					label += "|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			} else if ("Decimal".equals(fieldType)) {
				TableFieldDecimal tableFieldDecimal = (TableFieldDecimal)tableField;
				if(tableFieldDecimal.getNotNull() && (null == fieldValue || BigDecimal.ZERO.compareTo((BigDecimal)fieldValue)==0)){
					label += "|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			} else if ("Date".equals(fieldType)) {
				TableFieldDate tableFieldDate = (TableFieldDate)tableField;
				if(tableFieldDate.getNotNull() && (null == fieldValue || SysDateHelper.dateNull().equals(fieldValue))){
					label += "|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			} else if ("Time".equals(fieldType)) {
				TableFieldTime tableFieldTime= (TableFieldTime)tableField;
				if(tableFieldTime.getNotNull() && (null == fieldValue || SysTimeHelper.timeNull().equals(fieldValue))){
					label += "|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			} else if ("DateTime".equals(fieldType)) {
				TableFieldDateTime tableFieldDateTime= (TableFieldDateTime)tableField;
				if(tableFieldDateTime.getNotNull() && (null == fieldValue || SysDateTimeHelper.dateTimeNull().equals(fieldValue))){
					label += "|"+GOTHelper.getTableFieldLabel(tableName, fieldName);
				}
			}
		}
		if(!"".equals(label)) {
			throw new ERPException(GOTHelper.getTableLabel(tableName)+"\u8868"
					+"\u5b57\u6bb5\u503c\u4e0d\u5141\u8bb8\u4e3a\u7a7a:"+label.substring(1));
		}
	}

	public void insert() {
		doInsert();
	}
	
	public final void doInsert() {
		// The single-row and not-null checks run before RecordUtil.prepareDoInsert and the DAO
		// call, so a failing check throws before anything is prepared or written. The DAO is
		// looked up for the data area current at call time.
		SysDebugHelper.getInstance().recordInsert(this);
		
		//检查
		checkSingleParm();
		checkNotNull();
		
		RecordUtil.prepareDoInsert(this);
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		ObjectContainer.getInstance(DAO.class, dataArea).insertRecord(this);
	}

	public void delete() {
		// The reference check runs only here; code that calls doDelete directly bypasses it.
		doDelete_CheckRecordRef();
		
		doDelete();
	}
	
	public final void doDelete() {
		SysDebugHelper.getInstance().recordDelete(this);

		// An unsaved record (version -1, see doInit_RecId_RecVersion) has nothing stored, so
		// deletion returns before the read-only check and the DAO.
		if (getRecVersion() == -1L) {
			// 尚未保存的记录，忽略。
			return;
		}
		
		if (!canUpdate()) {
			throw new ERPException(ERPExceptionType.ERROR, "\u5f53\u524d\u8bb0\u5f55\u5904\u4e8e\u53ea\u8bfb\u6a21\u5f0f\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u5220\u9664\u64cd\u4f5c\uff01");
		}
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		ObjectContainer.getInstance(DAO.class, dataArea).deleteRecord(this);
		
	}

	public void update() {
		doUpdate();
	}
	
	public final void doUpdate() {
		SysDebugHelper.getInstance().recordUpdate(this);

		// Unlike insert, update requires the session to mark this instance updatable, then
		// rechecks not-null fields; there is no unsaved-record shortcut here.
		if (!canUpdate()) {
			throw new ERPException(ERPExceptionType.ERROR, "\u5f53\u524d\u8bb0\u5f55\u5904\u4e8e\u53ea\u8bfb\u6a21\u5f0f\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u66f4\u65b0\u64cd\u4f5c\uff01");
		}
		
		//检查
		checkNotNull();
		
		RecordUtil.prepareDoUpdate(this);
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getCurrentDataArea();
		ObjectContainer.getInstance(DAO.class, dataArea).updateRecord(this);
	}
	
	@Override
	public DravedorRecord clone() {
		return clone(false);
	}
	
	public DravedorRecord clone(boolean initRecIdVersionDTBS) {
		DravedorRecord record = null;
		 //对象类型可能是应用层，也可能是插件层,根据类型创建属于具体层次的对象；
		try {
			// newLayeredInstance creates the layer-specific class for this type, and values are
			// copied through castToMap and cast, so the clone holds only what those two methods
			// carry over.
			record = ObjectContainer.newLayeredInstance(this.getClass());
			record.cast(this.castToMap()); //依赖cast里面的内容，如果对象copy有变化这里要跟着改;
		}  catch (Exception e) {
			throw new ERPException(e);
		}
		// With the flag set the copy becomes an unsaved record: id 0, version -1, and audit fields
		// cleared per this table's RecordCM: DateTimeBy clears by/date/time, Session clears the
		// session ids, DateTimeBySession clears both.
		if(initRecIdVersionDTBS) {
			record.setRecId(0);
			record.setRecVersion(-1L);
			//获取当前记录表的时间戳类型
			GOT_Table tableEntity = findTableEntity();
			//按时间戳类型清空创建/修改信息
			if (tableEntity.getRecordCM()==GOT_Property_RecordCM.DateTimeBy
					||tableEntity.getRecordCM()==GOT_Property_RecordCM.DateTimeBySession) {
				record.setCreatedBy("");
				record.setCreatedDate(SysDateHelper.dateNull());
				record.setCreatedTime(SysTimeHelper.timeNull());
				record.setModifiedBy("");
				record.setModifiedDate(SysDateHelper.dateNull());
				record.setModifiedTime(SysTimeHelper.timeNull());
				
			}
			if(tableEntity.getRecordCM()==GOT_Property_RecordCM.DateTimeBySession
					|| tableEntity.getRecordCM()== GOT_Property_RecordCM.Session) {
				record.setCreatedSessionId("");
				record.setModifiedSessionId("");
			}
		}
		
		return record;
	}

	public void cast(Map<String, Object> map) {
		//获取当前记录表的时间戳类型
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(getClass());
		GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		GOT_Property_RecordCM recordCM  = tableEntity.getRecordCM();
		
		// Audit fields are copied only when the table's RecordCM includes them: session ids for
		// Session and DateTimeBySession, by/date/time for DateTimeBy and DateTimeBySession. The
		// setters apply doFormat, so null results become empty strings or the null date and time.
		if(recordCM == GOT_Property_RecordCM.DateTimeBySession || recordCM == GOT_Property_RecordCM.Session) {
			setCreatedSessionId(DravedorRecordHelper.castString(map, "createdSessionId"));
			setModifiedSessionId(DravedorRecordHelper.castString(map, "modifiedSessionId"));
		}
		
		if(recordCM ==GOT_Property_RecordCM.DateTimeBy
				|| recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			
			setCreatedBy(DravedorRecordHelper.castString(map, "createdBy"));
			setCreatedDate(DravedorRecordHelper.castDate(map, "createdDate"));
			setCreatedTime(DravedorRecordHelper.castTime(map, "createdTime"));
			setModifiedBy(DravedorRecordHelper.castString(map, "modifiedBy"));
			setModifiedDate(DravedorRecordHelper.castDate(map, "modifiedDate"));
			setModifiedTime(DravedorRecordHelper.castTime(map, "modifiedTime"));
		}

		// Id and version are assigned directly, bypassing the final setters, for every RecordCM
		// setting.
		recId 				= DravedorRecordHelper.castLong(map, "recId");
		recVersion 			= DravedorRecordHelper.castLong(map, "recVersion");
		
		//判断是否为继承表，继承表属性进行赋值操作
		if("app".equals(tableEntity.getCreatedLayer())) {
			
			// For a table created in the app layer, only fields whose own created layer is plg are
			// read from the map, keyed by the field name with a lower-case first letter, and
			// written through setFieldValue; a type outside the eight listed throws.
			tableEntity.getTableFields().stream().filter(tableField->"plg".equals(tableField.getCreatedLayer())).forEach(tableField -> {
				Object javaFieldValue= null;
				String fieldValueKey = StringHelper.lowerFirst(tableField.getName());
				if(tableField.getDravedorDataType() == DravedorDataType.TypeString) {
					javaFieldValue = DravedorRecordHelper.castString(map,fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeLong) {
					javaFieldValue = DravedorRecordHelper.castLong(map,fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDecimal) {
					javaFieldValue = DravedorRecordHelper.castDecimal(map,fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeBoolean) {
					javaFieldValue = DravedorRecordHelper.castBoolean(map,fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDate) {
					javaFieldValue = DravedorRecordHelper.castDate(map,fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeTime) {
					javaFieldValue = DravedorRecordHelper.castTime(map,fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDateTime) {
					javaFieldValue = DravedorRecordHelper.castDateTime(map,fieldValueKey);
				}else if(tableField.getDravedorDataType() == DravedorDataType.TypeEnum) {
					javaFieldValue = DravedorRecordHelper.castEnum(map,fieldValueKey);
				}else {
					throw new ERPException(String.format("\u6682\u4e0d\u652f\u6301\u7684\u6570\u636e\u7c7b\u578b\uff1a%s",tableField.getDravedorDataType()));
				}
				setFieldValue(tableField.getName(), javaFieldValue);
			});
		}

	}
	
	

	public Map<String, Object> castToMap() {
		Map<String, Object> map = new HashMap<>();
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(getClass());
		// A class with no entity name yields null rather than an empty map; clone passes this
		// result straight to cast.
		if(tableName==null)return null;
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableName);
		List<TableField> tableFields = table.getTableFields();
		if(tableFields!=null) {
		    for(TableField tableField:tableFields) {
			    String key = tableField.getName();
			    Object value = null;
			    try {
				    String javaFieldName = tableField.getName();
				    // Dotted field names map to a getter name: "a.b.c" gives namespace "a_b" plus
				    // "$c", so the getter looked up is getA_b$c.
				    if(javaFieldName.contains(".")) {
					    //继承字段：命名空间中的"."替换为"_"，再以"$"连接字段名，得到Java属性名
					    String namespace = javaFieldName.substring(0,javaFieldName.lastIndexOf("."));
					    String simpleName = javaFieldName.substring(javaFieldName.lastIndexOf(".")+1);
					    javaFieldName = new StringBuilder(namespace.replace(".", "_" )).append("$").append(simpleName).toString();
				    }
				    // getMethod throws NoSuchMethodException when no public getter exists; that
				    // and any invocation failure are wrapped in an ERPException.
				    Method method = getClass().getMethod(new StringBuilder("get").append(StringHelper.upperFirst(javaFieldName)).toString());
				    if(method!=null) {
					    value = method.invoke(this);
					    // Component values become a nested map: each public method whose name
					    // starts with get is invoked and stored under the rest of its name with a
					    // lower-case first letter, e.g. getAmount under "amount"; getClass is
					    // among them, adding a "class" entry.
					    if(value instanceof DravedorComponent) {
						    Map<String,Object> tmp = new HashMap<>();
						    Method[] methods = value.getClass().getMethods();
						    for(Method m:methods) {
							    if(m.getName().startsWith("get")) {
								    String tmpkey = m.getName().substring(3);
								    tmpkey = StringHelper.lowerFirst(tmpkey);
								    tmp.put(tmpkey, m.invoke(value));
							    }
						    }
						    value = tmp;
					    }
				    }			    		    
			    }catch(Exception e) {
			    	throw new ERPException("\u5c06\u5bf9\u8c61\u8f6c\u6210Map\u65f6\u51fa\u9519",e);
			    }
			    // The key comes from the table field name, not the Java getter name, with only its
			    // first letter lowered: "Qty" gives "qty".
			    map.put(new StringBuilder(key.substring(0,1).toLowerCase()).append(key.substring(1)).toString(), value);
		    }
		    return map;
		}
		return map;
	}

	/**
	 * 
	 *【基础类调用】
	 *方法作用：将作为本方法参数的“类对象”中包含的记录对象都标记为“可编辑”对象。
	 *在不同事务之间，编辑模式的标志不应该存在。本方法只允许在需要保持编辑模式的当前事务范围内调用。
	 *@param cls 待打开编辑模式的类。
	 *@param forUpdate 如果为true，则将cls登记为可更新类型，否则在事务中将其取消登记。
	 *
	 * */
	@Deprecated
	protected static <T extends DravedorRecord> void selectForUpdate(Class<T> cls, boolean forUpdate) {
		GOTDravedorSession dravedorSession = (GOTDravedorSession) ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		
		// true registers the whole class with the session; false unregisters it only while a
		// transaction exists, and outside one nothing happens.
		if (forUpdate) {
			dravedorSession.registerTypeForUpdate(cls);
		}else if (dravedorSession.existsTransaction()) { //在事务中，并且是forUpdate=false
			//TODO：这里会将作为参数的cls在事务范围内的所有实例的更新标志都去除。是否要保留t在事务范围内第一次调用本方法时实例的update标记？
			//如果此处需要进行修改，则需要在类记录的对象里面加上一个表示其记录是否处于更新模式的标记。
			dravedorSession.unregisterTypeForUpdate(cls);
		}
	}
	
	/** 删除前检查记录是否被引用，尚未保存的记录不检查*/
	protected final void doDelete_CheckRecordRef() {
		
		// Only saved records (version other than -1) are checked for references, through
		// DravedorRecordHelper.checkRecordRef.
		if (getRecVersion() != -1L) {
			DravedorRecordHelper.checkRecordRef(this);
		}
	}
	
	/**
	 * 执行Set字段值的时候，是否进行格式化字段值<br>
	 * 如果打开格式化开关，那么就格式化字段值。
	 * 【调用方法由基础类负责】
	 * */
	public final void doOpenFieldFormat() {
		// Once opened, the string and decimal format methods consult the field metadata;
		// doCloseFieldFormat is package-private, so only code in this package turns it off again.
		_doFieldFormat = true;
	}
	
	/**
	 * 关闭字段格式化模式。
	 * 【调用方法由基础类负责】
	 * */
	final void doCloseFieldFormat() {
		_doFieldFormat =  false;
	}
	
	public final String doFormat_String(String fieldName, String fieldValue) {
		// null becomes "" before the switch is read, so this replacement happens whether
		// formatting is on or off.
		if (fieldValue==null) return "";
		if (!_doFieldFormat) return fieldValue;
		
		GOT_Table table = findTableEntity();
		TableFieldString tableField = (TableFieldString) table.getTableFieldByName(fieldName);

		try {
			//校验字段值时需考虑字段是否继承自STRING类型
			//如果字段继承自STRING类型，则按继承的字符串类型格式化
			GOT_Entity extendsEntity = tableField.getExtendsEntity();
			// A field that extends a string type is formatted by that type's DravedorString
			// instance, set and read back; otherwise DravedorString.formatValue applies the
			// field's own settings. An ERPException from either is rethrown with the table and
			// field labels added.
			if(extendsEntity==null) {
				//格式化
				return DravedorString.formatValue(tableField,fieldValue);
			} else {
				DravedorString dataType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getStringDataType(extendsEntity.getName());
				dataType.setValue(fieldValue);
				return dataType.getValue();
			}
		}catch(ERPException e) {
			//补充错误信息
			throw new ERPException(String.format("%s\u8868%s\u5b57\u6bb5\u503c\u9519\u8bef\uff1a%s",table.getLabel(),tableField.getLabel(),e.getMessage()),e);
		}
	}
	
	public final BigDecimal doFormat_Decimal(String fieldName, BigDecimal fieldValue) {
		// With formatting off only null is replaced, by BigDecimal.ZERO; no scale is applied.
		if (!_doFieldFormat) {
			if (fieldValue == null) return BigDecimal.ZERO;
			else return fieldValue;
		}
		
		GOT_Table table = findTableEntity();
		TableFieldDecimal tableField = (TableFieldDecimal) table.getTableFieldByName(fieldName);
		//未继承小数类型时，按字段自身的小数位数格式化
		GOT_DataTypeDecimal extendsEntity = (GOT_DataTypeDecimal) tableField.getExtendsEntity();
		if(extendsEntity==null) {
			// Without an extended decimal type the value is formatted with the field's own number
			// of decimals, passed as a string.
			return new DravedorDecimal(fieldValue,String.valueOf(tableField.getNumOfDecimals())).getValue();
		} else {
			DravedorDecimal dravedorDecimal = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getDecimalDataType(extendsEntity.getName());
			dravedorDecimal.setValue(fieldValue);
			return dravedorDecimal.getValue();
		}
		
	}
	
	public final Date doFormat_Date(Date fieldValue) {
		// Date and time formatting ignore the switch: null becomes the helper's null date or time,
		// and other values pass through DravedorDate or DravedorTime.
		if (fieldValue == null) return SysDateHelper.dateNull();
		return new DravedorDate(fieldValue).getValue();
	}
	
	public final Time doFormat_Time(Time fieldValue) {
		if (fieldValue == null) return SysTimeHelper.timeNull();
		return new DravedorTime(fieldValue).getValue();
	}
	
	public final Timestamp doFormat_DateTime(Timestamp fieldValue) {
		// DateTime values are returned unchanged, null included, unlike the date and time
		// variants.
		return fieldValue;
	}

	public final byte[] doFormat_Blob(byte[] fieldValue) {
		// null becomes an empty array here and an empty string for Clob below; other values are
		// returned as passed.
		if (fieldValue == null) return new byte[0];
		return fieldValue;
	}
	
	public final String doFormat_Clob(String fieldValue) {
		if (fieldValue==null) return "";
		return fieldValue;
	}
	
	public final Object getFieldValue(String fieldName) {
		// Name-based access delegates to DravedorRecordHelper, the same helper doInit_Empty and
		// checkNotNull use.
		return DravedorRecordHelper.getFieldValue(this, fieldName);
	}
	
	public final void setFieldValue(String fieldName, Object fieldValue) {
		DravedorRecordHelper.setFieldValue(this, fieldName, fieldValue);
	}	
	
}
