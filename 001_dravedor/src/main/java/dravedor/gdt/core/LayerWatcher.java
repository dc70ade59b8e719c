/*
 * Keeps in-memory caches of table entity ids and names for each layer, solution, plugin and
 * extension, and answers lookups of table names and field names across the layer chain. startWatch
 * fills the caches from each unit's table entities and registers the table directories with one
 * WatchService and the layers directory tree with another. It then starts one thread per service.
 * The deploy methods add units later and need startWatch to have run first. The table thread
 * updates the caches as entity files change, while getTableList and getTableFieldList read them
 * from caller threads, so all of them share the static maps.
 */
package dravedor.gdt.core;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.framework.vtd.EntityNode;
import dravedor.erp.framework.vtd.GOTNode;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class LayerWatcher {
	private static Logger log = Logger.getLogger(LayerWatcher.class);

	/**
	 * Receives create and delete events for the layers directory, its app, plg and ext folders and
	 * each per-solution plugin folder; only the directory thread takes from it.
	 */
	private static WatchService layerDirectoryWatchService = null;
	/**
	 * Receives create, delete and modify events for every registered got/datadictionary/tables
	 * directory; both services stay null until startWatch runs.
	 */
	private static WatchService tableEntityWatchService = null;

	/**
	 * Keys are real-path strings of registered directories, so the directory thread can find and
	 * cancel a key when that directory is deleted.
	 */
	private static Map<String, WatchKey> layerDirectoryWatchKeys = new HashMap<>();
	/**
	 * Keyed by the real path of each table directory; registering the same directory again
	 * replaces its entry.
	 */
	private static Map<Path, WatchKey> tableEntityWatchKeys = new HashMap<>();

	/**
	 * Layer name to a map of table entity id to table name, for layers other than app, plg and
	 * ext; linked so layers keep the order startWatch met them in, from the root upward.
	 */
	private static Map<String, Map<String, String>> layerTableList = new LinkedHashMap<>();
	/**
	 * Solution name to a map of table id to table name for the app layer; the plugin map below is
	 * keyed by plugin name and the extension map by the extension's solution name.
	 */
	private static Map<String, Map<String, String>> solutionTableList = new HashMap<>();
	private static Map<String, Map<String, String>> pluginTableList = new HashMap<>();
	private static Map<String, Map<String, String>> extensionTableList = new HashMap<>();
	private static Map<String, List<String>> tableFieldsMap = new HashMap<>();

	/**
	 * Must run once before any deploy method, since those register with the services created here.
	 * A missing layers directory makes registration fail and aborts with a RuntimeException, while
	 * absent app, plg or ext folders are simply not watched.
	 */
	static void startWatch() {
		try {
			layerDirectoryWatchService = FileSystems.getDefault().newWatchService();
			tableEntityWatchService = FileSystems.getDefault().newWatchService();
		} catch (IOException e) {
			throw new RuntimeException("获取WatchService实例对象错误", e);
		}

		// Both watcher threads rebuild this path the same way, and their equality checks on
		// watched paths rely on that.
		Path layerDirectoryPath = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/layers")
				.toPath();
		Path solutionRootPath = layerDirectoryPath.resolve("app");
		Path pluginsRootPath = layerDirectoryPath.resolve("plg");
		Path extensionRootPath = layerDirectoryPath.resolve("ext");

		// 监听层目录及 "app"、"plg"、"ext" 目录下的创建、删除事件
		WatchEvent.Kind<?>[] events = new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_DELETE };
		try {
			layerDirectoryWatchKeys.put(layerDirectoryPath.toRealPath().toString(),
					layerDirectoryPath.register(layerDirectoryWatchService, events));
			if (Files.exists(solutionRootPath)) {
				layerDirectoryWatchKeys.put(solutionRootPath.toRealPath().toString(),
						solutionRootPath.register(layerDirectoryWatchService, events));
			}
			if (Files.exists(pluginsRootPath)) {
				layerDirectoryWatchKeys.put(pluginsRootPath.toRealPath().toString(),
						pluginsRootPath.register(layerDirectoryWatchService, events));
			}
			if (Files.exists(extensionRootPath)) {
				layerDirectoryWatchKeys.put(extensionRootPath.toRealPath().toString(),
						extensionRootPath.register(layerDirectoryWatchService, events));
			}

			// 监听app的plg目录创建、删除事件
			List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolutions();
			for (SolutionDefinition solutionDefinition : solutions) {
				// Only solutions in Package deployment mode get their plg folder watched, and that
				// folder is named after the solution.
				if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
					Path pluginRootPath = pluginsRootPath.resolve(solutionDefinition.getSolutionName());
					if (Files.exists(pluginRootPath)) {
						layerDirectoryWatchKeys.put(pluginRootPath.toRealPath().toString(),
								pluginRootPath.register(layerDirectoryWatchService, events));
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(String.format("监听层目录失败：%s", layerDirectoryPath), e);
		}

		try {
			WatchEvent.Kind<?>[] entityEvents = new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY };
			LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			LayerDefination layerDefination = definationManager.getRootLayer();

			String relativePath = "got/datadictionary/tables";
			// Walks from the root layer upward. The app, plg and ext layers each stand for many
			// units, so they fan out to all solutions, plugins or extensions, while any other
			// layer is a single unit.
			while (layerDefination != null) {
				if ("app".equals(layerDefination.getLayerName())) {
					List<SolutionDefinition> solutionDefinitions = ObjectContainer
							.getInstance(SolutionDefinitionManager.class).getSolutions();
					for (SolutionDefinition solutionDefinition : solutionDefinitions) {
						// A fresh map per unit, so a unit with no table entities still has an
						// empty entry and later lookups by its name find a map.
						solutionTableList.put(solutionDefinition.getSolutionName(), new HashMap<>());

						// Each table entity's bytes are parsed only to read its id and name; the
						// parsed entity is not kept.
						solutionDefinition.getEntityBytes(EntityType.Table).stream()
								.map(tableByte -> EntityNode.parse(tableByte)).forEach(tableEntity -> {
									solutionTableList.get(solutionDefinition.getSolutionName()).put(tableEntity.getId(),
											tableEntity.getName());
								});

						Path tableRootPath = Paths.get(solutionDefinition.getSolutionModelDir(), relativePath);
						// A table directory that doesn't exist is skipped without error; the cache
						// is still filled from the entity bytes.
						if (Files.isDirectory(tableRootPath)) {
							tableEntityWatchKeys.put(tableRootPath.toRealPath(),
									tableRootPath.register(tableEntityWatchService, entityEvents));
						}
					}
				} else if ("plg".equals(layerDefination.getLayerName())) {
					List<SolutionPluginDefinition> solutionPlugins = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
					for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
						pluginTableList.put(solutionPluginDefinition.getName(), new HashMap<>());

						solutionPluginDefinition.getEntityBytes(EntityType.Table).stream()
								.map(tableByte -> EntityNode.parse(tableByte)).forEach(tableEntity -> {
									pluginTableList.get(solutionPluginDefinition.getName()).put(tableEntity.getId(),
											tableEntity.getName());
								});

						Path tableRootPath = Paths.get(solutionPluginDefinition.getPluginModelDir(), relativePath);
						if (Files.isDirectory(tableRootPath)) {
							tableEntityWatchKeys.put(tableRootPath.toRealPath(),
									tableRootPath.register(tableEntityWatchService, entityEvents));
						}
					}
				} else if ("ext".equals(layerDefination.getLayerName())) {
					List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer
							.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
					for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
						extensionTableList.put(solutionExtensionDefinition.getSolutionName(), new HashMap<>());

						solutionExtensionDefinition.getEntityBytes(EntityType.Table).stream()
								.map(tableByte -> EntityNode.parse(tableByte)).forEach(tableEntity -> {
									extensionTableList
											.get(solutionExtensionDefinition.getSolutionName())
											.put(tableEntity.getId(), tableEntity.getName());
								});

						Path tableRootPath = Paths.get(solutionExtensionDefinition.getExtensionModelDir(), relativePath);
						if (Files.isDirectory(tableRootPath)) {
							tableEntityWatchKeys.put(tableRootPath.toRealPath(),
									tableRootPath.register(tableEntityWatchService, entityEvents));
						}
					}
				} else {
					// Ordinary layers are cached under the layer name itself, since each is a
					// single unit.
					layerTableList.put(layerDefination.getLayerName(), new HashMap<>());

					List<EntityNode> tableEntitys = layerDefination.getEntityBytes(EntityType.Table).stream()
							.map(tableByte -> EntityNode.parse(tableByte)).collect(Collectors.toList());
					for (EntityNode tableEnitty : tableEntitys) {
						layerTableList.get(layerDefination.getLayerName()).put(tableEnitty.getId(),
								tableEnitty.getName());
					}

					Path tableRootPath = Paths.get(layerDefination.getLayerModelDir(), relativePath);
					if (Files.isDirectory(tableRootPath)) {
						tableEntityWatchKeys.put(tableRootPath.toRealPath(),
								tableRootPath.register(tableEntityWatchService, entityEvents));
					}
				}

				String upperLayer = layerDefination.getUpperLayer();
				// A blank upper layer or the no-more-layer sentinel ends the walk; an upper layer
				// that getLayer can't find also ends it, through the null check of the loop.
				if (StringUtils.isBlank(upperLayer) || "Dravedor_ERP_No_More_Layer".equals(upperLayer)) {
					break;
				} else {
					layerDefination = definationManager.getLayer(upperLayer);
				}
			}
		} catch (IOException ex) {
			throw new RuntimeException("监听Table实体目录失败", ex);
		}

		// The threads start only after every registration, so the maps already hold what the first
		// events refer to.
		new Thread(LayerWatcher::watchLayerDirectory, "LayerDirectoryWatchThread").start();
		new Thread(LayerWatcher::watchTableEntity, "TableEntityWatchThread").start();
	}

	/**
	 * Adds a newly deployed ordinary layer by rebuilding its id-to-name map, replacing any earlier
	 * one, and then registering its table directory. A blank or unknown name returns silently.
	 * Unlike startWatch, the directory is not checked first, so a missing one makes toRealPath
	 * throw. The error is then logged without its cause, and the rebuilt map stays in place.
	 */
	public static void deployPedestalLayer(String layerName) {
		if (StringUtils.isBlank(layerName)) {
			return;
		}

		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);
		if (layerDefination == null) {
			return;
		}

		try {
			WatchEvent.Kind<?>[] entityEvents = new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY };
			String relativePath = "got/datadictionary/tables";

			layerTableList.put(layerDefination.getLayerName(), new HashMap<>());

			List<EntityNode> tableEntitys = layerDefination.getEntityBytes(EntityType.Table).stream()
					.map(tableByte -> EntityNode.parse(tableByte)).collect(Collectors.toList());
			for (EntityNode tableEnitty : tableEntitys) {
				layerTableList.get(layerDefination.getLayerName()).put(tableEnitty.getId(), tableEnitty.getName());
			}

			Path tableRootPath = Paths.get(layerDefination.getLayerModelDir(), relativePath);
			// Uses the same service the table thread already takes from, so events from this
			// directory arrive without restarting the thread.
			tableEntityWatchKeys.put(tableRootPath.toRealPath(),
					tableRootPath.register(tableEntityWatchService, entityEvents));
		} catch (Exception e) {
			log.error(String.format("新部署的层【%s】添加目录监控失败", layerName));
		}
	}

	/**
	 * Same steps as deployPedestalLayer for one solution looked up by id; the cache is keyed by
	 * solution name, not by the id passed in.
	 */
	public static void deploySolutionLayer(String solutionId) {
		if (StringUtils.isBlank(solutionId)) {
			return;
		}

		SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
				.getSolution(solutionId);
		if (solutionDefinition == null) {
			return;
		}

		try {
			WatchEvent.Kind<?>[] entityEvents = new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY };
			String relativePath = "got/datadictionary/tables";

			solutionTableList.put(solutionDefinition.getSolutionName(), new HashMap<>());

			solutionDefinition.getEntityBytes(EntityType.Table).stream().map(tableByte -> EntityNode.parse(tableByte))
					.forEach(tableEntity -> {
						solutionTableList.get(solutionDefinition.getSolutionName()).put(tableEntity.getId(),
								tableEntity.getName());
					});

			Path tableRootPath = Paths.get(solutionDefinition.getSolutionModelDir(), relativePath);
			tableEntityWatchKeys.put(tableRootPath.toRealPath(),
					tableRootPath.register(tableEntityWatchService, entityEvents));
		} catch (Exception e) {
			log.error(String.format("新部署的App【%s】添加目录监控失败", solutionId));
		}
	}

	/**
	 * Same steps for one plugin looked up by id, cached under the plugin's name.
	 */
	public static void deployPluginLayer(String pluginId) {
		if (StringUtils.isBlank(pluginId)) {
			return;
		}

		SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
				.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginId);
		if (solutionPluginDefinition == null) {
			return;
		}

		try {
			WatchEvent.Kind<?>[] entityEvents = new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY };
			String relativePath = "got/datadictionary/tables";

			pluginTableList.put(solutionPluginDefinition.getName(), new HashMap<>());

			solutionPluginDefinition.getEntityBytes(EntityType.Table).stream()
					.map(tableByte -> EntityNode.parse(tableByte)).forEach(tableEntity -> {
						pluginTableList.get(solutionPluginDefinition.getName()).put(tableEntity.getId(),
								tableEntity.getName());
					});

			Path tableRootPath = Paths.get(solutionPluginDefinition.getPluginModelDir(), relativePath);
			tableEntityWatchKeys.put(tableRootPath.toRealPath(),
					tableRootPath.register(tableEntityWatchService, entityEvents));
		} catch (Exception e) {
			log.error(String.format("新部署的Plg【%s】添加目录监控失败", solutionPluginDefinition));
		}
	}

	/**
	 * Same steps for one extension looked up by solution id, cached under its solution name.
	 */
	public static void deployExtLayer(String solutionId) {
		if (StringUtils.isBlank(solutionId)) {
			return;
		}

		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionId);
		if (solutionExtensionDefinition == null) {
			return;
		}

		try {
			WatchEvent.Kind<?>[] entityEvents = new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY };
			String relativePath = "got/datadictionary/tables";

			extensionTableList.put(solutionExtensionDefinition.getSolutionName(), new HashMap<>());

			solutionExtensionDefinition.getEntityBytes(EntityType.Table).stream()
					.map(tableByte -> EntityNode.parse(tableByte)).forEach(tableEntity -> {
						extensionTableList.get(solutionExtensionDefinition.getSolutionName()).put(tableEntity.getId(),
								tableEntity.getName());
					});

			Path tableRootPath = Paths.get(solutionExtensionDefinition.getExtensionModelDir(), relativePath);
			tableEntityWatchKeys.put(tableRootPath.toRealPath(),
					tableRootPath.register(tableEntityWatchService, entityEvents));
		} catch (Exception e) {
			log.error(String.format("新部署的App【%s】添加目录监控失败", solutionId));
		}
	}

	/**
	 * Runs on its own thread, blocking on take; an interrupt ends the thread with a
	 * RuntimeException. It only registers new directories and cancels deleted ones, and never
	 * touches the table caches.
	 */
	private static void watchLayerDirectory() {
		WatchEvent.Kind<?>[] events = new WatchEvent.Kind<?>[] { StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_DELETE };
		Path layerDirectoryPath = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/layers")
				.toPath();

		Path solutionRootPath = layerDirectoryPath.resolve("app");
		Path pluginsRootPath = layerDirectoryPath.resolve("plg");
		Path extensionRootPath = layerDirectoryPath.resolve("ext");

		while (true) {
			WatchKey watchKey = null;
			try {
				watchKey = layerDirectoryWatchService.take();
			} catch (InterruptedException e) {
				throw new RuntimeException(String.format("监听层目录中断：%s", layerDirectoryPath), e);
			}

			// The watchable is the path given at registration, not its real path, which is why it
			// can equal the paths built above.
			Path watchable = (Path) watchKey.watchable();
			List<WatchEvent<?>> watchEvents = watchKey.pollEvents();

			for (WatchEvent<?> watchEvent : watchEvents) {
				Path actualFullPath = watchable.resolve((Path) watchEvent.context());

				// Under the layers root only entries named app, plg or ext matter; a newly created
				// one is registered so that its children are seen too.
				if (watchable.equals(layerDirectoryPath)) {
					if ("app".equals(watchEvent.context().toString()) || "plg".equals(watchEvent.context().toString())
							|| "ext".equals(watchEvent.context().toString())) {
						if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
							if (Files.isDirectory(actualFullPath)) {
								try {
									layerDirectoryWatchKeys.put(actualFullPath.toRealPath().toString(),
											actualFullPath.register(layerDirectoryWatchService, events));
								} catch (IOException e) {
									log.warn(String.format("层目录注册监听错误：%s", actualFullPath), e);
								}
							} else {
								if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
								}
							}
						}
					}
				} else if (solutionRootPath.equals(watchable)) {
					if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
					}
				} else if (pluginsRootPath.equals(watchable)) {
					// A new folder directly under plg is a per-solution plugin folder and gets its
					// own registration, like the ones set up in startWatch.
					if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
						if (Files.isDirectory(actualFullPath)) {
							try {
								layerDirectoryWatchKeys.put(actualFullPath.toRealPath().toString(),
										actualFullPath.register(layerDirectoryWatchService, events));
							} catch (IOException e) {
								log.warn(String.format("添加应用插件目录注册监听错误：%s", actualFullPath), e);
							}
						}
					} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
					}
				} else if (pluginsRootPath.equals(watchable.getParent())) {
					if (Files.isDirectory(actualFullPath)) {
						if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
						} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
						}
					}
				} else if (extensionRootPath.equals(watchable)) {
					if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
					}
				}

				// 目录删除后取消其监听
				if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE
						&& layerDirectoryWatchKeys.containsKey(actualFullPath.toString())) {
					layerDirectoryWatchKeys.remove(actualFullPath.toString()).cancel();
				}
			}

			// Reset is needed to receive further events for this key; false means the key is no
			// longer valid, for example after its directory was removed, and only a warning is
			// logged.
			if (!watchKey.reset()) {
				log.warn(String.format("重置路径监听状态错误：%s", watchable));
			}
		}
	}

	/**
	 * Keeps the table caches in step with entity files, on its own thread, until interrupted.
	 */
	private static void watchTableEntity() {
		Path layerDirectoryPath = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/DravedorERP/WEB-INF/layers")
				.toPath();

		while (true) {
			WatchKey watchKey = null;
			try {
				// Blocks until some registered table directory reports events.
				watchKey = tableEntityWatchService.take();
			} catch (InterruptedException e) {
				throw new RuntimeException("监听表目录中断", e);
			}

			Path watchable = (Path) watchKey.watchable();
			List<WatchEvent<?>> watchEvents = watchKey.pollEvents();

			for (WatchEvent<?> watchEvent : watchEvents) {
				// Created files are skipped; a file is only read when a modify event arrives for
				// it.
				if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					continue;
				}

				Path actualFullPath = watchable.resolve((Path) watchEvent.context());
				// The cache to update is chosen from the path relative to the layers directory, so
				// this relies on table directories sitting below it. Example:
				// layers/plg/S1/P1/got/datadictionary/tables/T.xml gives layer plg, solution S1
				// and plugin P1.
				Path relativizePath = layerDirectoryPath.relativize(actualFullPath);
				String layerName = relativizePath.getName(0).toString();
				if ("app".equals(layerName)) {
					// Table实体层app操作
					String solutionName = relativizePath.getName(1).toString();
					if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
						try {
							// The parsed id keys the entry, so a table whose name changed
							// overwrites its old name, while a file whose id changed adds a new
							// entry beside the old one.
							byte[] entityBytes = Files.readAllBytes(actualFullPath);
							EntityNode tableEntity = EntityNode.parse(entityBytes);
							solutionTableList.get(solutionName).put(tableEntity.getId(), tableEntity.getName());
						} catch (Throwable e) {
							log.warn(String.format("解析实体文件错误：%s", actualFullPath), e);
						}
					} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
						// A deleted file can't be read, so entries are matched by name instead:
						// deleting Customer.xml removes every entry named Customer in this
						// solution's map.
						Iterator<Map.Entry<String, String>> iterator = solutionTableList.get(solutionName).entrySet()
								.iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> entry = iterator.next();
							if (entry.getValue().equals(StringUtils.removeEnd(watchEvent.context().toString(), ".xml"))) {
								iterator.remove();
							}
						}
					}
				} else if ("plg".equals(layerName)) {
					// Table实体层plg操作
					String solutionName = relativizePath.getName(1).toString();
					String pluginName = relativizePath.getName(2).toString();
					if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
						try {
							byte[] entityBytes = Files.readAllBytes(actualFullPath);
							EntityNode entityNode = EntityNode.parse(entityBytes);
							// Plugin caches are keyed by plugin name, which is the third path
							// segment.
							pluginTableList.get(pluginName).put(entityNode.getId(), entityNode.getName());
						} catch (Throwable e) {
							log.warn(String.format("解析实体文件错误：%s", actualFullPath), e);
						}
					} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
						Iterator<Map.Entry<String, String>> iterator = pluginTableList.get(pluginName).entrySet()
								.iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> entry = iterator.next();
							if (entry.getValue().equals(StringUtils.removeEnd(watchEvent.context().toString(), ".xml"))) {
								iterator.remove();
							}
						}
					}
				} else if ("ext".equals(layerName)) {
					// Table实体层ext操作
					String solutionName = relativizePath.getName(1).toString();
					if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
						try {
							byte[] entityBytes = Files.readAllBytes(actualFullPath);
							EntityNode entityNode = EntityNode.parse(entityBytes);
							extensionTableList.get(solutionName).put(entityNode.getId(), entityNode.getName());
						} catch (Throwable e) {
							log.warn(String.format("解析实体文件错误：%s", actualFullPath), e);
						}
					} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
						Iterator<Map.Entry<String, String>> iterator = extensionTableList.get(solutionName).entrySet()
								.iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> entry = iterator.next();
							if (entry.getValue().equals(StringUtils.removeEnd(watchEvent.context().toString(), ".xml"))) {
								iterator.remove();
							}
						}
					}
				} else {
					// Table实体其他层操作
					if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
						try {
							byte[] entityBytes = Files.readAllBytes(actualFullPath);
							EntityNode entityNode = EntityNode.parse(entityBytes);
							// For ordinary layers, the first path segment is the layer name
							// itself.
							layerTableList.get(layerName).put(entityNode.getId(), entityNode.getName());
						} catch (Throwable e) {
							log.warn(String.format("解析实体文件错误：%s", actualFullPath), e);
						}
					} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
						Iterator<Map.Entry<String, String>> iterator = layerTableList.get(layerName).entrySet()
								.iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, String> entry = iterator.next();
							if (entry.getValue().equals(StringUtils.removeEnd(watchEvent.context().toString(), ".xml"))) {
								iterator.remove();
							}
						}
					}
				}
			}

			// Same reset rule as in the directory thread: without it this key would deliver no
			// more events.
			if (!watchKey.reset()) {
				log.warn(String.format("路径监听状态重置错误：%s", watchable));
			}
		}
	}

	/**
	 * Collects the table names visible from layerName, walking down through lower layers and
	 * merging each unit's id-to-name map. An entry from a lower layer replaces an upper entry with
	 * the same id. namespace names the solution for app and ext requests and the plugin for plg
	 * requests. An unknown layerName yields an empty list.
	 */
	public static List<String> getTableList(String layerName, String namespace, String filterText) {
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName);

		Map<String, String> tableEntitys = new HashMap<>();

		while (layerDefination != null) {
			// In the app layer the solution comes from namespace directly, or, for a plg request,
			// from the owning solution of the plugin namespace names, so namespace must then be an
			// existing plugin.
			if ("app".equals(layerDefination.getLayerName())) {
				String solutionName = null;
				if ("app".equals(layerName) || "ext".equals(layerName)) {
					solutionName = namespace;
				} else if ("plg".equals(layerName)) {
					SolutionPluginDefinition pluginDefinition = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace);
					solutionName = pluginDefinition.getSolutionName();
				}

				SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
						.getSolution(solutionName);
				if (solutionDefinition != null) {
					tableEntitys.putAll(solutionTableList.get(solutionDefinition.getSolutionName()));
				}
			} else if ("plg".equals(layerDefination.getLayerName())) {
				// An ext request sees the tables of every plugin of its solution; any other
				// request sees only the single plugin named by namespace.
				if ("ext".equals(layerName)) {
					SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
							.getSolution(namespace);
					ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugins(solutionDefinition.getSolutionName()).stream()
							.forEach(p -> tableEntitys.putAll(pluginTableList.get(p.getName())));
				} else {
					SolutionPluginDefinition pluginDefinition = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace);
					if (pluginDefinition != null) {
						tableEntitys.putAll(pluginTableList.get(pluginDefinition.getName()));
					}
				}
			} else if ("ext".equals(layerDefination.getLayerName())) {
				// The ext layer contributes tables only to ext requests.
				if ("ext".equals(layerName)) {
					SolutionExtensionDefinition extensionDefinition = ObjectContainer
							.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(namespace);
					tableEntitys.putAll(extensionTableList.get(extensionDefinition.getSolutionName()));
				}
			} else {
				tableEntitys.putAll(layerTableList.get(layerDefination.getLayerName()));
			}

			// A null lower layer or the sentinel name ends the walk.
			if (layerDefination.getLowerLayer() == null
					|| "Dravedor_ERP_No_More_Layer".equals(layerDefination.getLowerLayer())) {
				break;
			} else {
				layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
						.getLayer(layerDefination.getLowerLayer());
			}
		}

		// 首先将'.'替换成'_'，进行查询过滤
		Stream<String> stream = tableEntitys.values().parallelStream().map(tableName -> tableName.replace(".", "_"))
				.filter(tableName -> {
					// Names are matched after the dot replacement and without regard to case, and
					// a blank filter keeps every name. Names are not de-duplicated, so two ids
					// sharing a name both appear.
					if (StringUtils.isNotBlank(filterText)) {
						return tableName.toLowerCase().contains(filterText.toLowerCase());
					}

					return true;
				});
		if (StringUtils.isNotBlank(filterText)) {
			// 然后根据匹配位置排序，匹配越靠前的排在前面
			stream = stream.sorted((o1, o2) -> {
				// Example with filter cust: Customer matches at 0 and SalesCustomer at 5, so
				// Customer comes first; equal positions compare as 0 and get no defined order.
				int o1Index = o1.toLowerCase().indexOf(filterText.toLowerCase());
				int o2Index = o2.toLowerCase().indexOf(filterText.toLowerCase());

				if (o1Index < o2Index) {
					return -1;
				} else if (o1Index > o2Index) {
					return 1;
				}

				return 0;
			});
		}
		return stream.collect(Collectors.toList());
	}

	/**
	 * Finds one table by its display name, with dots as underscores and in any case, and lists its
	 * field names. For ext it tries the extension, then the solution's plugins, then the solution
	 * table merged with plugin copies. For plg it tries the plugin, its model directory, then the
	 * solution, and for app only the solution. If nothing is found, it searches ordinary layers
	 * downward from ent, or from layerName itself for other layers.
	 */
	public static List<String> getTableFieldList(String layerName, String namespace, String tableName,
			String filterText) {
		EntityNode tableEntity = null;

		if ("ext".equals(layerName)) {
			SolutionExtensionDefinition solutionExtension = ObjectContainer
					.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(namespace);
			// An unknown namespace fails fast with a NullPointerException carrying this message,
			// unlike the silent returns of the deploy methods.
			Objects.requireNonNull(solutionExtension, String.format("应用扩展不存在：%s", namespace));
			// Requires a cache entry under the extension's solution name, made by startWatch or
			// deployExtLayer.
			Optional<Map.Entry<String, String>> optional = extensionTableList
					.get(solutionExtension.getSolutionName()).entrySet().stream().filter(
							entry -> entry.getValue().replace(".", "_").equalsIgnoreCase(tableName))
					.findFirst();
			if (optional.isPresent()) {
				File entityFile = solutionExtension.getEntityFile(EntityType.Table, optional.get().getValue());
				if (entityFile != null && entityFile.exists()) {
					tableEntity = EntityNode.parse(entityFile);
				}
			}

			if (tableEntity == null) {
				optional = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
						.getSolutionPlugins(solutionExtension.getSolutionName()).stream()
						.filter(pluginDefinition -> {
							// Keeps the plugins that hold a matching table, then maps each one to
							// its first match, so the first plugin in list order wins.
							if (pluginTableList.get(pluginDefinition.getName()).entrySet().stream()
									.filter(entry -> entry.getValue().replace(".", "_").equalsIgnoreCase(tableName))
									.count() > 0) {
								return true;
							} else {
								return false;
							}
						}).map(pluginDefinition -> pluginTableList.get(pluginDefinition.getName()).entrySet().stream()
								.filter(entry -> entry.getValue().replace(".", "_").equalsIgnoreCase(tableName))
								.findFirst().get())
						.findFirst();
				if (optional.isPresent()) {
					Map.Entry<String, String> entry = optional.get();
					// The plugin name is the entry's id up to its last dot, for example id a.b.c
					// gives a.b, so this relies on plugin table ids carrying the plugin name as a
					// prefix.
					String pluginName = entry.getKey().substring(0, entry.getKey().lastIndexOf("."));
					SolutionPluginDefinition solutionPlugin = ObjectContainer
							.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(pluginName);

					File entityFile = solutionPlugin.getEntityFile(EntityType.Table, optional.get().getValue());
					if (entityFile != null && entityFile.exists()) {
						tableEntity = EntityNode.parse(entityFile);
					}
				}
			}

			if (tableEntity == null) {
				SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
						.getSolution(solutionExtension.getSolutionName());
				Objects.requireNonNull(solutionDefinition, String.format("应用不存在：%s", namespace));
				optional = solutionTableList.get(solutionExtension.getSolutionName()).entrySet().stream().filter(
						entry -> entry.getValue().replace(".", "_").equalsIgnoreCase(tableName))
						.findFirst();
				if (optional.isPresent()) {
					File entityFile = solutionDefinition.getEntityFile(EntityType.Table, optional.get().getValue());
					if (entityFile != null && entityFile.exists()) {
						// The solution's table XML is loaded as a document so that each plugin's
						// file of the same name can be merged into it in place, in plugin list
						// order, before the merged XML is parsed.
						Element solutionEntity = FileUtils.readFileToDocument(entityFile).getRootElement();

						ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
								.getSolutionPlugins(solutionDefinition.getSolutionName()).forEach(solutionPlugin -> {
									Path tablePath = Paths.get(solutionPlugin.getPluginModelDir(),
											String.format("got/datadictionary/tables/%s", entityFile.getName()));
									if (Files.exists(tablePath)) {
										Element pluginEntity = FileUtils.readFileToDocument(tablePath.toFile())
												.getRootElement();
										ObjectContainer.getInstance(SolutionEntityCombiner.class)
												.combineEntity(solutionEntity, pluginEntity);
									}
								});

						tableEntity = EntityNode.parse(solutionEntity.getDocument().asXML());
					}
				}
			}
		} else if ("plg".equals(layerName)) {
			SolutionPluginDefinition solutionPlugin = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace);
			Objects.requireNonNull(solutionPlugin, String.format("应用插件不存在：%s", namespace));
			// Requires a cache entry under the plugin's name, made by startWatch or
			// deployPluginLayer.
			Optional<Map.Entry<String, String>> optional = pluginTableList.get(solutionPlugin.getName()).entrySet()
					.stream().filter(entry -> entry.getValue().replace(".", "_").equalsIgnoreCase(tableName))
					.findFirst();
			if (optional.isPresent()) {
				String tableGOTName = optional.get().getValue();
				File entityFile = null;
				// A name that starts with the plugin id is the plugin's own table; any other name
				// is looked up in the solution entity files, keyed by name.
				if (tableGOTName.startsWith(namespace)) {
					entityFile = solutionPlugin.getEntityFile(EntityType.Table, tableGOTName);
				} else {
					entityFile = solutionPlugin.getSolutionEntityFiles(EntityType.Table).get(tableGOTName);
				}

				if (entityFile != null && entityFile.exists()) {
					tableEntity = EntityNode.parse(entityFile);
				}
			}

			// Falls back to reading name.xml straight from the plugin's table directory when the
			// definitions gave no existing file.
			if (tableEntity == null && optional.isPresent()) {
				Path tablePath = Paths.get(solutionPlugin.getPluginModelDir(),
						String.format("got/datadictionary/tables/%s.xml", optional.get().getValue()));
				if (Files.exists(tablePath)) {
					tableEntity = EntityNode.parse(tablePath.toFile());
				}
			}

			if (tableEntity == null) {
				SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
						.getSolution(solutionPlugin.getSolutionName());
				Objects.requireNonNull(solutionDefinition,
						String.format("应用不存在：%s", solutionPlugin.getSolutionName()));

				optional = solutionTableList.get(solutionDefinition.getSolutionName()).entrySet().stream().filter(
						entry -> entry.getValue().replace(".", "_").equalsIgnoreCase(tableName))
						.findFirst();
				if (optional.isPresent()) {
					File entityFile = solutionDefinition.getEntityFile(EntityType.Table, optional.get().getValue());
					if (entityFile != null && entityFile.exists()) {
						tableEntity = EntityNode.parse(entityFile);
					}
				}
			}
		} else if ("app".equals(layerName)) {
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(namespace);
			Objects.requireNonNull(solutionDefinition, String.format("应用不存在：%s", namespace));
			// Matching uses the same dot-to-underscore form that getTableList returns, so names
			// taken from that list resolve here.
			Optional<Map.Entry<String, String>> optional = solutionTableList.get(solutionDefinition.getSolutionName())
					.entrySet().stream().filter(entry -> entry.getValue().replace(".", "_").equalsIgnoreCase(tableName))
					.findFirst();
			if (optional.isPresent()) {
				File entityFile = solutionDefinition.getEntityFile(EntityType.Table, optional.get().getValue());
				if (entityFile != null && entityFile.exists()) {
					tableEntity = EntityNode.parse(entityFile);
				}
			}
		}

		// Any of the three solution layers falls back to the ent layer; the walk stops at the
		// first layer whose matching entry has an existing file.
		if (tableEntity == null) {
			if ("app".equals(layerName) || "plg".equals(layerName) || "ext".equals(layerName)) {
				layerName = "ent";
			}

			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class)
					.getLayer(layerName);
			while (layerDefination != null) {
				Optional<Map.Entry<String, String>> optional = layerTableList.get(layerDefination.getLayerName())
						.entrySet().stream().filter(entry -> entry.getValue().replace(".", "_").equalsIgnoreCase(tableName))
						.findFirst();
				if (optional.isPresent()) {
					File entityFile = layerDefination.getEntityFile(EntityType.Table, optional.get().getValue());
					if (entityFile != null && entityFile.exists()) {
						tableEntity = EntityNode.parse(entityFile);
						break;
					}
				}

				String lowerLayer = layerDefination.getLowerLayer();
				if (StringUtils.isBlank(lowerLayer) || "Dravedor_ERP_No_More_Layer".equals(lowerLayer)) {
					break;
				} else {
					layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayer);
				}
			}
		}

		if (tableEntity != null) {
			// Field names come from the TableField nodes under TableFields.
			List<GOTNode> selectNodes = tableEntity.selectNodes("./TableFields/TableField");
			List<String> fieldNames = selectNodes.stream().filter(tableField -> {
				// The filter is checked against the raw field name, before any dot conversion.
				if (StringUtils.isNotBlank(filterText)) {
					return tableField.getName().toLowerCase().contains(filterText.toLowerCase());
				}
				return true;
			}).map(tableField -> {
				String fieldName = tableField.getName();
				// A dotted name becomes prefix$last, with the prefix's dots turned into
				// underscores: Ext.Sub.Amount gives Ext_Sub$Amount.
				if(fieldName.contains(".")) {
					fieldName = String.format("%s$%s",
							fieldName.substring(0, fieldName.lastIndexOf(".")).replace(".", "_"),
							fieldName.substring(fieldName.lastIndexOf(".") + 1));
				}
				return fieldName;
			}).sorted((o1, o2) -> o1.compareTo(o2))
					.collect(Collectors.toList());

			// The list is sorted in String natural order, which is case-sensitive, so upper-case
			// names come before lower-case ones.
			return fieldNames;
		}

		// When no table is found, the result is an empty immutable list rather than null.
		return Collections.emptyList();
	}
}
