/*
 * Keeps an in-memory index of the entity XML files under the server's WEB-INF\layers folder, keyed
 * by entity type and then entity id; each entry holds id, name, createdLayer and modifiedLayer.
 * start launches a commons-io FileAlterationMonitor that polls every two seconds. At the start of
 * each poll, onStart rebuilds the whole index from GOTLocator, and the create and delete callbacks
 * then patch it for changed files. getEntityInfo reads the shared static index by name.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 图层文件监听器
 */
public class LayeredMonitor implements FileAlterationListener {
	private static Logger log = Logger.getLogger(LayeredMonitor.class);
	private static long interval = TimeUnit.SECONDS.toMillis(2);
	private static File layersDir = null;
	private static FileAlterationMonitor monitor = null;
	/**
	 * Starts empty and is replaced wholesale by onStart, so until the first poll it holds no
	 * entity types.
	 */
	private static Map<EntityType, Map<String, Map<String, String>>> entityList = new ConcurrentHashMap<>();

	private LayeredMonitor() {

	}

	/**
	 * Synchronized with stop so at most one monitor runs, since a running one is stopped first. If
	 * monitor.start throws, stop clears the field so a later call starts over.
	 */
	public static synchronized void start() {
		if (monitor != null)
			stop();

		monitor = new FileAlterationMonitor(interval);

		layersDir = new File(FrameworkEnvironment.getDravedorDir(), "Project\\Server\\DravedorERP\\WEB-INF\\layers");
		FileAlterationObserver observer = new FileAlterationObserver(layersDir);
		observer.addListener(new LayeredMonitor());
		monitor.addObserver(observer);
		try {
			monitor.start();
		} catch (Exception ex) {
			log.warn("启动层链目录监控错误", ex);
			stop();
		}
	}

	public static synchronized void stop() {
		if (monitor == null)
			return;

		try {
			monitor.stop();
		} catch (Exception ex) {
			log.warn("停止层链目录监听异常", ex);
		} finally {
			monitor = null;
		}
	}

	@Override
	public void onStart(FileAlterationObserver observer) {
		// The new index is built in a local map and swapped into the static field in one
		// assignment, so readers keep the previous complete index until the rebuild finishes.
		// Every EntityType gets an inner map, even one with no documents.
		Map<EntityType, Map<String, Map<String, String>>> entityList = new ConcurrentHashMap<>();
		EntityType.stream().forEach(entityType -> {
			entityList.put(entityType, new ConcurrentHashMap<>());
			GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
			Map<String, String> documents = gotLocator.getEntityDocumentMap(entityType);
			documents.values().forEach(xmlText -> {
				Document document = FileUtils.parseStringToDocument(xmlText);
				Element entityElement = document.getRootElement();
				Map<String, String> entityMap = new HashMap<>();
				entityMap.put("id", entityElement.attributeValue("id"));
				entityMap.put("name", entityElement.attributeValue("name"));
				entityMap.put("createdLayer", entityElement.attributeValue("createdLayer"));
				entityMap.put("modifiedLayer", entityElement.attributeValue("modifiedLayer"));
				// Entries are keyed by the id attribute, so when two documents share an id only
				// the last one read remains.
				entityList.get(entityType).put(entityElement.attributeValue("id"), entityMap);
			});
		});
		LayeredMonitor.entityList = entityList;
	}

	@Override
	public void onDirectoryCreate(File directory) {

	}

	@Override
	public void onDirectoryChange(File directory) {

	}

	@Override
	public void onDirectoryDelete(File directory) {

	}

	/**
	 * 读取新建实体文件的id、名称及所在层信息并加入缓存
	 * 
	 * @param file
	 */
	@Override
	public void onFileCreate(File file) {
		if (!isEntityXmlFile(file))
			return;
		Element entityElement = FileUtils.readFileToDocument(file).getRootElement();
		Map<String, String> entityMap = new HashMap<>();
		entityMap.put("id", entityElement.attributeValue("id"));
		entityMap.put("name", entityElement.attributeValue("name"));
		entityMap.put("createdLayer", entityElement.attributeValue("createdLayer"));
		entityMap.put("modifiedLayer", entityElement.attributeValue("modifiedLayer"));
		// The root element's name must equal an EntityType constant exactly; for example, a root
		// <Class> gives EntityType.Class. Any other name makes valueOf throw
		// IllegalArgumentException.
		EntityType entityType = EntityType.valueOf(entityElement.getName());
		entityList.get(entityType).put(entityElement.attributeValue("id"), entityMap);
	}

	@Override
	public void onFileChange(File file) {
		if (!isEntityXmlFile(file))
			return;
	}

	@Override
	public void onFileDelete(File file) {
		if (!isEntityXmlFile(file))
			return;
		String entityName = FilenameUtils.getBaseName(file.getName());
		EntityType entityType = null;
		// A deleted file can no longer be parsed, so the type comes from its parent folder name;
		// for example, ...\model\got\classes\Customer.xml gives Class. Files in any other folder
		// are ignored.
		if ("classes".equals(file.getParentFile().getName())) {
			entityType = EntityType.Class;
		} else if ("datatypes".equals(file.getParentFile().getName())) {
			entityType = EntityType.DataType;
		} else if ("enums".equals(file.getParentFile().getName())) {
			entityType = EntityType.Enum;
		} else if ("tables".equals(file.getParentFile().getName())) {
			entityType = EntityType.Table;
		} else if ("forms".equals(file.getParentFile().getName())) {
			entityType = EntityType.Form;
		} else if ("menuitems".equals(file.getParentFile().getName())) {
			entityType = EntityType.MenuItem;
		} else if ("menus".equals(file.getParentFile().getName())) {
			entityType = EntityType.Menu;
		} else if ("reports".equals(file.getParentFile().getName())) {
			entityType = EntityType.Report;
		}
		if (entityType == null)
			return;
		GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
		// 其他层中仍存在同名实体时刷新其信息，否则从缓存中移除
		File entityFile = gotLocator.getEntityFile(entityType, entityName);
		if (entityFile != null && entityFile.exists()) {
			Element entityElement = FileUtils.readFileToDocument(entityFile).getRootElement();
			Map<String, String> entityMap = new HashMap<>();
			entityMap.put("id", entityElement.attributeValue("id"));
			entityMap.put("name", entityElement.attributeValue("name"));
			entityMap.put("createdLayer", entityElement.attributeValue("createdLayer"));
			entityMap.put("modifiedLayer", entityElement.attributeValue("modifiedLayer"));
			entityType = EntityType.valueOf(entityElement.getName());
			entityList.get(entityType).put(entityElement.attributeValue("id"), entityMap);
		} else {
			// When no file is left, every cached entry whose name equals the deleted file's base
			// name is removed, whatever its id.
			entityList.get(entityType).entrySet().stream().filter(entry -> entityName.equals(entry.getValue().get("name"))).map(Map.Entry::getKey).forEach(entityList.get(entityType)::remove);
		}
	}

	@Override
	public void onStop(FileAlterationObserver observer) {

	}

	private boolean isEntityXmlFile(File file) {
		// Only an existing non-file is rejected here. A deleted file no longer exists, so it still
		// passes on to the name and path checks.
		if (file.exists() && !file.isFile())
			return false;

		if (!FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("xml"))
			return false;

		Path path = this.toRelativePath(file);
		// The path relative to layersDir must start with sys, obj, iny or ent, or with app\<name>,
		// plg\<name>\<name> or ext\<name>. It must continue with \model\got\ and end in an .xml
		// name, using backslash separators. For example, app\Sales\model\got\classes\Customer.xml
		// is accepted, while sys\model\got\index.xml matches but is then rejected because it sits
		// directly in got.
		Pattern entityPathPattern = Pattern.compile(String.format("^(%s|%s|%s|%s|(%s\\\\\\w+(\\.\\w+)*)|(%s\\\\\\w+(\\.\\w+)*\\\\\\w+(\\.\\w+)*)|(%s\\\\\\w+(\\.\\w+)*))\\\\model\\\\got\\\\.+\\.xml$", "sys", "obj", "iny", "ent", "app", "plg", "ext"));
		if (entityPathPattern.matcher(path.toString()).matches()) {
			if ("got".equalsIgnoreCase(file.getParentFile().getName()))
				return false;

			return true;
		}

		return false;
	}

	private Path toRelativePath(File file) {
		Path path = file.toPath();
		return layersDir.toPath().relativize(path);
	}

	public static Optional<Map<String, String>> getEntityInfo(EntityType entityType, String entityName) {
		// Returns the first entry whose name matches, as a read-only view of the cached map. It
		// depends on onStart having filled an inner map for entityType.
		return entityList.get(entityType).entrySet().stream().filter(entry -> entry.getValue().get("name").equals(entityName)).map(entry -> Collections.unmodifiableMap(entry.getValue())).findFirst();
	}
}
