/*
 * Turns exceptions raised during persistence into ERPException objects that carry user-facing
 * messages. handleException hands the exception to tempHandle. tempHandle returns ERPExceptions
 * that already have a message, parses unique-key and not-null violation texts from JDBC, SQL
 * Server and DM drivers, and gives fixed messages to several Hibernate and runtime exceptions;
 * anything else is retried on its cause. For unique-key violations it looks the table and index up
 * in the GOTManager model, so the message can show table and field labels and enum labels in place
 * of raw values. Any failure during that lookup is swallowed, and the plainer message built before
 * it is returned.
 */
package dravedor.erp.gotmodel.core;

import com.microsoft.sqlserver.jdbc.SQLServerException;

import dm.jdbc.driver.DMException;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionHandler;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.StaleObjectStateException;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.LockAcquisitionException;

public class ExceptionMessageTranslationHandler implements ExceptionHandler
{
	/**
	 * Entry point of the ExceptionHandler contract. If translation produced no result, the
	 * original exception is returned unchanged, so callers always receive a non-null exception.
	 */
	@Override
	public Exception handleException(Exception exception) 
	{
		Exception e = tempHandle(exception);
		if(e != null)
		{
			return e;
		}
		return exception;
	}
	
	/**
	 * Takes Throwable rather than Exception because it recurses into causes and invocation
	 * targets, which may be Errors. Order matters: the message-bearing ERPException check comes
	 * first, then constraint parsing, then fixed translations, then cause recursion.
	 */
	private Exception tempHandle(Throwable exception) {
		
		// An ERPException with a null message is not returned here; it falls through, and in the
		// end is usually replaced by the translation of its cause.
		if(exception instanceof ERPException)
		{
			if(exception.getMessage() != null)
			{
				return (ERPException)exception;
			}
		}
		if(exception instanceof ConstraintViolationException)
		{
			ConstraintViolationException ex  = (ConstraintViolationException)exception;

			// Walks the cause chain starting from the Hibernate exception itself. The first driver
			// exception whose message matches a known pattern decides the result. Non-matching
			// links are skipped, and the loop stops when getCause() returns null.
			Throwable causeException = exception;
			do
			{
				if(causeException instanceof SQLIntegrityConstraintViolationException)
				{
					String exceptionMessage = causeException.getMessage();
					// Expects the form Duplicate entry 'value' for key 'name'; the substrings
					// below depend on exactly this quoting and spacing.
					if(exceptionMessage.matches("^Duplicate entry '.+' for key '.+'$"))
					{
						// Offset 17 is the length of the prefix up to and including the opening
						// quote, and minus 2 drops the closing quote and space before "for key".
						// Example: "Duplicate entry 'A1' for key 'orders.uk_code'" yields "A1".
						String violationItem = exceptionMessage.substring(17, exceptionMessage.indexOf("for key") - 2);
						// Plus 9 skips "for key '" and length minus 1 drops the final quote,
						// giving "orders.uk_code"; the next step keeps only the part after the
						// last dot, "uk_code".
						String keyName = exceptionMessage.substring(exceptionMessage.indexOf("for key") + 9, exceptionMessage.length() - 1);
						if(keyName.contains("."))
						{
							keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
						}
						ERPException e = new ERPException(ex);
						e.setErrorCode("hibernate.ConstraintViolationException");
						// Short fallback message (key name and value). It stays in place if any
						// lookup below fails or finds nothing.
						e.setMessage(String.format("违反唯一性约束：%s, %s", keyName, violationItem));
						try {
							String sql = ex.getSQL();
							if(StringUtils.isNotBlank(sql)) {
								String tableName = null;
								// The table name is read from the generated SQL because the driver
								// message gives only the key. Only insert and update statements
								// whose table name consists of letters, underscores and dollar
								// signs are recognised. Offset 12 is the length of "insert into ",
								// and offset 7 below is the length of "update ".
								if(sql.matches("^insert into [a-zA-Z_$]+ \\(.*"))
								{
									tableName = sql.substring(12, sql.indexOf("(")).trim();
								}else if(sql.matches("^update [a-zA-Z_$]+ set .*"))
								{
								    tableName = sql.substring(7, sql.indexOf(" set ")).trim();
								}
								if(StringUtils.isNotBlank(tableName))
								{
									String tableEntityName;
									// Maps a physical name to a model entity name: the part before
									// the first dollar sign has underscores turned into dots, then
									// a dot and the rest are appended. Example: "erp_sales$Order"
									// becomes "erp.sales.Order".
									if(tableName.contains("$"))
									{
										String solutionName = tableName.substring(0, tableName.indexOf("$"));
										String simpleName = tableName.substring(tableName.indexOf("$") + 1);
										tableEntityName = solutionName.replace("_", ".") + "." + simpleName;
									}else
									{
										tableEntityName = tableName;
									}
									GOT_Table tableEntity = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableEntityName);
									if( tableEntity != null) {
										GOT_Table.TableIndex tableIndex = tableEntity.getTableIndexByName(keyName);
										if(tableIndex != null)
										{
											String tableIndexItemLabels = "";
											List<GOT_Table.TableIndex.TableIndexItem> indexItems = tableIndex.getIndexItems();
											// An index loop is used instead of for-each because
											// position i is needed to pick the matching
											// dash-separated segment of the violating value for
											// enum columns.
											for(int i = 0; i < indexItems.size(); i++)
											{
												GOT_Table.TableIndex.TableIndexItem tableIndexItem = indexItems.get(i);
												GOT_Table.TableField tableField = tableIndexItem.getRefTableField();
												// Builds the field part of the message by joining
												// field labels with "-". Component fields also get
												// ".label" of the data type of the array item named
												// by the index item.
												if(StringUtils.isNotBlank(tableIndexItemLabels))
												{
													tableIndexItemLabels += "-";
												}
												tableIndexItemLabels += tableField.getLabel();
												if(tableField instanceof GOT_Table.TableFieldComponent)
												{
													GOT_DataTypeComponent component = (GOT_DataTypeComponent)tableField.getExtendsEntity();
													if(component != null)
													{
														GOT_DataTypeString dataType = component.getArrayItemByName(tableIndexItem.getArrayItem()).getRefDataType();
														if(dataType != null)
														{
															tableIndexItemLabels += "." + dataType.getLabel();
														}
													}
												}else if(tableField.getDravedorDataType() == DravedorDataType.TypeEnum)
												{
													GOT_Enum extendsEnum = (GOT_Enum)tableField.getExtendsEntity();
													try
													{
														// With a single-column index, the whole violating
														// value is parsed as the integer enum value and
														// replaced by that item's label.
														if(indexItems.size() == 1)
														{
															GOT_Enum.GOT_EnumItem enumItem = extendsEnum.getEnumItemByValue(Integer.parseInt(violationItem));
															violationItem = enumItem.getLabel();
														}else
														{
															// With several columns, the value is split on "-".
															// Only if the segment count equals the number of
															// index items is segment i replaced by its enum
															// label. Example: "7-2" with the enum at i=1 becomes
															// "7-" plus the label of value 2. The leading dash
															// added by the buffer is cut off afterwards.
															if(violationItem.split("-").length == indexItems.size())
															{
																GOT_Enum.GOT_EnumItem enumItem = extendsEnum.getEnumItemByValue(Integer.parseInt(violationItem.split("-")[i]));
																StringBuffer buffer = new StringBuffer();
																String[] segments = violationItem.split("-");
																for(int j = 0; j < segments.length; j++)
																{
																	if(i == j)
																	{
																		buffer.append("-").append(enumItem.getLabel());
																	}else
																	{
																		buffer.append("-").append(segments[j]);
																	}
																}
																violationItem = buffer.substring(1);
															}
														}
													}catch(Exception ignore)
													{
														
													}
												}
											}
											// Detailed multi-line message with table label, joined
											// field labels and the (possibly enum-translated)
											// data. It replaces the short message set earlier.
											e.setMessage(String.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s，\r\n数据：%s", tableEntity.getLabel(), tableIndexItemLabels, violationItem));
											return e;
										}
									}
								}
							}
							
						}catch(Throwable ignore)
						{
							
						}
						// Returned even when the table or index could not be resolved, ending the
						// cause walk for this link.
						return e;
					}else if(exceptionMessage.matches("^Column '.+' cannot be null$"))
					{
						// Offset 8 is the length of "Column '", and the search for the closing
						// quote starts at 9 so the opening quote is not found again. Example:
						// "Column 'code' cannot be null" gives "code".
						String columnName = exceptionMessage.substring(8, exceptionMessage.indexOf("'", 9));
						ERPException e = new ERPException(ex);
						e.setErrorCode("hibernate.ConstraintViolationException");
						e.setMessage(String.format("字段值不允许为空：%s", columnName));
						return e;
					}
				}else if(causeException instanceof SQLServerException)
				{
					SQLServerException sqlServerException = (SQLServerException)causeException;
					String exceptionMessage = sqlServerException.getMessage();
					
					// Matches the localized SQL Server duplicate-key text, which quotes names with
					// either ASCII quotes or the typographic quote and has an owner prefix on the
					// object name.
					if(exceptionMessage.matches("^不能在具有唯一索引\\s*['“]\\w+['“]\\s*的对象\\s*['“]dbo.\\w+['“]\\s*中插入重复键的行.*$"))
					{
						// Offset 9 is the length of the fixed prefix before the index name. The
						// trimmed result may still be wrapped in quotes, which are stripped only
						// when both ends carry the same kind.
						String indexName = exceptionMessage.substring(9, exceptionMessage.indexOf("的对象")).trim();
						if((indexName.startsWith("'") && indexName.endsWith("'")) || (indexName.startsWith("“") && indexName.endsWith("“")))
						{
							indexName = indexName.substring(1, indexName.length() - 1);
						}
						// Takes the text after "dbo." up to one character before the fixed phrase
						// that follows the object name. A trailing quote left over by spacing is
						// removed below.
						String tableEntityName = exceptionMessage.substring(exceptionMessage.indexOf("dbo.") + 4,exceptionMessage.indexOf("中插入重复键的行") - 1);
						if(tableEntityName.endsWith("'") || tableEntityName.endsWith("“"))
						{
							tableEntityName = tableEntityName.substring(0, tableEntityName.length() - 1);
						}
						String values = null;
						// The duplicated key values are only present when the message contains a
						// parenthesis. They run from after the first "(" to the end of the
						// message, minus the final two characters.
						if(exceptionMessage.indexOf("(") != -1)
						{
							values = exceptionMessage.substring(exceptionMessage.indexOf("(") + 1, exceptionMessage.length() - 2);
						}
						ERPException e = new ERPException(ex);
						e.setErrorCode("hibernate.ConstraintViolationException");
						e.setMessage(String.format("违反唯一性约束：%s, %s", tableEntityName, indexName));
						try {
							String sql = ex.getSQL();
							if(StringUtils.isNotBlank(sql)) {
								String tableName = null;
								if(sql.matches("^insert into [a-zA-Z_$]+ \\(.*"))
								{
									tableName = sql.substring(12, sql.indexOf("(")).trim();
								}else if(sql.matches("^update [a-zA-Z_$]+ set .*"))
								{
								    tableName = sql.substring(7, sql.indexOf(" set ")).trim();
								}
								if(StringUtils.isNotBlank(tableName))
								{
									// tableEntityName, parsed from the message, is overwritten
									// here by the name derived from the SQL. The message-derived
									// name is only used in the short fallback message.
									if(tableName.contains("$"))
									{
										String solutionName = tableName.substring(0, tableName.indexOf("$"));
										String simpleName = tableName.substring(tableName.indexOf("$") + 1);
										tableEntityName = solutionName.replace("_", ".") + "." + simpleName;
									}else
									{
										tableEntityName = tableName;
									}
									GOT_Table tableEntity = (GOT_Table)ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableEntityName);
									if( tableEntity != null) {
										GOT_Table.TableIndex tableIndex = tableEntity.getTableIndexByName(indexName);
										if(tableIndex != null)
										{
											String tableIndexItemLabels = "";
											List<GOT_Table.TableIndex.TableIndexItem> indexItems = tableIndex.getIndexItems();
											for(GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems)
											{
												GOT_Table.TableField tableField = tableIndexItem.getRefTableField();
												if(StringUtils.isNotBlank(tableIndexItemLabels))
												{
													tableIndexItemLabels += "-";
												}
												tableIndexItemLabels += tableField.getLabel();
												if(tableField instanceof GOT_Table.TableFieldComponent)
												{
													GOT_DataTypeComponent component = (GOT_DataTypeComponent)tableField.getExtendsEntity();
													if(component != null)
													{
														GOT_DataTypeString dataType = component.getArrayItemByName(tableIndexItem.getArrayItem()).getRefDataType();
														if(dataType != null)
														{
															tableIndexItemLabels += "." + dataType.getLabel();
														}
													}
												}
											}
											// The data line is omitted when the driver message
											// carried no values. Unlike the other branch, enum
											// values are not translated here.
											if(values != null)
											{
												e.setMessage(String.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s，\r\n数据：%s", tableEntity.getLabel(), tableIndexItemLabels, values));
											}else
											{
												e.setMessage(String.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s", tableEntity.getLabel(), tableIndexItemLabels));
											}
											return e;
										}
									}
								}
							}
							
						}catch(Throwable ignore)
						{
							
						}
						return e;
					}
				}else if(causeException instanceof DMException)
				{
					//违反表[oa_mtm].唯一性约束条件[oa_mtm$TestGroup#oa_test.comlabel]
					DMException dmException = (DMException)causeException;
					String exceptionMessage = dmException.getMessage();
					// Accepts both the localized and the English DM unique-constraint texts. The
					// constraint name is the content of the last bracket pair.
					if(exceptionMessage.matches("^违反表\\[.+\\]唯一性约束条件\\[.+\\]$") || exceptionMessage.matches("Violate unique constraint on \\[.+\\]\\[.+\\]"))
					{
						String dbconstraintName = exceptionMessage.substring(exceptionMessage.lastIndexOf("[") + 1, exceptionMessage.lastIndexOf("]"));
						// Only constraint names with "#" are handled. The part before it is looked
						// up as a table id through getTable, not by entity name. If the table or
						// index is not found, the walk moves on to the next cause.
						if(dbconstraintName.indexOf("#")!=-1) {//约束名形如 表ID#索引名
							String tableEntityId = dbconstraintName.substring(0, dbconstraintName.indexOf("#"));
							String indexName = dbconstraintName.substring(dbconstraintName.indexOf("#")+1);
							if(indexName.contains("$"))
							{
								indexName = indexName.substring(0, indexName.indexOf("$")).replace("_", ".") + indexName.substring(indexName.indexOf("$") +1);		
							}
							GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class).getTable(tableEntityId);
							if( tableEntity != null) {
								GOT_Table.TableIndex tableIndex = tableEntity.getTableIndexByName(indexName);
								if(tableIndex != null)
								{
									// In this branch the ERPException is created only once the
									// index is known, so a failed lookup leaves nothing
									// half-built.
									ERPException e = new ERPException(ex);
									e.setErrorCode("hibernate.ConstraintViolationException");
									String tableIndexItemLabels = "";
									List<GOT_Table.TableIndex.TableIndexItem> indexItems = tableIndex.getIndexItems();
									for(GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems)
									{
										GOT_Table.TableField tableField = tableIndexItem.getRefTableField();
										if(StringUtils.isNotBlank(tableIndexItemLabels))
										{
											tableIndexItemLabels += "-";
										}
										tableIndexItemLabels += tableField.getLabel();
										if(tableField instanceof GOT_Table.TableFieldComponent)
										{
											GOT_DataTypeComponent component = (GOT_DataTypeComponent)tableField.getExtendsEntity();
											if(component != null)
											{
												GOT_DataTypeString dataType = component.getArrayItemByName(tableIndexItem.getArrayItem()).getRefDataType();
												if(dataType != null)
												{
													tableIndexItemLabels += "." + dataType.getLabel();
												}
											}
										}
									}
									e.setMessage(String.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s", tableEntity.getLabel(), tableIndexItemLabels));
									return e;
								}
							}
						}
					}
				}
				// Advancing before the loop test lets driver exceptions nested at any depth be
				// found.
				causeException = causeException.getCause();
			}while(causeException != null);
			
			//无法处理的异常信息,就从错误栈里获取错误提示信息
			ERPException e = new ERPException(ex);
			e.setErrorCode("hibernate.ConstraintViolationException");
			e.setMessage(ex.getSQLException().getMessage());
			return e;
		}else if (exception instanceof SQLIntegrityConstraintViolationException)
		{
			SQLIntegrityConstraintViolationException ex  = (SQLIntegrityConstraintViolationException)exception;
			// A bare JDBC exception carries no SQL, so the table entity name is read from a
			// thread-local property set elsewhere. A null or blank value only skips the label
			// lookup. If the message matches neither pattern the result is null, and control falls
			// through to the checks below.
			String tableEntityName = (String)ThreadLocalManager.getProperty("DAOBatch.TableEntity");
			Exception translateException = translateSQLIntegrityConstraintViolationException(ex, tableEntityName);
			if(translateException instanceof ERPException)
			{
				return translateException;
			}
		}
		
		// Fixed translations for known Hibernate and runtime types. These are tried before looking
		// at causes, so a wrapped cause never overrides them.
		if(exception instanceof StaleObjectStateException)
		{
			return translateStaleObjectStateException((StaleObjectStateException)exception);
		}else if(exception instanceof NonUniqueResultException)
		{
			return translateNonUniqueResultException((NonUniqueResultException)exception);
		}else if(exception instanceof NonUniqueObjectException)
		{
			return translateNonUniqueObjectException((NonUniqueObjectException)exception);
		}else if(exception instanceof LockAcquisitionException)
		{
			return translateLockAcquisitionException((LockAcquisitionException)exception);
		}else if(exception instanceof NullPointerException)
		{
			return translateNullPointerException((NullPointerException)exception);
		}
		
		Throwable cause = exception.getCause();
		// Guards against an exception that reports itself as its own cause, which would otherwise
		// recurse forever.
		if(exception.equals(cause))
		{
			return (Exception)exception;
		}
		if(cause != null)
		{
			// The translation of the innermost recognised cause replaces the outer exception
			// entirely. This recursion continues until an exception without a cause is reached.
			return tempHandle(cause);
		}
		
		if(exception instanceof InvocationTargetException)
		{
			return translateInvocationTargetException((InvocationTargetException)exception);
		}
		
		// Reached only by an exception without a cause. Plain Exceptions are returned as they are;
		// other Throwables such as Errors are wrapped as FATAL, because the method must return an
		// Exception.
		if(exception instanceof Exception)
		{
			return (Exception)exception;
		}
		return new ERPException(ERPExceptionType.FATAL, exception.getMessage(), exception);
	}
	
	
	/**
	 * NonUniqueResultException and NonUniqueObjectException get the same message and no error
	 * code.
	 */
	private Exception translateNonUniqueResultException(NonUniqueResultException ex) {
		ERPException e = new ERPException(ex);
		e.setMessage("获取数据库值不唯一");
		return e;
	}
	
	private Exception translateNonUniqueObjectException(NonUniqueObjectException ex) {
		ERPException e = new ERPException(ex);
		e.setMessage("获取数据库值不唯一");
		return e;
	}
	
	/**
	 * Carries an error code so callers can tell a concurrent-modification failure apart from
	 * others. The entity name is inserted into the message.
	 */
	private Exception translateStaleObjectStateException(StaleObjectStateException ex) {
		ERPException e = new ERPException(ex);
		e.setErrorCode("hibernate.StaleObjectStateException");
		e.setMessage(String.format("实体%s记录更新失败, 由于记录已被其他用户或程序更新或删除，请尝试刷新记录或联系管理员!", ex.getEntityName()));
		return e;
	}
	
	private Exception translateLockAcquisitionException(LockAcquisitionException ex) {
		
		// Lock acquisition failures are reported with a fixed timeout-style message at ERROR
		// level, with the original kept as cause.
		return new ERPException(ERPExceptionType.ERROR, "查询数据超时", ex);
	}
	
	
	private Exception translateNullPointerException(NullPointerException ex) {
		
		return new ERPException(ERPExceptionType.ERROR, "空指针异常", ex);
	}
	
	/**
	 * Unwraps a reflective call failure and translates the target through the full tempHandle
	 * logic. Without a target the exception is returned as is.
	 */
	private Exception translateInvocationTargetException(InvocationTargetException ex)
	{
		Throwable target = ex.getTargetException();
		if(target != null)
		{
			return tempHandle(target);
		}
		return ex;
	}
	
	/**
	 * Same parsing as the matching branch inside the ConstraintViolationException loop, except
	 * that the table entity name is supplied by the caller instead of being derived from SQL.
	 * Returns null when the message matches neither pattern, which the caller treats as not
	 * handled.
	 */
	private Exception translateSQLIntegrityConstraintViolationException(SQLIntegrityConstraintViolationException ex, String tableEntityName) {

		String exceptionMessage = ex.getMessage();
		if (exceptionMessage.matches("^Duplicate entry '.+' for key '.+'$")) {
			String violationItem = exceptionMessage.substring(17,
					exceptionMessage.indexOf("for key") - 2);
			String keyName = exceptionMessage.substring(
					exceptionMessage.indexOf("for key") + 9,
					exceptionMessage.length() - 1);
			if (keyName.contains(".")) {
				keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
			}
			ERPException e = new ERPException(ex);
			e.setErrorCode("hibernate.ConstraintViolationException");
			e.setMessage(String.format("违反唯一性约束：%s, %s", keyName, violationItem));
			try {
				if (StringUtils.isNotBlank(tableEntityName)) {
					GOT_Table tableEntity = (GOT_Table) ObjectContainer
							.getInstance(GOTManager.class).getEntityByName(
									EntityType.Table, tableEntityName);
					if (tableEntity != null) {
						GOT_Table.TableIndex tableIndex = tableEntity
								.getTableIndexByName(keyName);
						if (tableIndex != null) {
							String tableIndexItemLabels = "";
							List<GOT_Table.TableIndex.TableIndexItem> indexItems = tableIndex
									.getIndexItems();
							// Position i selects the segment of a dash-joined composite value for
							// enum columns, as in the constraint-loop version.
							for (int i = 0; i < indexItems.size(); i++) {
								GOT_Table.TableIndex.TableIndexItem tableIndexItem = indexItems
										.get(i);
								GOT_Table.TableField tableField = tableIndexItem
										.getRefTableField();
								if (StringUtils
										.isNotBlank(tableIndexItemLabels)) {
									tableIndexItemLabels += "-";
								}
								tableIndexItemLabels += tableField.getLabel();
								if (tableField instanceof GOT_Table.TableFieldComponent) {
									GOT_DataTypeComponent component = (GOT_DataTypeComponent) tableField
											.getExtendsEntity();
									if (component != null) {
										GOT_DataTypeString dataType = component
												.getArrayItemByName(
														tableIndexItem
																.getArrayItem())
												.getRefDataType();
										if (dataType != null) {
											tableIndexItemLabels += "."
													+ dataType.getLabel();
										}
									}
								} else if (tableField.getDravedorDataType() == DravedorDataType.TypeEnum) {
									GOT_Enum extendsEnum = (GOT_Enum) tableField
											.getExtendsEntity();
									try {
										// A single enum column turns the whole value into its
										// label. For composite keys only segment i is relabelled,
										// and only when the segment count equals the number of
										// index columns.
										if (indexItems.size() == 1) {
											GOT_Enum.GOT_EnumItem enumItem = extendsEnum
													.getEnumItemByValue(Integer
															.parseInt(violationItem));
											violationItem = enumItem
													.getLabel();
										} else {
											if (violationItem.split("-").length == indexItems
													.size()) {
												GOT_Enum.GOT_EnumItem enumItem = extendsEnum
														.getEnumItemByValue(Integer
																.parseInt(violationItem
																		.split("-")[i]));
												StringBuffer buffer = new StringBuffer();
												String[] segments = violationItem
														.split("-");
												for (int j = 0; j < segments.length; j++) {
													if (i == j) {
														buffer.append("-")
																.append(enumItem
																		.getLabel());
													} else {
														buffer.append("-")
																.append(segments[j]);
													}
												}
												violationItem = buffer
														.substring(1);
											}
										}
									} catch (Exception ignore) {

									}
								}
							}
							e.setMessage(String
									.format("违反唯一性约束：\r\n表：%s, \r\n字段：%s，\r\n数据：%s",
											tableEntity.getLabel(),
											tableIndexItemLabels, violationItem));
							return e;
						}
					}
				}

			} catch (Throwable ignore) {

			}
			return e;
		} else if (exceptionMessage.matches("^Column '.+' cannot be null$")) {
			// Offset 8 skips "Column '", and the closing quote is searched from index 9, so
			// "Column 'qty' cannot be null" yields "qty".
			String columnName = exceptionMessage.substring(8,
					exceptionMessage.indexOf("'", 9));
			ERPException e = new ERPException(ex);
			e.setErrorCode("hibernate.ConstraintViolationException");
			e.setMessage(String.format("字段值不允许为空：%s", columnName));
			return e;
		}
		// Null signals that this message format is not recognised.
		return null;
	}
}
