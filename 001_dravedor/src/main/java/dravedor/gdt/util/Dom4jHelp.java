/*
 * Reads model entity XML files with dom4j, switching off external general and parameter entities
 * on each reader. The helpers pull out table field names together with their component
 * sub-property names, data type array item names, and the Extends value of a named table field.
 * Table files are found by file name among the locator's table files, and the lookup retries with
 * underscores turned into dots. Parse failures are rethrown as a RuntimeException that names the
 * file.
 */
package dravedor.gdt.util;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class Dom4jHelp {
	/**
	 * Maps each TableField name to the Name texts of its Properties children when its type is
	 * Component, and to null otherwise. Other child elements are skipped, and a repeated field
	 * name keeps its last entry.
	 */
	public static Map<String, List<String>> getField(File file) {
		Map<String, List<String>> field = new HashMap<String, List<String>>();
		try{
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputStream in = new FileInputStream(file);
			Document doc = reader.read(in);
  
			Element root = doc.getRootElement();
			Element ele = root.element("TableFields");
			List<Element> childNodes = ele.elements();
			for (Element e : childNodes) {
				if ("TableField".equals(e.getName())) {
					Attribute nameattr = e.attribute("name");
					Attribute typeattr = e.attribute("type");
					if ("Component".equals(typeattr.getValue())) {
						Element propery = e.element("Properties");
						List<Element> nodes = propery.elements();
						List<String> childfield = new ArrayList<String>();
						for (Element e2 : nodes) {
							childfield.add(e2.element("Name").getText());
						}
						field.put(nameattr.getValue(), childfield);
					} else {
						field.put(nameattr.getValue(), null);
					}
				}
			}
		}catch (Exception e) {
			throw new RuntimeException("解析" + file.getAbsolutePath() + "失败", e);
		}
		return field;
	}
	
	/**
	 * Returns null when no table file is found, as distinct from an empty map for a file that has
	 * no fields.
	 */
	public static Map<String, List<String>> getField(String tablepath, String tableName) {
		File file = isFile(tablepath, tableName);
		if(file != null)
			return getField(file);
		else
			return null;
	} 
	
	/**
	 * Scans every table file for a case-insensitive match of tableName plus ".xml". On a miss it
	 * turns the first underscore into a dot and scans again, until a match is found or no
	 * underscore is left. For example, a_b_c tries a_b_c.xml, then a.b_c.xml, then a.b.c.xml. The
	 * inner break leaves only the for loop; the else branch ends the retries.
	 */
	private static File isFile(String tablepath, String tableName){
	
		File tableFile = null;
		Collection<File> files = ObjectContainer.getInstance(GOTLocator.class).getEntityFiles(EntityType.Table).values();
		while (true) {
			for (File file : files) {
				if (file.getName().equalsIgnoreCase(tableName.concat(".xml"))) {
					tableFile = file;
					break;
				}
			}
			if (tableFile == null && tableName.contains("_")) {
				//未找到时将第一个 _ 替换为 . 后重新查找
				tableName = new StringBuffer(tableName).replace(tableName.indexOf("_"),tableName.indexOf("_") + 1 , ".").toString();
			} else {
				break;
			}
		}
		return tableFile;
	}
	
	/**
	 * Looks the file up by name among DataType entities and lists the name attribute of each
	 * DataTypeArrayItem. The list is empty when there is no file, no DataTypeArray or no items.
	 */
	public static List<String> getDataTypeFields(String dataTypePath, String filename) {
		File file = ObjectContainer.getInstance(GOTLocator.class).getEntityFile(EntityType.DataType, filename);
		List<String> list = new ArrayList<String>();
		if (file != null) {
		try{
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputStream in = new FileInputStream(file);
			Document doc = reader.read(in);
	  
			Element root = doc.getRootElement();
			Element dataTypeelement = root.element("DataTypeArray");
			if(null != dataTypeelement){
			List<Element> childNodes = dataTypeelement.elements();
			if (childNodes != null && !childNodes.isEmpty()) {
				for (Element e : childNodes) {
					if ("DataTypeArrayItem".equals(e.getName())) {
						list.add(e.attribute("name").getValue());
					}
				}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("解析" + file.getAbsolutePath() + "失败", e);
		}
        }
		return list;
	}
	
	@SuppressWarnings("resource")
	public static String getDataTypeTableName(String tablePath,String tableName,String prefix){
		File file=isFile(tablePath, tableName);
	    String childName = "";
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			InputStream in = new FileInputStream(file);
			Document doc = reader.read(in);

			Element root = doc.getRootElement();
			Element ele = root.element("TableFields");
			List<Element> childNodes = ele.elements();
			for (Element e : childNodes) {
				if ("TableField".equals(e.getName())) {
					Attribute nameattr = e.attribute("name");
					if (nameattr != null && nameattr.getValue().equals(prefix)) {
						Element properties = e.element("Properties");
						List<Element> list = properties.elements("Property");
						for (int i = 0; i < list.size(); i++) {
							if ("Extends".equals(list.get(i).element("Name").getText())) {
								childName = list.get(i).element("Value").getText();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("解析" + file.getAbsolutePath() + "失败", e);
		}
		return childName;
	}
}
