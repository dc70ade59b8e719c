/*
 * Models a form as an entity with a title, a form type, a list of data sources and one design that
 * holds a flat list of form items. Every nested class is a non-static inner class, so each item,
 * data source, field and relation reaches its owners through the enclosing instance. References
 * between parts are stored as id strings. They are resolved on each call, either by linear scans
 * of the form's own lists or through the GOTManager instance taken from ObjectContainer. Most
 * getters resolve a value in layers: the item's own setting, then the bound data source field,
 * then the referenced table field or data type, then a fixed default. The getPropertyMap methods
 * collect these resolved values into string-keyed maps.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

/**
 * Reported as EntityType.Form. formDataSources must be set before any data source lookup or label
 * method is called, because those dereference formDataSources.sources directly.
 */
public class GOT_Form extends GOT_Entity {

	/**
	 * An explicit title. When it is blank, getFormTitle and getLabel derive a title from the first
	 * root data source or from the form name.
	 */
	protected String title;
	protected GOT_Property_FormType formType;
	
	protected FormDataSources formDataSources;
	protected FormDesign formDesign;
	
	public GOT_Property_FormType getFormType(){
		return formType;
	}
	/**
	 * Resolution order: a non-blank title, then the label of the table referenced by the first
	 * FormDataSourceRoot in list order (if that label is non-blank), then the form name. For
	 * example, with a blank title and a first root on a table labelled "Customer", the result is
	 * "Customer". This method reads the table label directly, so a label set on the data source
	 * itself is ignored here.
	 */
	public String getFormTitle(){
		if(StringUtils.isNotBlank(title))
			return title;
		
		List<FormDataSourceRoot> dataSourceRoots = getFormDataSourceRoots();
		if(!dataSourceRoots.isEmpty()){
			FormDataSourceRoot dataSourceRoot = dataSourceRoots.get(0);
			GOT_Table refTable = dataSourceRoot.getRefTable();
			if(StringUtils.isNotBlank(refTable.getLabel()))
				return refTable.getLabel();
		}
		
		return getName();
	}
	/**
	 * Uses the same order as getFormTitle, but takes the first root data source's getLabel. That
	 * prefers the data source's own label and falls back to its table label. It returns that value
	 * even when blank, without dropping through to the form name.
	 */
	@Override
	public String getLabel(){
		if(StringUtils.isNotBlank(title))
			return title;
		
		List<FormDataSourceRoot> dataSourceRoots = getFormDataSourceRoots();
		if(!dataSourceRoots.isEmpty())
			return dataSourceRoots.get(0).getLabel();
		
		return getName();
	}

	/**
	 * Linear scan for the first data source whose id equals the argument. A null argument never
	 * matches, because equals(null) is false, so callers holding an unset refid get null back
	 * instead of an exception.
	 */
	public FormDataSource getFormDataSource(String id){
		for(FormDataSource dataSource : formDataSources.sources){
			if(dataSource.getId().equals(id))
				return dataSource;
		}
		return null;
	}
	/**
	 * Same linear first-match scan as getFormDataSource, but compares names. Returns null when
	 * nothing matches.
	 */
	public FormDataSource getFormDataSourceByName(String name){
		for(FormDataSource dataSource : formDataSources.sources){
			if(dataSource.getName().equals(name))
				return dataSource;
		}
		return null;
	}
	/**
	 * Builds a new list on each call, holding only FormDataSourceRoot instances in their original
	 * order. FormDataSourceJoin entries are skipped. The "first root" used for titles and labels
	 * is index 0 of this list.
	 */
	public List<FormDataSourceRoot> getFormDataSourceRoots(){
		List<FormDataSourceRoot> roots = new ArrayList<>();
		for(FormDataSource dataSource : formDataSources.sources){
			if(dataSource instanceof FormDataSourceRoot)
				roots.add((FormDataSourceRoot)dataSource);
		}
		return roots;
	}
	/**
	 * Returns a read-only view over the live list, so later changes to formDataSources.sources
	 * show through it.
	 */
	public List<FormDataSource> getFormDataSources(){
		return Collections.unmodifiableList(formDataSources.sources);
	}

	public FormDesign getFormDesign(){
		return formDesign;
	}

	@Override
	public EntityType getEntityType(){
		return EntityType.Form;
	}

	/**
	 * Holder for the form's data sources. The order of sources decides which root counts as first
	 * and which match wins in the id and name scans.
	 */
	class FormDataSources extends GOT_Inner{

		protected String returnTable_refid;
		protected String returnField_refid;
		protected List<FormDataSource> sources = new ArrayList<>();
	}
	
	/**
	 * The form's layout settings plus every form item. Items are stored flat; the tree is rebuilt
	 * from each item's parentFormItem_refId.
	 */
	public class FormDesign extends GOT_Inner{

		/**
		 * A width or height of -1 is written as an empty string by getFormItemsProperty; any other
		 * value is written as the number.
		 */
		protected int width;
		protected int height;
		protected boolean allowResize;
		protected GOT_Property_Layout layout;
		protected boolean allowEdit;
		
		/**
		 * Holds items of every nesting level. getParentFormItem, getChildFormItems and the id and
		 * name lookups all scan this one list.
		 */
		protected List<FormItem> formItems = new ArrayList<>();
		
		public FormItem getFormItem(String id){
			for(FormItem formItem : formItems){
				if(formItem.getId().equals(id))
					return formItem;
			}
			return null;
		}
		public FormItem getFormItemByName(String name){
			for(FormItem formItem : formItems){
				if(formItem.getName().equals(name))
					return formItem;
			}
			return null;
		}
		/**
		 * For each item, walks its class chain upward and stops before FormItem. The item is added
		 * once if any class on the way equals the requested class. For example, a FormItem_Button
		 * checks FormItem_Button, then FormItem_ButtonBase, then stops, so asking for
		 * FormItem_ButtonBase.class returns it. Asking for FormItem.class itself returns an empty
		 * list, since that class is never compared. The list read is the enclosing form's
		 * formDesign items, and the cast is backed by the class match.
		 */
		public <T extends FormItem> List<T> getFormItemsByType(Class<T> formItemClazz){
			List<T> formItemsResult = new ArrayList<>();
			for(FormItem formItem : GOT_Form.this.formDesign.formItems){
				Class<?> formItemClass = formItem.getClass();
				while(formItemClass != FormItem.class){
					if(formItemClass == formItemClazz){
						formItemsResult.add((T)formItem);
						break;
					}
					formItemClass = formItemClass.getSuperclass();
				}
			}
			return formItemsResult;
		}
		public List<FormItem> getFormItems(){
			return Collections.unmodifiableList(formItems);
		}
		/**
		 * Builds one entry per item, plus one for the design itself. Every key is prefixed with
		 * the form id. String.valueOf turns a null form id into the text "null".
		 */
		public Map<String,Map<String,Object>> getFormItemsProperty(){
			Map<String,Map<String,Object>> propertys = new HashMap<String,Map<String,Object>>();
			String formId = GOT_Form.this.getId();
			for(FormItem formItem : formItems){
				Map<String,Object> propertyMap = formItem.getPropertyMap(); 
				// Key example: form id "F1" and item id "I3" give "F1_I3". Each value is the map
				// returned by that item's own, possibly overridden, getPropertyMap.
				propertys.put(new StringBuilder(String.valueOf(formId)).append("_").append(formItem.getId()).toString(), propertyMap);
			}
			Map<String,Object> propertyMap = new HashMap<String,Object>();
			// Width and Height stay ints here unless they are -1. Layout is stored as the enum
			// object itself, while container items store layout.name().
			propertyMap.put("Width", width==-1 ? "" : width);
			propertyMap.put("Height",height==-1 ? "" : height);
			propertyMap.put("AllowResize", allowResize);
			propertyMap.put("Layout", layout);
			propertyMap.put("AllowEdit", allowEdit);
			// The design entry is put last under formId_FormDesign, so it replaces any item entry
			// that produced the same key.
			propertys.put(new StringBuilder(String.valueOf(formId)).append("_").append("FormDesign").toString(), propertyMap);
			return propertys;
		}
		/**
		 * Copies the ids in list order and sorts them in natural String order, which is
		 * lexicographic. For example, "b", "a10" and "a2" become "a10", "a2", "b".
		 */
		public String[] getFormItemIds(){
			String[] itemIds = new String[formItems.size()];
			for(int i=0;i<itemIds.length;i++){
				itemIds[i] = formItems.get(i).getId();
			}
			Arrays.sort(itemIds);
			return itemIds;
		}
		
		public class FormItem_Tab extends FormItem{
			
		}
		public class FormItem_TabPage extends FormItem_Container{
			
			protected String label;
			
			/**
			 * A blank label falls back to the item name. getPropertyMap writes this resolved value
			 * under "Label".
			 */
			public String getLabel(){
				return StringUtils.isBlank(label) ? getName() : label;
			}
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label",getLabel());
				return propertyMap;
			}
		}
		public class FormItem_Group extends FormItem_Container{
			protected String label;
			protected GOT_Property_GroupType groupType;
			protected boolean showLabel;
			protected boolean collapsible;
			
			public FormItem_Group(){
				
			}
			public String getLabel(){
				return label;
			}
			public GOT_Property_GroupType getGroupType(){
				return groupType;
			}
			public boolean isShowLabel(){
				return showLabel;
			}
			public boolean isCollapsible(){
				return collapsible;
			}
			
			/**
			 * Adds the group's own keys to the container map. groupType must be non-null, because
			 * its name() is written.
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label", getLabel());
				propertyMap.put("GroupType", getGroupType().name());
				propertyMap.put("ShowLabel",isShowLabel());
				propertyMap.put("Collapsible", isCollapsible());
				return propertyMap;
			}
		}
		public class FormItem_DividedBox extends FormItem_Container{
			
		}
		/**
		 * Binds a group of fields either to a data source field through component_refEntityId and
		 * component_refInnerId, or to a data type entity. displayLength starts at -1, and
		 * getPropertyMap passes it through unchanged.
		 */
		public class FormItem_FieldGroup extends FormItem_Container{
			
			protected GOT_Property_FieldGroupMode fieldGroupMode;
			protected String label;
			protected String dataSource_refid;
			protected String fieldGroup_refid;
			protected String component_refEntityId;
			protected String component_refInnerId;
			protected boolean boxJustify = false;
			protected int rowsOrColumns;
			protected int displayLength = -1;
			
			// Falls back to the visibility of the bound data source field
			@Override
			public GOT_Property_Boolean getVisible(){
				// Empty means "inherit". Any other value set on the item is returned as is.
				if(visible!=GOT_Property_Boolean.Empty)
					return visible;
				
				// Inheritance is tried only when the component entity is a table. The bound field
				// is then found by table field id in the data source named by dataSource_refid,
				// and whichever field kind is returned provides its own visible value.
				GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(component_refEntityId);
				if(entity instanceof GOT_Table){
					FormDataSource.FormDataSourceField dataSourceField = getRefDataSource().getDataSourceFieldByTableFieldId(component_refInnerId);
					if(dataSourceField instanceof FormDataSource.FormDataSourceFieldComponent){
						FormDataSource.FormDataSourceFieldComponent dataSourceFieldComponent = (FormDataSource.FormDataSourceFieldComponent)dataSourceField;
						return dataSourceFieldComponent.getVisible();
					}
					else if(dataSourceField instanceof FormDataSource.FormDataSourceFieldNormal){
						FormDataSource.FormDataSourceFieldNormal normal = (FormDataSource.FormDataSourceFieldNormal)dataSourceField;
						return normal.getVisible();
					}
				}
				// Reached when nothing applies. The base getter returns the raw field, which is
				// Empty at this point.
				return super.getVisible();
			}
			
			/**
			 * An explicit non-blank label wins. Otherwise the label of the referenced table field
			 * is used for a table entity, or the component's own label for a data type component.
			 * Any other entity gives an empty string.
			 */
			public String getLabel(){
				if(StringUtils.isNotBlank(label))
					return label;
				
				GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(component_refEntityId);
				if(entity instanceof GOT_Table){
					GOT_Table.TableField tableField = ((GOT_Table)entity).getTableField(component_refInnerId);
					return tableField.getLabel();
				}
				else if(entity instanceof GOT_DataTypeComponent){
					return ((GOT_DataTypeComponent)entity).getLabel();
				}
				return "";
			}
			public int getDisplayLength(){
				return displayLength;
			}
			/**
			 * Returns null when dataSource_refid is null or names no data source of this form.
			 */
			public FormDataSource getRefDataSource(){
				return GOT_Form.this.getFormDataSource(dataSource_refid);
			}
			public GOT_Entity getComponentRefEntity(){
				if(StringUtils.isNotBlank(component_refEntityId)){
					return ObjectContainer.getInstance(GOTManager.class).getEntity(component_refEntityId);
				}
				return null;
			}
			/**
			 * Returns null unless component_refInnerId is set and the component entity is a table.
			 * The table field found is cast to TableFieldComponent, so the id must name a field of
			 * that kind.
			 */
			public GOT_Table.TableFieldComponent getComponentRefTableField(){
				if(StringUtils.isNotBlank(component_refInnerId)){
					GOT_Entity entity = getComponentRefEntity();
					if(entity instanceof GOT_Table){
						return (GOT_Table.TableFieldComponent)((GOT_Table)entity).getTableField(component_refInnerId);
					}
				}
				return null;
			}
			/**
			 * Returns a data source field only when it refers to the same table field object and
			 * also has exactly that table field's name.
			 */
			public FormDataSource.FormDataSourceField getRefFormDataSourceField(){
				FormDataSource dataSource = getRefDataSource();
				if(dataSource!=null && StringUtils.isNotBlank(component_refInnerId)){
					GOT_Table.TableField tableField = dataSource.getRefTable().getTableField(component_refInnerId);
					if(tableField!=null){
						List<FormDataSource.FormDataSourceField> dataSourceFields = dataSource.getDataSourceFields();
						for(FormDataSource.FormDataSourceField dataSourceField : dataSourceFields){
							// The name test skips dotted sibling fields on the same component
							// column. With a table field "Region" and data source fields "Region"
							// and "Region.Code" that both reference it, only "Region" is returned.
							if(dataSourceField.getRefTableField()==tableField && dataSourceField.getName().equals(tableField.getName()))
								return dataSourceField;
						}
					}
				}
				return null;
			}
			
			/**
			 * Has two layouts. When bound to a data source, "Component" is the table field name
			 * for a table entity, or the data type name. When unbound, only a data type entity
			 * gives a component name. Any other case writes null.
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label",getLabel());
				// A non-null dataSource_refid must resolve to a data source, because its name is
				// read without a null check.
				if(dataSource_refid!=null){
					FormDataSource dataSource = GOT_Form.this.getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource",dataSource.getName());
					GOT_Entity entity = getComponentRefEntity();
					if(entity instanceof GOT_Table){
						GOT_Table.TableFieldComponent tableField = getComponentRefTableField();
						propertyMap.put("Component",tableField.getName());
					}
					else if(entity instanceof GOT_DataType){
						propertyMap.put("Component", entity.getName());
					}
					else{
						propertyMap.put("Component", null);
					}
				}
				else{
					// Without a data source, a table entity cannot be written as a component, so
					// only data types are accepted here.
					propertyMap.put("DataSource", null);
					GOT_Entity entity = getComponentRefEntity();
					if(entity instanceof GOT_DataType){
						propertyMap.put("Component", entity.getName());
					}
					else{
						propertyMap.put("Component", null);
					}
				}
				propertyMap.put("DisplayLength", getDisplayLength());
				propertyMap.put("RowsOrColumns",rowsOrColumns);
				propertyMap.put("BoxJustify", boxJustify);
				return propertyMap;
			}
		}
		
		public class FormItem_Table extends FormItem{
			
		}
		public class FormItem_TableRow extends FormItem{
			
		}
		/**
		 * Table cell container. rowSpan and colSpan are written as raw ints, with no -1 handling.
		 */
		public class FormItem_TableCell extends FormItem_Container{
			
			protected int rowSpan;
			protected int colSpan;
			
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("RowSpan", rowSpan);
				propertyMap.put("ColSpan", colSpan);
				return propertyMap;
			}
		}
		
		public class FormItem_MenuItemButton extends FormItem_ButtonBase{
			protected String menuItem_refid;
			
			/**
			 * menuItem_refid must resolve through GOTManager, because the menu item's name is read
			 * without a null check.
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuItem_refid);
				propertyMap.put("MenuItem", menuItem.getName());
				return propertyMap;
			}
			/**
			 * Order: own non-blank label, then the referenced menu item's label when the lookup
			 * returns one, then the button name through ButtonBase.getLabel.
			 */
			@Override
			public String getLabel(){
				if(StringUtils.isNotBlank(label))
					return label;
				GOT_MenuItem refMenuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuItem_refid);
				if(refMenuItem!=null)
					return refMenuItem.getLabel();
				return super.getLabel();
			}
		}
		
		public class FormItem_SubFormButton extends FormItem_ButtonBase{
			protected String form_refid;
			
			/**
			 * form_refid must resolve to a form, because its name is written without a null check.
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(form_refid);
				propertyMap.put("SubForm",form.getName());
				return propertyMap;
			}
		}
		public class FormItem_Button extends FormItem_ButtonBase{

			protected GOT_Property_ButtonType buttonType;
			protected String displayStyle;
			
			public FormItem_Button(){
				
			}
			public GOT_Property_ButtonType getButtonType(){
				return buttonType;
			}
			public String getDisplayStyle(){
				return displayStyle;
			}
			
			/**
			 * buttonType must be non-null, because its name() is written. displayStyle is passed
			 * through as is, including null.
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("ButtonType", getButtonType().name());
				propertyMap.put("DisplayStyle", getDisplayStyle());
				return propertyMap;
			}
		}
		public class FormItem_ButtonGroup extends FormItem_Container{
			
		}
		public class FormItem_ButtonMenu extends FormItem_ButtonBase{
			
		}
		/**
		 * Shared settings for every button kind. Subclasses call super.getPropertyMap and then add
		 * their own keys.
		 */
		public abstract class FormItem_ButtonBase extends FormItem{
			protected String label;
			protected boolean hasIcon;
			protected String shortCut;
			protected String dataSource_refid;
			protected boolean autoSaveRecord;
			protected boolean allowMultiSelect;
			protected GOT_Property_AuthorityLevel authorityLevel;
			
			public FormItem_ButtonBase(){
				
			}
			public boolean isHasIcon(){
				return hasIcon;
			}
			public String getShortCut(){
				return shortCut;
			}
			public boolean isAutoSaveRecord(){
				return autoSaveRecord;
			}
			public boolean isAllowMultiSelect(){
				return allowMultiSelect;
			}
			public GOT_Property_AuthorityLevel getAuthorityLevel(){
				return authorityLevel;
			}
			
			/**
			 * A blank or null label falls back to the item name.
			 */
			public String getLabel(){
				if(StringUtils.isNotBlank(label))
					return label;
				return getName();
			}
			
			/**
			 * Label is written after subclass overrides of getLabel have been applied, so a menu
			 * item button writes its menu item's label.
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label", getLabel());
				propertyMap.put("ShortCut",getShortCut());
				propertyMap.put("AutoSaveRecord",isAutoSaveRecord());
				propertyMap.put("AllowMultiSelect",isAllowMultiSelect());
				// A set dataSource_refid must name an existing data source, since its name is read
				// directly. An unset one writes null.
				if(dataSource_refid!=null){
					FormDataSource dataSource = GOT_Form.this.getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource",dataSource.getName());
				}
				else{
					propertyMap.put("DataSource",null);
				}
				// authorityLevel must be non-null, because its name() is written.
				propertyMap.put("AuthorityLevel",getAuthorityLevel().name());
				propertyMap.put("HasIcon", isHasIcon());
				return propertyMap;
			}
		}
		/**
		 * A grid container bound to a data source. freezeColumns starts at 0 and showToolbar
		 * starts at true.
		 */
		public class FormItem_DataGrid extends FormItem_Container{
			protected String dataSource_refid;
			protected int rows;
			protected int freezeColumns=0;
			protected GOT_Property_DataGridHeaderHeight headerHeight;
			protected boolean showToolbar=true;
			
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				if(dataSource_refid!=null){
					FormDataSource dataSource = GOT_Form.this.getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource",dataSource.getName());
				}
				else{
					propertyMap.put("DataSource",null);
				}
				// headerHeight must be non-null, because its name() is written. rows is written as
				// a raw int.
				propertyMap.put("HeaderHeight", headerHeight.name());
				propertyMap.put("Rows", rows);
				propertyMap.put("FreezeColumns",freezeColumns);
				propertyMap.put("ShowToolbar",showToolbar);
				return propertyMap;
			}
		}
		/**
		 * Image item. multipleImage starts at false. Its getters return the stored values
		 * unchanged.
		 */
		public class FormItem_Image extends FormItem{
			protected String dataSource_refid;
			protected String url;
			protected String suffix;
			protected GOT_Property_PopupMode popupMode;
			protected GOT_Property_ImageLayoutMode imageLayoutMode;
			protected String failureImage;
			protected boolean multipleImage = false;
			
			public FormItem_Image(){
				
			}
			public String getUrl(){
				return url;
			}
			public String getSuffix(){
				return suffix;
			}
			public GOT_Property_PopupMode getPopupMode(){
				return popupMode;
			}
			public GOT_Property_ImageLayoutMode getImageLayoutMode(){
				return imageLayoutMode;
			}
			public String getFailureImage(){
				return failureImage;
			}
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				if(dataSource_refid!=null){
					FormDataSource dataSource = GOT_Form.this.getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource",dataSource.getName());
				}
				else{
					propertyMap.put("DataSource",null);
				}
				propertyMap.put("URL",getUrl());
				propertyMap.put("Suffix",getSuffix());
				// popupMode and imageLayoutMode must both be non-null, because their name() values
				// are written.
				propertyMap.put("PopupMode", getPopupMode().name());
				propertyMap.put("ImageLayoutMode",getImageLayoutMode().name());
				propertyMap.put("FailureImage", getFailureImage());
				propertyMap.put("MultipleImage",multipleImage);
				return propertyMap;
			}
		}
		/**
		 * Plugin item bound to an optional data source and a column of that source's table.
		 */
		public class FormItem_Plugin extends FormItem{
			protected String dataSource_refid;
			protected String dataColumn_refId;
			protected GOT_Property_PluginType pluginType;
			protected String parameters;
			
			public GOT_Property_PluginType getPluginType(){
				return pluginType;
			}
			public String getParameters(){
				return parameters;
			}
			/**
			 * A blank dataSource_refid gives null without a lookup. A set one may still give null
			 * if no data source has that id.
			 */
			public FormDataSource getRefDataSource(){
				if(StringUtils.isNotBlank(dataSource_refid)){
					return GOT_Form.this.getFormDataSource(dataSource_refid);
				}
				return null;
			}
			/**
			 * Resolves the data source twice, then looks up dataColumn_refId in that data source's
			 * table. Returns null when either reference is missing.
			 */
			public GOT_Table.TableField getDataColumnRefTableField(){
				if(getRefDataSource()!=null && StringUtils.isNotBlank(dataColumn_refId)){
					return getRefDataSource().getRefTable().getTableField(dataColumn_refId);
				}
				return null;
			}

			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				if(dataSource_refid!=null){
					FormDataSource dataSource = GOT_Form.this.getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource",dataSource.getName());
				}
				else{
					propertyMap.put("DataSource",null);
				}
				// pluginType must be non-null. parameters is passed through as stored.
				propertyMap.put("PluginType",pluginType.name());
				propertyMap.put("Parameters",getParameters());
				return propertyMap;
			}
		}
		
		/**
		 * Base of every item, holding layout, visibility and edit settings common to all kinds.
		 * Subclasses override getVisible and getAllowEdit to add inheritance, and getPropertyMap
		 * calls those overridden versions.
		 */
		public abstract class FormItem extends GOT_Inner{
			protected String width;
			protected String height;
			protected GOT_Property_Boolean visible;
			protected boolean placeHolder;
			protected GOT_Property_AllowEdit allowEdit;
			protected boolean skipTab;
			/**
			 * Id of the containing item in the design's flat list. An item whose id is unset or
			 * unmatched has no parent.
			 */
			protected String parentFormItem_refId;
			
			/**
			 * Scans the design's items for the first one whose id equals parentFormItem_refId. A
			 * null refid matches nothing and yields null.
			 */
			public FormItem getParentFormItem(){
				for(FormItem formItem : formItems){
					if(formItem.getId().equals(parentFormItem_refId))
						return formItem;
				}
				return null;
			}
			/**
			 * Returns, in list order, every item whose parent refid equals this item's id. A leaf
			 * gets a new empty list.
			 */
			public List<FormItem> getChildFormItems(){
				List<FormItem> childFormItems = new ArrayList<FormItem>();
				for(FormItem formItem : formItems){
					if(getId().equals(formItem.parentFormItem_refId))
						childFormItems.add(formItem);
				}
				return childFormItems;
			}

			/**
			 * Starts a new map that each subclass extends. Keys written later by a subclass
			 * replace those written here.
			 */
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = new HashMap<String,Object>();
				// The comparison is on the string "-1", so a null width or height is written as
				// null and only the text "-1" becomes an empty string.
				propertyMap.put("Width", "-1".equals(width) ? "" : width);
				propertyMap.put("Height", "-1".equals(height) ? "" : height);
				// Uses the overridden getVisible and getAllowEdit, so editors and field groups
				// write their inherited values. Both results must be non-null.
				propertyMap.put("Visible", getVisible().parseBoolean());
				propertyMap.put("PlaceHolder",placeHolder);
				propertyMap.put("AllowEdit", getAllowEdit().name());
				propertyMap.put("SkipTab", skipTab);
				return propertyMap;
			}
			
			public GOT_Property_Boolean getVisible(){
				return visible;
			}
			public GOT_Property_AllowEdit getAllowEdit(){
				return allowEdit;
			}
			/**
			 * Exposes the form that owns this item's design, through the inner-class outer
			 * reference.
			 */
			public GOT_Form getGOTForm(){
				return GOT_Form.this;
			}
		}
		/**
		 * Base for items that hold other items. It adds only the layout.
		 */
		public abstract class FormItem_Container extends FormItem{
			protected GOT_Property_Layout layout;
			
			public FormItem_Container(){
				
			}
			
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				// layout must be non-null, because its name() is written.
				propertyMap.put("Layout", layout.name());
				return propertyMap;
			}
		}
		/**
		 * Base for input editors. Each editor can be bound to a data source field through
		 * dataSource_refid and extends_refInnerId, can extend an entity through
		 * extends_refEntityId, or can draw from a query source. Most getters try the item value
		 * first, then the bound field, then the extended entity.
		 */
		public abstract class FormItem_Editor extends FormItem{
			protected GOT_Property_EditorMode editorMode;
			protected String dataSource_refid;
			protected String extends_refEntityId;
			protected String extends_refInnerId;
			/**
			 * A dotted path. When the bound table field is a component, the text after the dot
			 * names a data type array item.
			 */
			protected String extends_value;
			protected String label;
			protected String helpText;
			protected int displayLength;
			protected int displayHeight;
			protected String defaultValue;
			protected String dataMethod;
			protected String querySource_refid;
			protected String queryField_refid;
			protected String queryFieldText;
			protected String queryFilter;
			protected GOT_Property_Boolean hasDropDown;
			protected GOT_Property_DropDownMode dropDownMode;
			protected String ref_AggregationField;
			
			/**
			 * An explicit non-blank label is returned first. The rest of the chain is: the bound
			 * normal field, then the extended data type or enum, then the query source field, then
			 * the name.
			 */
			public String getLabel(){
				if(StringUtils.isNotBlank(label))
					return label;
				
				// Only normal data source fields feed the label here. A component field or a null
				// result falls through to the extended entity.
				FormDataSource.FormDataSourceField dataSourceField = getRefFormDataSourceField();
				if(dataSourceField instanceof FormDataSource.FormDataSourceFieldNormal){
					if(dataSourceField instanceof FormDataSource.FormDataSourceFieldString){
						GOT_Table.TableField tableField = dataSourceField.getRefTableField();
						if(tableField instanceof GOT_Table.TableFieldComponent){
							// A string field on a component column shows the column label when
							// extends_value has no dot. Otherwise it shows the label of the named
							// array item's data type.
							if(!extends_value.contains(".")){
								return tableField.getLabel();
							}
							else{
								// Takes the text after the last dot. For example, "Dim.Cost" gives
								// the array item name "Cost", which is looked up on the component
								// data type.
								String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".")+1);
								GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)tableField.getExtendsEntity();
								GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
								return arrayItem.getRefDataType().getLabel();
							}
						}
					}
					// Any other normal field kind uses the data source field label, which falls
					// back to its table field label.
					return ((FormDataSource.FormDataSourceFieldNormal)dataSourceField).getLabel();
				}
				
				// Reached when there is no bound normal field. A data type or enum entity supplies
				// the label.
				GOT_Entity extendsRefEntity = getExtendsRefEntity();
				if(extendsRefEntity instanceof GOT_DataType){
					return ((GOT_DataType)extendsRefEntity).getLabel();
				}
				else if(extendsRefEntity instanceof GOT_Enum){
					return ((GOT_Enum)extendsRefEntity).getLabel();
				}
				// Both query ids must be set and both lookups must succeed. Otherwise the method
				// moves on to the final fallback.
				if(StringUtils.isNotBlank(querySource_refid) && StringUtils.isNotBlank(queryField_refid)){
					FormDataSource refDataSource = GOT_Form.this.getFormDataSource(querySource_refid);
					if(refDataSource!=null){
						FormDataSource.FormDataSourceField refDataSourceField = refDataSource.getDataSourceFieldByTableFieldId(queryField_refid);
						if(refDataSourceField!=null)
							return refDataSourceField.getLabel();
					}
				}
				// A whitespace-only label fails the first isNotBlank test but passes this length
				// test, so it is returned here in place of the name.
				return (label!=null && label.length()>0)
						? label : this.getName();
			}
			/**
			 * Empty means "inherit" from the bound normal field. That field's own visible is
			 * returned as is and may itself be Empty. With no such field, the default is True.
			 */
			@Override
			public GOT_Property_Boolean getVisible() {
				if(visible!=GOT_Property_Boolean.Empty)
					return visible;
				
				FormDataSource.FormDataSourceField dataSourceField = getRefFormDataSourceField();
				if(dataSourceField!=null && dataSourceField instanceof FormDataSource.FormDataSourceFieldNormal){
					FormDataSource.FormDataSourceFieldNormal normalField = (FormDataSource.FormDataSourceFieldNormal)dataSourceField;
					return normalField.getVisible();
				}
				return GOT_Property_Boolean.True;
			}
			public FormDataSource getRefDataSource(){
				return GOT_Form.this.getFormDataSource(dataSource_refid);
			}
			public boolean hasExtends(){
				return StringUtils.isNotBlank(extends_refEntityId);
			}
			public String getExtendsRefEntityId(){
				return extends_refEntityId;
			}
			/**
			 * Passes extends_refEntityId straight to GOTManager even when it is blank, so the
			 * outcome for an unset id depends on the manager.
			 */
			public GOT_Entity getExtendsRefEntity(){
				return ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refEntityId);
			}
			public GOT_Table.TableField getExtendsRefTableField(){
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_Table){
					return ((GOT_Table)entity).getTableField(extends_refInnerId);
				}
				return null;
			}
			/**
			 * Needs both a resolvable data source and a non-blank extends_refInnerId. Otherwise it
			 * returns null.
			 */
			public FormDataSource.FormDataSourceField getRefFormDataSourceField(){
				FormDataSource dataSource = getRefDataSource();
				if(dataSource!=null && StringUtils.isNotBlank(extends_refInnerId)){
					GOT_Table.TableField tableField = dataSource.getRefTable().getTableField(extends_refInnerId);
					
					// Component columns can have several data source fields, one per array item. A
					// dotted extends_value picks the one whose name ends with that item, and
					// extends_value must be non-null whenever the column is a component.
					if(tableField instanceof GOT_Table.TableFieldComponent && extends_value.contains(".")){
						// Uses the first dot here, while other methods use the last. For
						// "Dim.Cost" the suffix is ".Cost". For "A.B.C" it is ".B.C", which
						// matches a field named "X.B.C".
						String arrayItemName = extends_value.substring(extends_value.indexOf(".")+1);
						List<FormDataSource.FormDataSourceField> dataSourceFields = dataSource.getDataSourceFields();
						for(FormDataSource.FormDataSourceField field : dataSourceFields){
							if(field.getRefTableField()==tableField && field.getName().endsWith("."+arrayItemName))
								return field;
						}
						return null;
					}
					// Non-component columns, and component columns without a dot, take the first
					// data source field that refers to this table field id.
					return dataSource.getDataSourceFieldByTableFieldId(extends_refInnerId);
				}
				return null;
			}
			public abstract DravedorDataType getDataType();
			public String getDataMethod(){
				return dataMethod;
			}
			/**
			 * -1 means "inherit". Sources are tried in order: the bound normal field, the extended
			 * data type or enum, and an aggregation item when the root is an Aggregate source. If
			 * none applies, -1 is returned unchanged.
			 */
			public int getDisplayLength(){
				if(displayLength!=-1)
					return displayLength;
				
				// The data source is fetched first because the aggregation step near the end needs
				// it even after the bound field lookup finds nothing.
				FormDataSource dataSource = getRefDataSource();
				FormDataSource.FormDataSourceField dataSourceField = getRefFormDataSourceField();
				if(dataSourceField instanceof FormDataSource.FormDataSourceFieldNormal)
					return ((FormDataSource.FormDataSourceFieldNormal)dataSourceField).getDisplayLength();
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataType){
					GOT_DataType dataType = (GOT_DataType)entity;
					return dataType.getDisplayLength();
				}
				else if(entity instanceof GOT_Enum){
					GOT_Enum gotEnum = (GOT_Enum)entity;
					return gotEnum.getDisplayLength();
				}
				
				// Only an Aggregate root with dataMethod exactly "Aggregation" uses this step.
				// ref_AggregationField is matched against aggregation item ids, and that item's
				// data source field gives the length.
				if(dataSource!=null && dataSource instanceof FormDataSourceRoot){
					FormDataSourceRoot root = (FormDataSourceRoot)dataSource;
					if(root.getFormDataSourceType()==GOT_Property_FormDataSourceType.Aggregate &&
							"Aggregation".equals(getDataMethod())){
						FormDataSource.FormDataSourceAggregation aggregation = root.getAggregation();
						if(aggregation!=null){
							FormDataSource.FormDataSourceAggregation.FormDataSourceAggregationItem aggregateItem = aggregation.getAggregationItem(ref_AggregationField);
							if(aggregateItem!=null){
								dataSourceField = aggregateItem.getRefFormDataSourceField();
								if(dataSourceField instanceof FormDataSource.FormDataSourceFieldNormal)
									return ((FormDataSource.FormDataSourceFieldNormal)dataSourceField).getDisplayLength();
							}
						}
						
					}
				}
				
				return displayLength;
			}
			public int getDisplayHeight(){
				return displayHeight;
			}
			/**
			 * Empty means "inherit" from the bound normal field. That field may itself report
			 * Empty. With no bound normal field, the result is Always.
			 */
			@Override
			public GOT_Property_AllowEdit getAllowEdit() {
				if(allowEdit!=GOT_Property_AllowEdit.Empty)
					return allowEdit;
				
				FormDataSource.FormDataSourceField dataSourceField = getRefFormDataSourceField();
				if(dataSourceField instanceof FormDataSource.FormDataSourceFieldNormal)
					return ((FormDataSource.FormDataSourceFieldNormal)dataSourceField).getAllowEdit();
				return GOT_Property_AllowEdit.Always;
			}
			/**
			 * Null when querySource_refid is blank or names no data source.
			 */
			public FormDataSource getQueryDataSource(){
				if(StringUtils.isBlank(querySource_refid))
					return null;
				return GOT_Form.this.getFormDataSource(querySource_refid);
			}
			/**
			 * Finds the query source's first data source field on queryField_refid. Returns null
			 * if either id is blank or the source is missing.
			 */
			public FormDataSource.FormDataSourceField getQueryField(){
				if(StringUtils.isBlank(queryField_refid))
					return null;
				
				FormDataSource dataSource = getQueryDataSource();
				if(dataSource==null)
					return null;
				return dataSource.getDataSourceFieldByTableFieldId(queryField_refid);
			}
			/**
			 * Adds the editor keys to the base map. Label, DisplayLength, Visible and AllowEdit
			 * are all written in their resolved forms.
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				FormDataSource dataBinding = null;
				// When the editor is bound, "Extends" is the raw dotted extends_value. When it is
				// unbound, it is the extended entity's name, so that entity must resolve.
				if(dataSource_refid!=null){
					dataBinding = GOT_Form.this.getFormDataSource(dataSource_refid);
					propertyMap.put("DataSource", dataBinding.getName());
					if(extends_refEntityId!=null){
						propertyMap.put("Extends", extends_value);
					}
					else{
						propertyMap.put("Extends", null);
					}
				}
				else{
					// Unbound editors write the extended entity's name. A set extends_refEntityId
					// must therefore resolve through GOTManager.
					propertyMap.put("DataSource", null);
					if(extends_refEntityId!=null){
						GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refEntityId);
						propertyMap.put("Extends", entity.getName());
					}
					else{
						propertyMap.put("Extends", null);
					}
				}
				propertyMap.put("Label",getLabel());
				propertyMap.put("HelpText",helpText);
				propertyMap.put("DisplayLength",getDisplayLength());
				propertyMap.put("DisplayHeight", getDisplayHeight());
				propertyMap.put("Default",defaultValue);
				propertyMap.put("DataMethod",dataMethod);
				// QuerySource and QueryField are filled only when the query source resolves.
				// QueryField also needs queryField_refid to name a field of that source's table.
				if(querySource_refid!=null){
					FormDataSource queryDataBinding = GOT_Form.this.getFormDataSource(querySource_refid);
					if(queryDataBinding!=null){
						propertyMap.put("QuerySource",queryDataBinding.getName());
						if(queryField_refid!=null){
							GOT_Table.TableField queryTableField = queryDataBinding.getRefTable().getTableField(queryField_refid);
							if(queryTableField!=null){
								// Writes the stored queryFieldText, not the table field's name.
								// The lookup only decides whether the text is written or null.
								propertyMap.put("QueryField",queryFieldText);
							}
							else{
								propertyMap.put("QueryField",null);
							}
						}
						else{
							propertyMap.put("QueryField",null);
						}
					}
					else{
						propertyMap.put("QuerySource",null);
						propertyMap.put("QueryField",null);
					}
				}
				else{
					propertyMap.put("QuerySource",null);
					propertyMap.put("QueryField",null);
				}
				propertyMap.put("QueryFilter",queryFilter);
				// hasDropDown and dropDownMode must both be non-null, because their name() values
				// are written.
				propertyMap.put("HasDropDown", hasDropDown.name());
				propertyMap.put("DropDownMode", dropDownMode.name());
				return propertyMap;
			}
		}
		/**
		 * Text editor. Size, trim, case and not-null are inherited from the bound or extended
		 * definition when left at their unset values.
		 */
		public class FormItem_EditorString extends FormItem_Editor{
			
			protected int stringSize;
			protected GOT_Property_Trim trim;
			protected GOT_Property_ChangeCase changeCase;
			protected String regular;
			protected GOT_Property_Boolean notNull;
			protected String formLookup_refid;
			protected GOT_Property_Boolean validateLookup;
			protected String filterField_refid;
			protected String filterEditor_refid;
			protected GOT_Property_ReturnLookup returnLookup;
			protected boolean allowKeyIn;	//是否能够手工输入
			protected GOT_Property_SearchMode searchMode;
			
			public FormItem_EditorString(){
				super();
			}
			/**
			 * -1 means "inherit". A table entity uses its extended table field. A string data type
			 * gives its size directly. A component data type uses the named array item. Anything
			 * else gives -1.
			 */
			public int getStringSize(){
				if(stringSize!=-1)
					return stringSize;
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_Table){
					GOT_Table.TableField field = getExtendsRefTableField();
					if(field instanceof GOT_Table.TableFieldComponent){
						// A component column without a dotted path has no single array item, so
						// the size is 0.
						if(!extends_value.contains("."))
							return 0;
						
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)field.getExtendsEntity();
						String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".")+1);
						GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
						return arrayItem.getRefDataType().getStringSize();
					}
					else{
						// Any table field that is not a component is cast to TableFieldString, so
						// a string editor must extend a string column.
						GOT_Table.TableFieldString tableField = (GOT_Table.TableFieldString)field;
						return tableField.getStringSize();
					}
				}
				else if(entity instanceof GOT_DataTypeString){
					GOT_DataTypeString dataTypeString = (GOT_DataTypeString)entity;
					return dataTypeString.getStringSize();
				}
				else if(entity instanceof GOT_DataTypeComponent){
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)entity;
					// lastIndexOf returns -1 when there is no dot, so substring(0) keeps the whole
					// text. For example, "Cost" is looked up as the item name "Cost".
					String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".")+1);
					GOT_DataTypeComponent.DataTypeArrayItem arrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
					return arrayItem.getRefDataType().getStringSize();
				}
				
				return -1;
			}
			/**
			 * Empty means "inherit", following the same entity branches as getStringSize. A
			 * component column without a dot gives None, and the final default is LeftRight.
			 */
			public GOT_Property_Trim getTrim(){
				if(trim!=GOT_Property_Trim.Empty)
					return trim;
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_Table){
					GOT_Table.TableField field = getExtendsRefTableField();
					if(field instanceof GOT_Table.TableFieldString){
						GOT_Table.TableFieldString tableField = (GOT_Table.TableFieldString)field;
						return tableField.getTrim();
					}
					else if(field instanceof GOT_Table.TableFieldComponent){
						if(!extends_value.contains("."))
							return GOT_Property_Trim.None;
						String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".")+1);
						GOT_Table.TableFieldComponent tableField = (GOT_Table.TableFieldComponent)field;
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)tableField.getExtendsEntity();
						GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
						return dataTypeArrayItem.getRefDataType().getTrim();
					}
				}
				else if(entity instanceof GOT_DataTypeString){
					GOT_DataTypeString dataTypeString = (GOT_DataTypeString)entity;
					return dataTypeString.getTrim();
				}
				else if(entity instanceof GOT_DataTypeComponent){
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)entity;
					String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".")+1);
					GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
					return dataTypeArrayItem.getRefDataType().getTrim();
				}
				return GOT_Property_Trim.LeftRight;
			}
			/**
			 * Empty means "inherit" through the same branches as getTrim. Both the dotless
			 * component case and the final default give None.
			 */
			public GOT_Property_ChangeCase getChangeCase(){
				if(changeCase!=GOT_Property_ChangeCase.Empty)
					return changeCase;
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_Table){
					GOT_Table.TableField field = getExtendsRefTableField();
					if(field instanceof GOT_Table.TableFieldString){
						GOT_Table.TableFieldString tableField = (GOT_Table.TableFieldString)field;
						return tableField.getChangeCase();
					}
					else if(field instanceof GOT_Table.TableFieldComponent){
						if(!extends_value.contains("."))
							return GOT_Property_ChangeCase.None;
						String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".")+1);
						GOT_Table.TableFieldComponent tableField = (GOT_Table.TableFieldComponent)field;
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)tableField.getExtendsEntity();
						GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
						return dataTypeArrayItem.getRefDataType().getChangeCase();
					}
				}
				else if(entity instanceof GOT_DataTypeString){
					GOT_DataTypeString dataTypeString = (GOT_DataTypeString)entity;
					return dataTypeString.getChangeCase();
				}
				else if(entity instanceof GOT_DataTypeComponent){
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)entity;
					String arrayItemName = extends_value.substring(extends_value.lastIndexOf(".")+1);
					GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem = dataTypeComponent.getArrayItemByName(arrayItemName);
					return dataTypeArrayItem.getRefDataType().getChangeCase();
				}
				return GOT_Property_ChangeCase.None;
			}
			/**
			 * An explicit True or False wins. Otherwise only a bound string data source field is
			 * consulted, and the default is false.
			 */
			public boolean isNotNull(){
				if(notNull!=GOT_Property_Boolean.Empty)
					return notNull.parseBoolean();
				
				FormDataSource.FormDataSourceField dataSourceField = getRefFormDataSourceField();
				if(dataSourceField instanceof FormDataSource.FormDataSourceFieldString)
					return ((FormDataSource.FormDataSourceFieldString)dataSourceField).isNotNull();
				return false;
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeString;
			}
			public GOT_Property_Boolean getValidateLookup() {
				return validateLookup;
			}
			public String getFormLookupRefEntityId() {
				return formLookup_refid;
			}
			/**
			 * A set formLookup_refid is resolved directly. Otherwise the lookup form comes from
			 * the data type extended by the bound field's string column. The extended entity is
			 * consulted only when there is no bound field at all.
			 */
			public GOT_Form getFormLookupRefForm() {
				if(StringUtils.isNotBlank(formLookup_refid))
					return ObjectContainer.getInstance(GOTManager.class).getForm(formLookup_refid);
				else{
					FormDataSource.FormDataSourceField dataSourceField = getRefFormDataSourceField();
					if(dataSourceField!=null){
						GOT_Table.TableField tableField = dataSourceField.getRefTableField();
						if(tableField instanceof GOT_Table.TableFieldString){
							GOT_Entity extendsEntity = tableField.getExtendsEntity();
							if(extendsEntity instanceof GOT_DataTypeString){
								return ((GOT_DataTypeString)extendsEntity).getFormLookupRefForm();
							}
						}
					}
					else{
						GOT_Entity entity = getExtendsRefEntity();
						if(entity instanceof GOT_DataTypeString){
							return ((GOT_DataTypeString)entity).getFormLookupRefForm();
						}
					}
				}
				return null;
			}
			
			/**
			 * StringSize uses the resolved value. searchMode, validateLookup and returnLookup must
			 * be non-null, because they are read without null checks.
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("StringSize", getStringSize());
				propertyMap.put("SearchMode", searchMode.name());
				// An unset lookup writes an empty string, while other unset references in these
				// maps write null.
				if(formLookup_refid!=null){
					GOT_Form lookupForm = ObjectContainer.getInstance(GOTManager.class).getForm(formLookup_refid);
					propertyMap.put("FormLookup", lookupForm.getName());
				}
				else{
					propertyMap.put("FormLookup", "");
				}
				propertyMap.put("ValidateLookup",validateLookup.getText());
				propertyMap.put("ReturnLookup",returnLookup.name());
				propertyMap.put("Trim",getTrim().name());
				propertyMap.put("ChangeCase",getChangeCase().name());
				// filterEditor_refid names another item in this design, which must exist because
				// its name is written.
				if(filterEditor_refid!=null){
					FormItem refEditorFormItem = getFormItem(filterEditor_refid);
					propertyMap.put("FilterField", refEditorFormItem.getName());
				}
				else{
					propertyMap.put("FilterField",null);
				}
				propertyMap.put("AllowKeyIn", allowKeyIn);
				propertyMap.put("NotNull", isNotNull());
				propertyMap.put("Regular",regular);
				return propertyMap;
			}
		}
		/**
		 * Integer editor. showZero, thousandSeperator and notNull use Empty to mean "inherit".
		 */
		public class FormItem_EditorLong extends FormItem_Editor{
			
			protected String regular;
			protected GOT_Property_Boolean showZero;
			protected GOT_Property_Boolean thousandSeperator;
			protected GOT_Property_Boolean notNull;
			
			public FormItem_EditorLong(){
				super();
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeLong;
			}
			/**
			 * The bound field is cast to FormDataSourceFieldLong before any check, so a Long
			 * editor must be bound to a Long field or to nothing. A bound field takes precedence
			 * over the extended data type, and the default is true.
			 */
			public boolean getShowZero(){
				if(showZero!=GOT_Property_Boolean.Empty)
					return showZero.parseBoolean();
				
				FormDataSource.FormDataSourceFieldLong dataSourceField = (FormDataSource.FormDataSourceFieldLong)getRefFormDataSourceField();
				GOT_Entity entity = getExtendsRefEntity();
				if(dataSourceField!=null)
					return dataSourceField.getShowZero();
				else if(entity instanceof GOT_DataTypeLong){
					GOT_DataTypeLong dataTypeLong = (GOT_DataTypeLong)entity;
					return dataTypeLong.getShowZero().parseBoolean();
				}
				return true;
			}
			/**
			 * Same order as getShowZero, with a default of false.
			 */
			public boolean getThousandSeperator(){
				if(thousandSeperator!=GOT_Property_Boolean.Empty)
					return thousandSeperator.parseBoolean();
				
				FormDataSource.FormDataSourceFieldLong dataSourceField = (FormDataSource.FormDataSourceFieldLong)getRefFormDataSourceField();
				if(dataSourceField!=null)
					return dataSourceField.getThousandSeperator();
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeLong){
					GOT_DataTypeLong dataTypeLong = (GOT_DataTypeLong)entity;
					return dataTypeLong.getThousandSeperator().parseBoolean();
				}
				return false;
			}
			/**
			 * Only the bound field is consulted, with no extended data type step. The default is
			 * false.
			 */
			public boolean getNotNull(){
				if(notNull!=GOT_Property_Boolean.Empty)
					return notNull.parseBoolean();
				
				FormDataSource.FormDataSourceFieldLong dataSourceField = (FormDataSource.FormDataSourceFieldLong)getRefFormDataSourceField();
				if(dataSourceField!=null){
					return dataSourceField.getNotNull();
				}
				return false;
			}
			
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Regular",regular);
				propertyMap.put("ShowZero", getShowZero());
				propertyMap.put("ThousandSeperator",getThousandSeperator());
				propertyMap.put("NotNull", getNotNull());
				return propertyMap;
			}
		}
		/**
		 * Decimal editor. Precision, rounding and regular come from the bound field's table
		 * column. The display options come from the bound data source field, which can carry its
		 * own settings.
		 */
		public class FormItem_EditorDecimal extends FormItem_Editor{
			
			protected int numOfDecimals;
			protected GOT_Property_RoundOff roundOff;
			protected String regular;
			protected GOT_Property_Boolean showZero;
			protected GOT_Property_Boolean thousandSeperator;
			protected int displayDecimals;
			protected String displayStyle;
			protected GOT_Property_Boolean notNull;
			
			public FormItem_EditorDecimal(){
				super();
			}
			/**
			 * -1 means "inherit". The table column's value is used, skipping any data source field
			 * override. Then the extended decimal type is tried, and otherwise -1 is returned.
			 */
			public int getNumOfDecimals(){
				if(numOfDecimals!=-1)
					return numOfDecimals;
				
				FormDataSource.FormDataSourceField dataSourceField = getRefFormDataSourceField();
				if(dataSourceField!=null){
					// Any bound field's column is cast to TableFieldDecimal, so this editor must
					// be bound to a decimal column.
					GOT_Table.TableFieldDecimal field = (GOT_Table.TableFieldDecimal)dataSourceField.getRefTableField();
					return field.getNumOfDecimals();
				}
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeDecimal){
					GOT_DataTypeDecimal dataType = (GOT_DataTypeDecimal)entity;
					return dataType.getNumOfDecimals();
				}
				return -1;
			}
			/**
			 * Empty means "inherit" from the bound column or the extended type. The final default
			 * is HalfUp.
			 */
			public GOT_Property_RoundOff getRoundOff(){
				if(roundOff!=GOT_Property_RoundOff.Empty)
					return roundOff;
				
				FormDataSource.FormDataSourceField dataSourceField = getRefFormDataSourceField();
				if(dataSourceField!=null){
					GOT_Table.TableFieldDecimal field = (GOT_Table.TableFieldDecimal)dataSourceField.getRefTableField();
					return field.getRoundOff();
				}
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeDecimal){
					GOT_DataTypeDecimal dataType = (GOT_DataTypeDecimal)entity;
					return dataType.getRoundOff();
				}
				return GOT_Property_RoundOff.HalfUp;
			}
			/**
			 * null means "inherit". When nothing applies, the final return gives the stored
			 * regular, which is null at that point.
			 */
			public String getRegular(){
				if(regular!=null)
					return regular;
				
				FormDataSource.FormDataSourceField dataSourceField = getRefFormDataSourceField();
				if(dataSourceField!=null){
					GOT_Table.TableFieldDecimal field = (GOT_Table.TableFieldDecimal)dataSourceField.getRefTableField();
					return field.getRegular();
				}
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeDecimal){
					GOT_DataTypeDecimal dataType = (GOT_DataTypeDecimal)entity;
					return dataType.getRegular();
				}
				return regular;
			}
			/**
			 * Inherits through the bound decimal data source field, then the extended decimal
			 * type. The default is true.
			 */
			public boolean getShowZero(){
				if(showZero!=GOT_Property_Boolean.Empty)
					return showZero.parseBoolean();
				
				FormDataSource.FormDataSourceFieldDecimal dataSourceField = (FormDataSource.FormDataSourceFieldDecimal)getRefFormDataSourceField();
				if(dataSourceField!=null)
					return dataSourceField.getShowZero();
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeDecimal){
					GOT_DataTypeDecimal dataTypeDecimal = (GOT_DataTypeDecimal)entity;
					return dataTypeDecimal.getShowZero().parseBoolean();
				}
				return true;
			}
			public boolean getThousandSeperator(){
				if(thousandSeperator!=GOT_Property_Boolean.Empty)
					return thousandSeperator.parseBoolean();
				
				FormDataSource.FormDataSourceFieldDecimal dataSourceField = (FormDataSource.FormDataSourceFieldDecimal)getRefFormDataSourceField();
				if(dataSourceField!=null)
					return dataSourceField.getThousandSeperator();
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeDecimal){
					GOT_DataTypeDecimal dataTypeDecimal = (GOT_DataTypeDecimal)entity;
					return dataTypeDecimal.getThousandSeperator().parseBoolean();
				}
				return false;
			}
			/**
			 * -1 means "inherit". The bound field's resolved value is used, then the extended
			 * type, and otherwise -1.
			 */
			public int getDisplayDecimals(){
				if(displayDecimals!=-1)
					return displayDecimals;
				
				FormDataSource.FormDataSourceFieldDecimal dataSourceField = (FormDataSource.FormDataSourceFieldDecimal)getRefFormDataSourceField();
				if(dataSourceField!=null)
					return dataSourceField.getDisplayDecimals();
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeDecimal){
					GOT_DataTypeDecimal dataTypeDecimal = (GOT_DataTypeDecimal)entity;
					return dataTypeDecimal.getDisplayDecimals();
				}
				return -1;
			}
			/**
			 * A blank value inherits from the bound field, then from the extended decimal type.
			 * The default is an empty string.
			 */
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				
				FormDataSource.FormDataSourceFieldDecimal dataSourceField = (FormDataSource.FormDataSourceFieldDecimal)getRefFormDataSourceField();
				if(dataSourceField!=null)
					return dataSourceField.getDisplayStyle();
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeDecimal){
					GOT_DataTypeDecimal dataTypeDecimal = (GOT_DataTypeDecimal)entity;
					return dataTypeDecimal.getDisplayStyle();
				}
				return "";
			}
			/**
			 * Only the bound field is consulted. The default is false.
			 */
			public boolean getNotNull(){
				if(notNull!=GOT_Property_Boolean.Empty)
					return notNull.parseBoolean();
				
				FormDataSource.FormDataSourceFieldDecimal dataSourceField = (FormDataSource.FormDataSourceFieldDecimal)getRefFormDataSourceField();
				if(dataSourceField!=null)
					return dataSourceField.getNotNull();
				return false;
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeDecimal;
			}
			/**
			 * Writes resolved values, with RoundOff as an enum name. A null rounding result would
			 * fail at name().
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Regular", getRegular());
				propertyMap.put("ShowZero", getShowZero());
				propertyMap.put("DisplayDecimals", getDisplayDecimals());
				propertyMap.put("NumOfDecimals", getNumOfDecimals());
				propertyMap.put("DisplayStyle", getDisplayStyle());
				propertyMap.put("ThousandSeperator",getThousandSeperator());
				propertyMap.put("RoundOff", getRoundOff().name());
				propertyMap.put("NotNull",getNotNull());
				return propertyMap;
			}
		}
		/**
		 * Date editor. Display style and not-null inherit through the bound data source field.
		 * Regular inherits from the extended table field instead.
		 */
		public class FormItem_EditorDate extends FormItem_Editor{
			
			protected String regular;
			protected String displayStyle;
			protected GOT_Property_Boolean notNull;
			
			public FormItem_EditorDate(){
				super();
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeDate;
			}
			/**
			 * A null regular inherits from the extended table column, cast to TableFieldDate. When
			 * there is no such column, the result is an empty string.
			 */
			public String getRegular(){
				if(regular!=null)
					return regular;
				GOT_Table.TableFieldDate field = (GOT_Table.TableFieldDate)getExtendsRefTableField();
				if(field!=null)
					return field.getRegular();
				return "";
			}
			/**
			 * A blank display style inherits from the bound date field, then from an extended date
			 * data type. The default is an empty string.
			 */
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				
				FormDataSource.FormDataSourceFieldDate dataSourceField = (FormDataSource.FormDataSourceFieldDate)getRefFormDataSourceField();
				if(dataSourceField!=null){
					return dataSourceField.getDisplayStyle();
				}
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeDate){
					GOT_DataTypeDate tableField = (GOT_DataTypeDate)entity;
					return tableField.getDisplayStyle();
				}
				return "";
			}
			/**
			 * An explicit value wins. Otherwise the bound date field decides, and the default is
			 * false.
			 */
			public boolean getNotNull(){
				if(notNull!=GOT_Property_Boolean.Empty)
					return notNull.parseBoolean();
				
				FormDataSource.FormDataSourceFieldDate dataSourceField = (FormDataSource.FormDataSourceFieldDate)getRefFormDataSourceField();
				if(dataSourceField!=null)
					return dataSourceField.getNotNull();
				return false;
			}
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("DisplayStyle",getDisplayStyle());
				propertyMap.put("NotNull",getNotNull());
				return propertyMap;
			}
		}
		/**
		 * Time editor. It follows the date editor's rules, with time-typed casts in place of
		 * date-typed ones.
		 */
		public class FormItem_EditorTime extends FormItem_Editor{
			
			protected String regular;
			protected String displayStyle;
			protected GOT_Property_Boolean notNull;
			
			public FormItem_EditorTime(){
				super();
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeTime;
			}
			public String getRegular(){
				if(regular!=null)
					return regular;
				GOT_Table.TableFieldTime field = (GOT_Table.TableFieldTime)getExtendsRefTableField();
				if(field!=null)
					return field.getRegular();
				return "";
			}
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				
				FormDataSource.FormDataSourceFieldTime dataSourceField = (FormDataSource.FormDataSourceFieldTime)getRefFormDataSourceField();
				if(dataSourceField!=null){
					return dataSourceField.getDisplayStyle();
				}
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeTime){
					GOT_DataTypeTime tableField = (GOT_DataTypeTime)entity;
					return tableField.getDisplayStyle();
				}
				return "";
			}
			public boolean getNotNull(){
				if(notNull!=GOT_Property_Boolean.Empty)
					return notNull.parseBoolean();
				
				FormDataSource.FormDataSourceFieldTime dataSourceField = (FormDataSource.FormDataSourceFieldTime)getRefFormDataSourceField();
				if(dataSourceField!=null)
					return dataSourceField.getNotNull();
				return false;
			}
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("DisplayStyle", getDisplayStyle());
				propertyMap.put("NotNull", getNotNull());
				return propertyMap;
			}
		}
		/**
		 * Date-time editor. It follows the date editor's rules, with date-time-typed casts in
		 * place of date-typed ones.
		 */
		public class FormItem_EditorDateTime extends FormItem_Editor{
			
			protected String regular;
			protected String displayStyle;
			protected GOT_Property_Boolean notNull;
			
			public FormItem_EditorDateTime(){
				super();
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeDateTime;
			}
			public String getRegular(){
				if(regular!=null)
					return regular;
				GOT_Table.TableFieldDateTime field = (GOT_Table.TableFieldDateTime)getExtendsRefTableField();
				if(field!=null)
					return field.getRegular();
				return "";
			}
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				
				FormDataSource.FormDataSourceFieldDateTime dataSourceField = (FormDataSource.FormDataSourceFieldDateTime)getRefFormDataSourceField();
				if(dataSourceField!=null){
					return dataSourceField.getDisplayStyle();
				}
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeDateTime){
					GOT_DataTypeDateTime tableField = (GOT_DataTypeDateTime)entity;
					return tableField.getDisplayStyle();
				}
				return "";
			}
			public boolean getNotNull(){
				if(notNull!=GOT_Property_Boolean.Empty)
					return notNull.parseBoolean();
				
				FormDataSource.FormDataSourceFieldDateTime dataSourceField = (FormDataSource.FormDataSourceFieldDateTime)getRefFormDataSourceField();
				if(dataSourceField!=null)
					return dataSourceField.getNotNull();
				return false;
			}
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("DisplayStyle", getDisplayStyle());
				propertyMap.put("NotNull", getNotNull());
				return propertyMap;
			}
		}
		/**
		 * Boolean editor. Only the display style inherits: first from the bound boolean field,
		 * then from a boolean data type. The default is an empty string.
		 */
		public class FormItem_EditorBoolean extends FormItem_Editor{
			
			protected String displayStyle;
			
			public FormItem_EditorBoolean(){
				super();
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeBoolean;
			}
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				
				FormDataSource.FormDataSourceFieldBoolean dataSourceField = (FormDataSource.FormDataSourceFieldBoolean)getRefFormDataSourceField();
				if(dataSourceField!=null){
					return dataSourceField.getDisplayStyle();
				}
				
				GOT_Entity entity = getExtendsRefEntity();
				if(entity instanceof GOT_DataTypeBoolean){
					GOT_DataTypeBoolean tableField = (GOT_DataTypeBoolean)entity;
					return tableField.getDisplayStyle();
				}
				return "";
			}
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("DisplayStyle", getDisplayStyle());
				return propertyMap;
			}
		}
		/**
		 * Enum editor. enumSource must be non-null, because its name() is written. displayStyle is
		 * returned as stored, with no inheritance.
		 */
		public class FormItem_EditorEnum extends FormItem_Editor{
			
			protected GOT_Property_EnumSource enumSource;
			protected String regular;
			protected String displayStyle;
			
			public FormItem_EditorEnum(){
				super();
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeEnum;
			}
			public GOT_Property_EnumSource getEnumSource(){
				return enumSource;
			}
			public String getDisplayStyle(){
				return displayStyle;
			}
			/**
			 * Builds "DataProvider", the list of label and value entries. Sources are tried in
			 * order: the bound enum field, the extended entity, and the query field's enum.
			 */
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Source", getEnumSource().name());
				
				List<Map<String,String>> dataProviders = null;
				
				// A bound enum field always returns a non-null list, even an empty one. When bound
				// to an enum field, the later fallbacks are therefore never reached.
				FormDataSource.FormDataSourceField refDataSourceField = getRefFormDataSourceField();
				if(refDataSourceField instanceof FormDataSource.FormDataSourceFieldEnum){
					FormDataSource.FormDataSourceFieldEnum tmpDataSourceField = (FormDataSource.FormDataSourceFieldEnum)refDataSourceField;
					dataProviders = tmpDataSourceField.getDataProvider();
				}
				if(dataProviders==null){
					GOT_Entity refEntity = getExtendsRefEntity();
					if(refEntity instanceof GOT_DataTypeEnum){
						GOT_DataTypeEnum gotDataTypeEnum = (GOT_DataTypeEnum)refEntity;
						dataProviders = gotDataTypeEnum.getDataProvider();
					}
					else if(refEntity instanceof GOT_Enum){
						// Converts each enum item into a two-entry map. For example, an item
						// labelled "Open" with value 3 becomes label "Open" and value "3".
						dataProviders = new ArrayList<>();
						GOT_Enum gotEnum = (GOT_Enum)refEntity;
						List<GOT_Enum.GOT_EnumItem> enumItems = gotEnum.getEnumItems();
						for(GOT_Enum.GOT_EnumItem enumItem : enumItems){
							Map<String,String> providerItem = new HashMap<>();
							providerItem.put("label",enumItem.getLabel());
							providerItem.put("value", Integer.toString(enumItem.getValue())); 
							dataProviders.add(providerItem);
						}
					}
				}
				// Last source: the query field's table column, when it is an enum field whose
				// column extends a GOT_Enum.
				if(dataProviders==null){
					FormDataSource.FormDataSourceField formDataSourceField = getQueryField();
					if(formDataSourceField instanceof FormDataSource.FormDataSourceFieldEnum){
						GOT_Entity refEntity = formDataSourceField.getRefTableField().getExtendsEntity();
						if(refEntity instanceof GOT_Enum){
							dataProviders = new ArrayList<>();
							GOT_Enum gotEnum = (GOT_Enum)refEntity;
							List<GOT_Enum.GOT_EnumItem> enumItems = gotEnum.getEnumItems();
							for(GOT_Enum.GOT_EnumItem enumItem : enumItems){
								Map<String,String> providerItem = new HashMap<>();
								providerItem.put("label", enumItem.getLabel());
								providerItem.put("value", Integer.toString(enumItem.getValue()));
								dataProviders.add(providerItem);
							}
						}
					}
				}
				// Writes an empty list in place of null, so callers always get a list.
				propertyMap.put("DataProvider",dataProviders!=null ? dataProviders : Collections.emptyList());
				propertyMap.put("DisplayStyle", getDisplayStyle());
				return propertyMap;
			}
		}
		/**
		 * Static text item. Every property is written exactly as stored, with no inheritance and
		 * no -1 handling.
		 */
		public class FormItem_Text extends FormItem{
			
			protected String label;
			protected int displayLength;
			protected int displayHeight;
			protected String displayStyle;
			
			public FormItem_Text(){
				
			}
			public String getLabel(){
				return label;
			}
			@Override
			public Map<String,Object> getPropertyMap(){
				Map<String,Object> propertyMap = super.getPropertyMap();
				propertyMap.put("Label",label);
				propertyMap.put("DisplayLength",displayLength);
				propertyMap.put("DisplayHeight",displayHeight);
				propertyMap.put("DisplayStyle",displayStyle);
				return propertyMap;
			}
		}
	}
	/**
	 * A primary data source of the form. It adds a relation to another source, permissions, a
	 * default sort, pivot settings and optional grouping and aggregation.
	 */
	public class FormDataSourceRoot extends FormDataSource{
		
		protected String relationSource_refid;
		protected GOT_Property_RelationType relationType;
		protected boolean fetchAll;
		protected String defaultOrderBy_refid;
		protected boolean reverse;		//排序规则颠倒
		
		protected GOT_Property_StartPosition startPosition;
		protected GOT_Property_InsertAt insertAt;
		protected boolean externalJoin;
		protected String lockField;
		protected boolean allowAdd;
		protected boolean allowDelete;
		protected boolean allowEdit;
		protected boolean allowSave;
		protected boolean allowChangeQuery;
		protected boolean allowExport;
		protected boolean allowAttachment;
		protected boolean allowFetchAll;
		
		protected GOT_Property_FormDataSourceType formDataSourceType;
		
		public FormDataSourceRoot(){
		}
		
		/**
		 * Starts at true, while the other boolean flags start at false.
		 */
		protected boolean countTotalRecords=true;
		
		/**
		 * Pivot settings. Each column is named by a table field id plus a possibly dotted value,
		 * whose last segment selects a component array item.
		 */
		protected String pivotSource_innerId;
		protected String pivotSource_value;
		protected String pivotColumn_refInnerId;
		protected String pivotColumn_value;
		protected GOT_Property_PivotAggregateType pivotAggregateType;
		protected String pivotAggregateColumn_refInnerId;
		protected String pivotAggregateColumn_value;
		
		protected FormDataSourceGroupBy groupBy;
		protected FormDataSourceAggregation aggregation;
		
		public boolean isReverse(){
			return reverse;
		}
		public GOT_Property_FormDataSourceType getFormDataSourceType(){
			return formDataSourceType;
		}
		public boolean isCountTotalRecords(){
			return countTotalRecords;
		}
		/**
		 * Uses the table index named by defaultOrderBy_refid when it is set, otherwise the table's
		 * default order. The data source must have a table.
		 */
		public GOT_Table.TableIndex getDefaultOrderByRefTableIndex(){
			if(StringUtils.isNotBlank(defaultOrderBy_refid))
				return getRefTable().getTableIndex(defaultOrderBy_refid);
			
			return getRefTable().getDefaultOrderBy();
		}
		/**
		 * Null when relationSource_refid is unset or unmatched.
		 */
		public FormDataSource getRelationSource(){
			return GOT_Form.this.getFormDataSource(relationSource_refid);
		}
		public GOT_Property_RelationType getRelationType(){
			return relationType;
		}
		public boolean isAllowAdd(){
			return allowAdd;
		}
		public boolean isAllowDelete(){
			return allowDelete;
		}
		public boolean isAllowEdit(){
			return allowEdit;
		}
		public boolean isAllowSave(){
			return allowSave;
		}
		public boolean isAllowChangeQuery(){
			return allowChangeQuery;
		}
		public boolean isAllowExport(){
			return allowExport;
		}
		public boolean isAllowAttachment(){
			return allowAttachment;
		}
		public boolean isAllowFetchAll(){
			return allowFetchAll;
		}
		public GOT_Property_PivotAggregateType getPivotAggregateType(){
			return pivotAggregateType;
		}
		/**
		 * A blank pivotSource_innerId means this root is its own pivot source.
		 */
		public FormDataSource getPivotDataSource(){
			if(StringUtils.isNotBlank(pivotSource_innerId))
				return GOT_Form.this.getFormDataSource(pivotSource_innerId);
			return this;
		}
		public GOT_Table.TableField getPivotColumnRefTableField(){
			if(StringUtils.isNotBlank(pivotColumn_refInnerId))
				return getPivotDataSource().getRefTable().getTableField(pivotColumn_refInnerId);
			return null;
		}
		/**
		 * Returns the array item of a component pivot column whose name equals the text after the
		 * last dot of pivotColumn_value. With no dot or no match, it returns null.
		 */
		public GOT_DataTypeComponent.DataTypeArrayItem getPivotColumnRefArrayItem(){
			GOT_Table.TableField refTableField = getPivotColumnRefTableField();
			if(refTableField instanceof GOT_Table.TableFieldComponent){
				if(!pivotColumn_value.contains("."))
					return null;
				
				String arrayItemName = pivotColumn_value.substring(pivotColumn_value.lastIndexOf(".")+1);
				GOT_Table.TableFieldComponent refTableFieldComponent = (GOT_Table.TableFieldComponent)refTableField;
				List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItems = refTableFieldComponent.getDataTypeArrayItems();
				for(GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : dataTypeArrayItems){
					if(dataTypeArrayItem.getName().equals(arrayItemName))
						return dataTypeArrayItem;
				}
			}
			return null;
		}
		/**
		 * Same resolution as the pivot column, applied to the aggregate column fields.
		 */
		public GOT_Table.TableField getPivotAggregateColumnRefTableField(){
			if(StringUtils.isNotBlank(pivotAggregateColumn_refInnerId))
				return getPivotDataSource().getRefTable().getTableField(pivotAggregateColumn_refInnerId);
			return null;
		}
		public GOT_DataTypeComponent.DataTypeArrayItem getPivotAggregateColumnRefArrayItem(){
			GOT_Table.TableField refTableField = getPivotAggregateColumnRefTableField();
			if(refTableField instanceof GOT_Table.TableFieldComponent){
				if(!pivotAggregateColumn_value.contains("."))
					return null;
				
				String arrayItemName = pivotAggregateColumn_value.substring(pivotAggregateColumn_value.lastIndexOf(".")+1);
				GOT_Table.TableFieldComponent refTableFieldComponent = (GOT_Table.TableFieldComponent)refTableField;
				List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItems = refTableFieldComponent.getDataTypeArrayItems();
				for(GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : dataTypeArrayItems){
					if(dataTypeArrayItem.getName().equals(arrayItemName))
						return dataTypeArrayItem;
				}
			}
			return null;
		}

		public FormDataSourceGroupBy getGroupBy() {
			return groupBy;
		}
		public FormDataSourceAggregation getAggregation(){
			return aggregation;
		}
	}
	/**
	 * A data source joined to another source of the same form, which is named by joinSource_refid.
	 */
	public class FormDataSourceJoin extends FormDataSource{
		
		protected String joinSource_refid;
		protected GOT_Property_JoinType joinType;
		
		public FormDataSourceJoin(){
		}
		public GOT_Property_JoinType getJoinType(){
			return joinType;
		}
		public FormDataSource getJoinSource(){
			return GOT_Form.this.getFormDataSource(joinSource_refid);
		}
	}
	/**
	 * Binds a table to the form. Its fields list selects columns, and each field keeps a table
	 * field id. Ordering matters because lookups return the first match.
	 */
	public class FormDataSource extends GOT_Inner{

		/**
		 * Blank means there is no table. getRefTable then returns null, and callers that chain
		 * into the table need it to be set.
		 */
		protected String table_refid;
		protected String label;

		protected List<FormDataSourceField> fields = new ArrayList<>();
		
		protected FormDataSourceRelation formDataSourceRelation;
		
		/**
		 * Falls back to the table label when the own label is blank, so that case needs a table.
		 */
		public String getLabel(){
			if(StringUtils.isNotBlank(label))
				return label;
			return getRefTable().getLabel();
		}
		
		public GOT_Table getRefTable(){
			if(StringUtils.isNotBlank(table_refid))
				return ObjectContainer.getInstance(GOTManager.class).getTable(table_refid);
			return null;
		}
		public FormDataSourceField getDataSourceFieldByName(String name){
			for(FormDataSourceField field : fields){
				if(field.getName().equals(name))
					return field;
			}
			return null;
		}
		/**
		 * Returns the first field whose field_refid equals the argument. Several fields can share
		 * one component column, so list order decides, and every field scanned must have a
		 * non-null field_refid.
		 */
		public FormDataSourceField getDataSourceFieldByTableFieldId(String tableFieldId){
			for(FormDataSourceField field : fields){
				if(field.field_refid.equals(tableFieldId))
					return field;
			}
			return null;
		}
		public List<FormDataSourceField> getDataSourceFields(){
			return Collections.unmodifiableList(fields);
		}
		public FormDataSourceField getFormDataSourceField(String id){
			for(FormDataSourceField field : fields){
				if(field.getId().equals(id))
					return field;
			}
			return null;
		}
		
		/**
		 * Returns an empty list when no relation is defined, so callers can iterate without
		 * checking.
		 */
		public List<FormDataSourceRelation.FormDataSourceRelationItem> getFormDataSourceRelationItems(){
			if(formDataSourceRelation!=null)
				return formDataSourceRelation.getFormDataSourceRelationItems();
			return Collections.emptyList();
		}
		
		public GOT_Form getForm(){
			return GOT_Form.this;
		}
		
		/**
		 * One selected column. field_refid is the table field id, and field_Text holds the
		 * column's possibly dotted path.
		 */
		public abstract class FormDataSourceField extends GOT_Inner{

			protected String field_refid;
			protected String field_Text;
			protected String label;
			protected boolean fetch;
			
			/**
			 * Looks the column up in the owning data source's table through the outer instance.
			 */
			public GOT_Table.TableField getRefTableField(){
				return FormDataSource.this.getRefTable().getTableField(field_refid);
			}

			/**
			 * A blank label falls back to the table column's label.
			 */
			public String getLabel(){
				if(StringUtils.isNotBlank(label))
					return label;
				return getRefTableField().getLabel();
			}
			public boolean isFetch(){
				return fetch;
			}
			public abstract DravedorDataType getDataType();
		}
		
		/**
		 * Field on a component column. It holds its own edit and visibility settings, read without
		 * inheritance.
		 */
		public class FormDataSourceFieldComponent extends FormDataSourceField{

			protected GOT_Property_AllowEdit allowEdit;
			protected GOT_Property_Boolean visible;
			
			public FormDataSourceFieldComponent(){
				
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeComponent;
			}
			
			public GOT_Property_Boolean getVisible(){
				return visible;
			}
		}
		/**
		 * Base for scalar fields. Display length and edit mode fall back to the table column when
		 * left at -1 or Empty.
		 */
		public abstract class FormDataSourceFieldNormal extends FormDataSourceField{
			
			protected String helpText;
			protected int displayLength;
			protected String defaultValue;
			
			protected GOT_Property_AllowEdit allowEdit;
			protected GOT_Property_Boolean visible;
			
			public FormDataSourceFieldNormal(){
				
			}
			public GOT_Property_Boolean getVisible(){
				return visible;
			}
			/**
			 * -1 means "inherit". A complex column gives its own length. A component column with a
			 * dotted field_Text uses the named array item's data type. Otherwise -1 is returned.
			 */
			public int getDisplayLength(){
				if(displayLength!=-1)
					return displayLength;
				
				GOT_Table.TableField refTableField = getRefTableField();
				if(refTableField instanceof GOT_Table.TableFieldComplex){
					return ((GOT_Table.TableFieldComplex)refTableField).getDisplayLength();
				}
				if(refTableField instanceof GOT_Table.TableFieldComponent){
					GOT_Entity refEntity = refTableField.getExtendsEntity();
					// For example, field_Text "Dim.Cost" takes "Cost" after the last dot and reads
					// that array item's display length.
					if(refEntity instanceof GOT_DataTypeComponent && field_Text.contains(".")){
						GOT_DataTypeComponent refDataTypeComponent = (GOT_DataTypeComponent)refEntity;
						String arrayItemName = field_Text.substring(field_Text.lastIndexOf(".")+1);
						GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem = refDataTypeComponent.getArrayItemByName(arrayItemName);
						return dataTypeArrayItem.getRefDataType().getDisplayLength();
					}
				}
				return displayLength;
			}
			/**
			 * Empty means "inherit" from a complex or component column. For any other column kind,
			 * Empty is returned, so callers may still receive Empty.
			 */
			public GOT_Property_AllowEdit getAllowEdit(){
				if(allowEdit!=GOT_Property_AllowEdit.Empty)
					return allowEdit;
				
				GOT_Table.TableField refTableField = getRefTableField();
				if(refTableField instanceof GOT_Table.TableFieldComplex)
					return ((GOT_Table.TableFieldComplex)refTableField).getAllowEdit();
				if(refTableField instanceof GOT_Table.TableFieldComponent)
					return ((GOT_Table.TableFieldComponent)refTableField).getAllowEdit();
				return GOT_Property_AllowEdit.Empty;
			}
		}
		/**
		 * String field. notnull can override the column's not-null rule.
		 */
		public class FormDataSourceFieldString extends FormDataSourceFieldNormal{
			
			protected GOT_Property_Boolean notnull;
			
			public FormDataSourceFieldString(){
				
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeString;
			}
			/**
			 * True and False are returned directly. Any other non-Empty value throws ERPException.
			 * Empty inherits from a string column, and the default is false.
			 */
			public boolean isNotNull(){
				if(notnull!=GOT_Property_Boolean.Empty){
					if(notnull==GOT_Property_Boolean.True)
						return true;
					else if(notnull==GOT_Property_Boolean.False)
						return false;
					else
						throw new ERPException(ERPExceptionType.ERROR,String.format("暂不支持的Property_Boolean值%s",notnull.name()));
				}
				else{
					GOT_Table.TableField refTableField = getRefTableField();
					if(refTableField instanceof GOT_Table.TableFieldString){
						return ((GOT_Table.TableFieldString)refTableField).isNotNull();
					}
				}
				return false;
			}
		}
		/**
		 * Long field. Each Empty setting is read from the column, which is cast to TableFieldLong,
		 * so the column must be of that kind.
		 */
		public class FormDataSourceFieldLong extends FormDataSourceFieldNormal{
			
			protected GOT_Property_Boolean notnull;
			protected GOT_Property_Boolean showZero;
			protected GOT_Property_Boolean thousandSeperator;

			public FormDataSourceFieldLong(){
				
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeLong;
			}
			public boolean getNotNull(){
				if(notnull!=GOT_Property_Boolean.Empty)
					return notnull.parseBoolean();
				
				GOT_Table.TableFieldLong refTableField = (GOT_Table.TableFieldLong)getRefTableField();
				return refTableField.getNotNull();
			}
			public boolean getShowZero(){
				if(showZero!=GOT_Property_Boolean.Empty)
					return showZero.parseBoolean();
				
				GOT_Table.TableFieldLong refTableField = (GOT_Table.TableFieldLong)getRefTableField();
				return refTableField.getShowZero();
			}
			public boolean getThousandSeperator(){
				if(thousandSeperator!=GOT_Property_Boolean.Empty)
					return thousandSeperator.parseBoolean();
				
				GOT_Table.TableFieldLong refTableField = (GOT_Table.TableFieldLong)getRefTableField();
				return refTableField.getThousandSeperator();
			}
		}
		/**
		 * Decimal field. Empty or -1 settings, and a blank display style, are read from the
		 * column, which must be a TableFieldDecimal.
		 */
		public class FormDataSourceFieldDecimal extends FormDataSourceFieldNormal{
			
			protected GOT_Property_Boolean notnull;
			protected GOT_Property_Boolean showZero;
			protected GOT_Property_Boolean thousandSeperator;
			protected int displayDecimals;
			protected String displayStyle;
			
			public FormDataSourceFieldDecimal(){
				
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeDecimal;
			}
			public boolean getNotNull(){
				if(notnull!=GOT_Property_Boolean.Empty)
					return notnull.parseBoolean();
				
				GOT_Table.TableFieldDecimal refTableField = (GOT_Table.TableFieldDecimal)getRefTableField();
				return refTableField.getNotNull();
			}
			public boolean getShowZero(){
				if(showZero!=GOT_Property_Boolean.Empty)
					return showZero.parseBoolean();
				
				GOT_Table.TableFieldDecimal refTableField = (GOT_Table.TableFieldDecimal)getRefTableField();
				return refTableField.getShowZero();
			}
			public boolean getThousandSeperator(){
				if(thousandSeperator!=GOT_Property_Boolean.Empty)
					return thousandSeperator.parseBoolean();
				
				GOT_Table.TableFieldDecimal refTableField = (GOT_Table.TableFieldDecimal)getRefTableField();
				return refTableField.getThousandSeperator();
			}
			public int getDisplayDecimals(){
				if(displayDecimals!=-1)
					return displayDecimals;
				
				GOT_Table.TableFieldDecimal refTableField = (GOT_Table.TableFieldDecimal)getRefTableField();
				return refTableField.getDisplayDecimals();
			}
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				GOT_Table.TableFieldDecimal refTableField = (GOT_Table.TableFieldDecimal)getRefTableField();
				return refTableField.getDisplayStyle();
			}
		}
		/**
		 * Date field. An Empty notnull or a blank display style is read from the column, which
		 * must be a TableFieldDate.
		 */
		public class FormDataSourceFieldDate extends FormDataSourceFieldNormal{
			
			protected GOT_Property_Boolean notnull;
			protected String displayStyle;
			
			public FormDataSourceFieldDate(){
				
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeDate;
			}
			public boolean getNotNull(){
				if(notnull!=GOT_Property_Boolean.Empty)
					return notnull.parseBoolean();
				
				GOT_Table.TableFieldDate refTableField = (GOT_Table.TableFieldDate)getRefTableField();
				return refTableField.getNotNull();
			}
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;

				GOT_Table.TableFieldDate refTableField = (GOT_Table.TableFieldDate)getRefTableField();
				return refTableField.getDisplayStyle();
			}
		}
		/**
		 * Time field. An Empty notnull or a blank display style is read from the column, which
		 * must be a TableFieldTime.
		 */
		public class FormDataSourceFieldTime extends FormDataSourceFieldNormal{
			
			protected GOT_Property_Boolean notnull;
			protected String displayStyle;
			
			public FormDataSourceFieldTime(){
				
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeTime;
			}
			public boolean getNotNull(){
				if(notnull!=GOT_Property_Boolean.Empty)
					return notnull.parseBoolean();
				
				GOT_Table.TableFieldTime refTableField = (GOT_Table.TableFieldTime)getRefTableField();
				return refTableField.getNotNull();
			}
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				
				GOT_Table.TableFieldTime refTableField = (GOT_Table.TableFieldTime)getRefTableField();
				return refTableField.getDisplayStyle();
			}
		}
		/**
		 * Date-time field. An Empty notnull or a blank display style is read from the column,
		 * which must be a TableFieldDateTime.
		 */
		public class FormDataSourceFieldDateTime extends FormDataSourceFieldNormal{

			protected GOT_Property_Boolean notnull;
			protected String displayStyle;
			
			public FormDataSourceFieldDateTime(){
				
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeDateTime;
			}
			public boolean getNotNull(){
				if(notnull!=GOT_Property_Boolean.Empty)
					return notnull.parseBoolean();
				
				GOT_Table.TableFieldDateTime refTableField = (GOT_Table.TableFieldDateTime)getRefTableField();
				return refTableField.getNotNull();
			}
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				
				GOT_Table.TableFieldDateTime refTableField = (GOT_Table.TableFieldDateTime)getRefTableField();
				return refTableField.getDisplayStyle();
			}
		}
		/**
		 * Boolean field. A blank display style is read from the column, which must be a
		 * TableFieldBoolean.
		 */
		public class FormDataSourceFieldBoolean extends FormDataSourceFieldNormal{

			protected String displayStyle;
			
			public FormDataSourceFieldBoolean(){
				
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeBoolean;
			}
			
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				
				GOT_Table.TableFieldBoolean refTableField = (GOT_Table.TableFieldBoolean)getRefTableField();
				return refTableField.getDisplayStyle();
			}
		}
		/**
		 * Enum field. Its display style and options come from a TableFieldEnum column.
		 */
		public class FormDataSourceFieldEnum extends FormDataSourceFieldNormal{
			
			protected String displayStyle;
			
			public FormDataSourceFieldEnum(){
				
			}
			
			public String getDisplayStyle(){
				if(StringUtils.isNotBlank(displayStyle))
					return displayStyle;
				
				GOT_Table.TableFieldEnum refTableField = (GOT_Table.TableFieldEnum)getRefTableField();
				return refTableField.getDisplayStyle();
			}
			@Override
			public DravedorDataType getDataType(){
				return DravedorDataType.TypeEnum;
			}
			
			/**
			 * Returns a new list each call, but the entries are the same map instances returned by
			 * the column's getDataProvider. Changes made to one of these maps also show in that
			 * source list.
			 */
			public List<Map<String,String>> getDataProvider(){
				List<Map<String,String>> itemsList = new ArrayList<>();

				GOT_Table.TableFieldEnum tempField = (GOT_Table.TableFieldEnum)getRefTableField();
				List<Map<String,String>> dataProviderList = tempField.getDataProvider();
				for(Map<String,String> tmpMap : dataProviderList){
					Map<String,String> item = tmpMap;
					itemsList.add(item);
				}
				
				return itemsList;
			}
		}
		
		/**
		 * Conditions that tie this data source to its parent. Three kinds exist: field to parent
		 * field, field to a value, and parent field to a value.
		 */
		public class FormDataSourceRelation extends GOT_Inner{
			
			protected List<FormDataSourceRelationItem> items = new ArrayList<>();
			
			public List<FormDataSourceRelationItem> getFormDataSourceRelationItems(){
				return Collections.unmodifiableList(items);
			}
			
			public abstract class FormDataSourceRelationItem extends GOT_Inner{
				
			}
			/**
			 * Pairs a field of this data source's table with a field of the parent source's table.
			 * Both are stored as ids, and their names are kept alongside.
			 */
			public class FormDataSourceRelationItemNormal extends FormDataSourceRelationItem{
				
				protected String field_refid;
				protected String fieldName;
				protected String parentField_refid;
				protected String parentFieldName;
				
				public FormDataSourceRelationItemNormal(){
					
				}
				
				public GOT_Table.TableField getRefTableField(){
					return FormDataSource.this.getRefTable().getTableField(field_refid);
				}
				public String getFieldName(){
					return fieldName;
				}
				/**
				 * Resolves the parent source first, then looks the field up in that source's
				 * table. The parent must resolve, since it is dereferenced directly.
				 */
				public GOT_Table.TableField getRefParentTableField(){
					FormDataSource parentFormDataSource = getParentFormDataSource();
					return parentFormDataSource.getRefTable().getTableField(parentField_refid);
				}
				public String getParentFieldName(){
					return parentFieldName;
				}
				
				/**
				 * The parent is the relation source for a root and the join source for a join. Any
				 * other data source kind throws ERPException.
				 */
				private FormDataSource getParentFormDataSource(){
					FormDataSource parentFormDataSource = null;
					if(FormDataSource.this instanceof FormDataSourceRoot){
						FormDataSourceRoot root = (FormDataSourceRoot)FormDataSource.this;
						parentFormDataSource = GOT_Form.this.getFormDataSource(root.relationSource_refid);
					}
					else if(FormDataSource.this instanceof FormDataSourceJoin){
						FormDataSourceJoin join = (FormDataSourceJoin)FormDataSource.this;
						parentFormDataSource = GOT_Form.this.getFormDataSource(join.joinSource_refid);
					}
					else{
						throw new ERPException(ERPExceptionType.ERROR,String.format("不支持的数据源类型：%s.%s",FormDataSource.this.getId(),GOT_Form.this.getId()));
					}
					return parentFormDataSource;
				}
			}
			/**
			 * Pairs a field of this data source's table with a stored value string.
			 */
			public class FormDataSourceRelationItemFixed extends FormDataSourceRelationItem{
				
				protected String field_refid;
				protected String value;

				public FormDataSourceRelationItemFixed(){
					
				}
				
				public GOT_Table.TableField getRefTableField(){
					return FormDataSource.this.getRefTable().getTableField(field_refid);
				}
				
				public String getValue(){
					return value;
				}
			}
			/**
			 * Pairs a field of the parent source's table with a stored value string.
			 */
			public class FormDataSourceRelationItemParentFixed extends FormDataSourceRelationItem{
				
				protected String parentField_refid;
				protected String value;
				
				public FormDataSourceRelationItemParentFixed(){
					
				}
				
				/**
				 * Uses getRelationSource for a root and getJoinSource for a join. Any other kind
				 * throws ERPException.
				 */
				public GOT_Table.TableField getRefParentTableField(){
					if(FormDataSource.this instanceof FormDataSourceRoot){
						FormDataSourceRoot thisDataSource = (FormDataSourceRoot)FormDataSource.this;
						return thisDataSource.getRelationSource().getRefTable().getTableField(parentField_refid);
					}
					if(FormDataSource.this instanceof FormDataSourceJoin){
						FormDataSourceJoin thisDataSource = (FormDataSourceJoin)FormDataSource.this;
						return thisDataSource.getJoinSource().getRefTable().getTableField(parentField_refid);
					}
					
					throw new ERPException(ERPExceptionType.ERROR,String.format("不支持的数据源类型：%s.%s",FormDataSource.this.getId(),GOT_Form.this.getId()));
				}
				
				public String getValue(){
					return value;
				}
			}
		}
		/**
		 * Grouping columns of a data source. Each item names a column, and component columns also
		 * name one array item.
		 */
		public class FormDataSourceGroupBy extends GOT_Inner{
			
			protected List<FormDataSourceGroupByItem> groupByItems = new ArrayList<>();
			
			/**
			 * Exposes the owning data source, so subclasses can search its fields.
			 */
			public abstract class FormDataSourceGroupByItem extends GOT_Inner{

				public FormDataSource getFormDataSource() {
					return FormDataSource.this;
				}
			}
			/**
			 * Groups by a column of this same data source.
			 */
			public class FormDataSourceGroupByItemField extends FormDataSourceGroupByItem{

				protected String ref_FieldId;
				protected String ref_FieldName;
				protected String ref_ArrayItemId;
				protected String ref_ArrayItemName;

				public FormDataSourceGroupByItemField(){

				}

				/**
				 * Throws RuntimeException when ref_FieldId is blank. Throws NullPointerException
				 * from requireNonNull when no data source field carries that column id. Otherwise
				 * returns that field's column.
				 */
				public GOT_Table.TableField getRefTableField(){
					if(StringUtils.isBlank(ref_FieldId)){
						throw new RuntimeException(String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					}
					FormDataSourceField sourceField = (getFormDataSource().getDataSourceFieldByTableFieldId(ref_FieldId));
					Objects.requireNonNull(sourceField, String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源字段不存在",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					return sourceField.getRefTableField();
				}
				/**
				 * Only component columns need an array item. It is required there and looked up by
				 * id. Other columns give null.
				 */
				public GOT_DataTypeComponent.DataTypeArrayItem getRefArrayItem(){
					GOT_Table.TableField tableField = getRefTableField();
					if(tableField.getDravedorDataType()== DravedorDataType.TypeComponent){
						if(StringUtils.isBlank(ref_ArrayItemId)){
							throw new RuntimeException(String.format("Form【%s】数据源【%s】GroupByItem【%s】关联维度项为空",
									GOT_Form.this.getId(),
									FormDataSource.this.getId(),
									getId()));
						}
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)tableField.getExtendsEntity();
						return dataTypeComponent.getArrayItem(ref_ArrayItemId);
					}
					return null;
				}
			}
			/**
			 * Groups by a column of another data source of the form, named by ref_UnionSourceId.
			 */
			public class FormDataSourceGroupByItemUnionField extends FormDataSourceGroupByItem{

				protected String ref_UnionSourceId;
				protected String ref_UnionSourceName;
				protected String ref_UnionFieldId;
				protected String ref_UnionFieldName;
				protected String ref_ArrayItemId;
				protected String ref_ArrayItemName;

				public FormDataSourceGroupByItemUnionField(){

				}

				/**
				 * Throws RuntimeException when ref_UnionSourceId is blank. Otherwise it returns
				 * the form lookup, which may be null for an unknown id.
				 */
				public FormDataSource getRefUnionSource(){
					if(StringUtils.isBlank(ref_UnionSourceId)){
						throw new RuntimeException(String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源为空",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					}
					return GOT_Form.this.getFormDataSource(ref_UnionSourceId);
				}
				/**
				 * Same checks as the plain field item, but the search runs over the union source's
				 * fields.
				 */
				public GOT_Table.TableField getRefUnionTableField(){
					if(StringUtils.isBlank(ref_UnionFieldId)){
						throw new RuntimeException(String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					}
					FormDataSourceField sourceField = (getRefUnionSource().getDataSourceFieldByTableFieldId(ref_UnionFieldId));
					Objects.requireNonNull(sourceField, String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源字段不存在",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					return sourceField.getRefTableField();
				}
				/**
				 * Component columns require an array item id. Other columns return null.
				 */
				public GOT_DataTypeComponent.DataTypeArrayItem getRefArrayItem(){
					GOT_Table.TableField tableField = getRefUnionTableField();
					if(tableField.getDravedorDataType()== DravedorDataType.TypeComponent){
						if(StringUtils.isBlank(ref_ArrayItemId)){
							throw new RuntimeException(String.format("Form【%s】数据源【%s】GroupByItem【%s】关联维度项为空",
									GOT_Form.this.getId(),
									FormDataSource.this.getId(),
									getId()));
						}
						GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)tableField.getExtendsEntity();
						return dataTypeComponent.getArrayItem(ref_ArrayItemId);
					}
					return null;
				}
			}
			
			public List<FormDataSourceGroupByItem> getGroupByItems() {
				return Collections.unmodifiableList(groupByItems);
			}
		}
		/**
		 * Aggregated columns of a data source, matched by item id in getAggregationItem.
		 */
		public class FormDataSourceAggregation extends GOT_Inner{
			
			protected List<FormDataSourceAggregationItem> aggregationItems = new ArrayList<>();
			
			public abstract class FormDataSourceAggregationItem extends GOT_Inner{
				
				/**
				 * Stored as text and returned as is.
				 */
				protected String aggregate;
				
				public String getAggregate() {
					return aggregate;
				}
				public FormDataSource getFormDataSource() {
					return FormDataSource.this;
				}
				
				public abstract FormDataSourceField getRefFormDataSourceField();
			}
			/**
			 * Aggregates a column of this same data source.
			 */
			public class FormDataSourceAggregationItemField extends FormDataSourceAggregationItem{

				protected String ref_FieldId;
				protected String ref_FieldName;

				public FormDataSourceAggregationItemField(){

				}

				/**
				 * Wraps getRefFormDataSourceField with a requireNonNull check, so a missing field
				 * raises NullPointerException here instead of returning null.
				 */
				public GOT_Table.TableField getRefTableField(){
					FormDataSourceField sourceField = getRefFormDataSourceField();
					Objects.requireNonNull(sourceField, String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源字段不存在",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					return sourceField.getRefTableField();
				}
				/**
				 * Throws RuntimeException when ref_FieldId is blank. Otherwise it returns the
				 * first field on that column id, which can be null.
				 */
				@Override
				public FormDataSourceField getRefFormDataSourceField() {
					if(StringUtils.isBlank(ref_FieldId)){
						throw new RuntimeException(String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					}
					return getFormDataSource().getDataSourceFieldByTableFieldId(ref_FieldId);
				}
			}
			/**
			 * Aggregates a column of another data source of the form.
			 */
			public class FormDataSourceAggregationItemUnionField extends FormDataSourceAggregationItem{

				protected String ref_UnionSourceId;
				protected String ref_UnionSourceName;
				protected String ref_UnionFieldId;
				protected String ref_UnionFieldName;

				public FormDataSourceAggregationItemUnionField(){

				}

				public FormDataSource getRefUnionSource(){
					if(StringUtils.isBlank(ref_UnionSourceId)){
						throw new RuntimeException(String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源为空",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					}
					return GOT_Form.this.getFormDataSource(ref_UnionSourceId);
				}
				public GOT_Table.TableField getRefUnionTableField(){
					if(StringUtils.isBlank(ref_UnionFieldId)){
						throw new RuntimeException(String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					}
					FormDataSourceField sourceField = (getRefUnionSource().getDataSourceFieldByTableFieldId(ref_UnionFieldId));
					Objects.requireNonNull(sourceField, String.format("Form【%s】数据源【%s】GroupByItem【%s】关联数据源字段不存在",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					return sourceField.getRefTableField();
				}
				/**
				 * Validates only ref_UnionFieldId and then searches the union source.
				 * getRefUnionSource itself throws if ref_UnionSourceId is blank.
				 */
				@Override
				public FormDataSourceField getRefFormDataSourceField() {
					if(StringUtils.isBlank(ref_UnionFieldId)){
						throw new RuntimeException(String.format("Form【%s】数据源【%s】GroupByItem【%s】关联字段为空",
								GOT_Form.this.getId(),
								FormDataSource.this.getId(),
								getId()));
					}
					return getRefUnionSource().getDataSourceFieldByTableFieldId(ref_UnionFieldId);
				}
			}
			
			public List<FormDataSourceAggregationItem> getAggregationItems() {
				return Collections.unmodifiableList(aggregationItems);
			}
			/**
			 * Returns the first item whose id equals the argument, or null. A null argument
			 * matches nothing, because equals(null) is false.
			 */
			public FormDataSourceAggregationItem getAggregationItem(String aggregationItemId){
				Optional<FormDataSourceAggregationItem> optional = aggregationItems.stream().
						filter((aggregationItem) -> aggregationItem.getId().equals(aggregationItemId))
						.findFirst();
				if(optional.isPresent())
					return optional.get();
				return null;
			}
		}
		
	}

}
