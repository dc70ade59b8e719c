/*
 * Renames a layer, either an application layer or one plugin inside a solution, across the ERP web
 * app's layers folders, the LayerProject source tree and the database. changeAppLayerName drives
 * every step. It runs checkFile first, then rewrites the descriptor XML through
 * updateAppOrExtension. mergeByCreatedLayerType gathers each got subfolder's entity files into an
 * in-memory GOT document, renames ids, names and references there, then empties and refills those
 * folders. The rewritten folders are copied to the new name. changeFileNameAndUrl and
 * changePackageAndImport move and rewrite LayerProject sources, changeDB renames the tables, and
 * the old folders are deleted last. Apart from the logger nothing is shared; every helper is
 * static and works only on the paths and names passed in.
 */
package dravedor.gdt.services;

import dravedor.erp.framework.util.FileUtils;

import info.dravedor.got.database.Database;

import java.io.File;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Only changeAppLayerName is public; the class keeps no instance state, so one instance can run
 * any number of renames, each working on the folders under the path it is given.
 */
public class ChangeLayerService {
	private static final Logger log = Logger
			.getLogger(ChangeLayerService.class);

	/**
	 * 修改层名称，支持app和plg类型，其他类型返回false
	 * 
	 * @param path
	 * @param type
	 * @param solutionName
	 * @param fromName
	 * @param toName
	 * @param database
	 * @throws Exception
	 */
	public boolean changeAppLayerName(String path, String type, String solutionName, String fromName, String toName, Database database) throws Exception {
		// DravedorERP文件夹下的layers的type文件夹
		File typeFile = new File(path
				+ "/Project/Server/DravedorERP/WEB-INF/layers/" + type);

		// path is the root that holds Project/Server. typeFile is layers/<type>, so
		// typeFile.getParent() handed to checkFile is the layers folder itself, and LayerProject
		// sits beside DravedorERP under Project/Server.
		String layerProjectUrl = path + "/Project/Server/LayerProject";
		// 检查文件的正确性，确认from文件在，to文件不在
		checkFile(typeFile.getParent(), type, layerProjectUrl, solutionName,
				fromName, toName);

		// checkFile throws before anything is changed if a name collides or a folder is missing,
		// so both branches may assume from exists and to does not. Only "app" and "plg" do work.
		// Any other type whose folder exists passes checkFile and returns false without touching
		// the disk.
		if (type.equals("app")) {
			// app文件夹下，from的层

			File extFromFile = new File(path
					+ "/Project/Server/DravedorERP/WEB-INF/layers/" + "ext/"
					+ fromName);
			File appFromFile = new File(path
					+ "/Project/Server/DravedorERP/WEB-INF/layers/" + "app/"
					+ fromName);

			// /app/from下 --- app和extension
			File applicationXmlFile = new File(appFromFile.getCanonicalPath(),
					"model/Application.xml");
			// Application.xml is optional; when it is missing only a warning is logged and the
			// rename carries on.
			if (!applicationXmlFile.exists()) {
				log.warn("Application.xml 文件不存在");
			} else {
				// updateAppOrExtension picks its rewrite by file name, so for Application.xml it
				// returns true after rewriting name and the solutionClass prefix in place. This
				// happens inside app/from before the folder is copied.
				boolean flag = updateAppOrExtension(applicationXmlFile, fromName,
						toName);
				if (!flag) {
					log.warn("Application.xml 文件不存在");
				}
			}

			// gotUrl points into app/from. It is reused below for the tables folder that changeDB
			// reads, which is one reason app/from is deleted only at the very end.
			String gotUrl = appFromFile.getCanonicalPath() + "/model/got";

			// 合并GOT.xml文件
			File gotXmlFile = new File(gotUrl, "GOT.xml");
			// "first" renames the ids and names of entities created in app or ext and repoints
			// their references. The regenerated entity files land back in app/from/model/got, so
			// the copy below carries the new names. Example: with fromName "a.b" and toName "c.d",
			// a table named "a.b.Orders" is rewritten as tables/c.d.Orders.xml.
			mergeByCreatedLayerType("first", type, gotUrl, gotXmlFile, fromName,
					toName);

			// /app/from下，进入model/[got或其他]文件，创建现在的文件，将每个文件夹里(包括datadictionary里的datatypes等)或分表放入到现在的xml文件中
			// 复制从from 到to(确保to下面是空文件)
			File newFile = new File(typeFile, toName);
			// checkFile has already refused an existing app/to, so mkdir makes an empty target
			// that copyDirectory then fills with the already rewritten tree.
			newFile.mkdir();
			try {
				FileUtils.copyDirectory(appFromFile, newFile);
			} catch (IOException e) {
				throw new RuntimeException("app下from文件复制粘贴到to文件有异常，建议查看to文件内容是否正常",
						e);
			}

			// 验证ext文件夹相关情况
			boolean flagExtCheck = checkDir(extFromFile);

			// 判断存不存在并执行操作
			File extDir = new File(path
					+ "/Project/Server/DravedorERP/WEB-INF/layers/" + "ext");
			// The ext step runs only when layers/ext exists and ext/from has a model folder.
			// Otherwise it is skipped with a warning rather than an error.
			if (extDir.exists() && flagExtCheck) {

				// ext下：进入model/got文件夹，将每个文件里的GOT.xml合并(包括datadictionary里的datatypes等)
				String gotExtUrl = extFromFile.getCanonicalPath() + "/model/got";
				File gotXmlExtFile = new File(gotExtUrl, "GOT.xml");

				// 修改extension文件：解析Extension.xml中的节点，将其中的solutionName值与扩展方法的包名的第一个节点名与from层名称相同的，那么需要将from改成to
				File extensionXML = new File(extFromFile, "model/Extension.xml");
				// Extension.xml gets the same in-place rewrite as Application.xml, applied to
				// solutionName and to the solutionExtensionClass prefix before ".layers".
				boolean flag = updateAppOrExtension(extensionXML, fromName, toName);
				if (!flag) {
					log.warn("Extension.xml 文件修改失败或未找到");
				}

				// The type passed here is still "app", so entities created in either the app or
				// the ext layer are renamed in the ext folder as well.
				boolean flag1 = mergeByCreatedLayerType("first", type, gotExtUrl,
						gotXmlExtFile, fromName, toName);

				if (!flag1) {
					throw new RuntimeException("ext对应文件夹下xml修改失败");
				}
				log.info("ext对应文件夹下xml修改成功");

				// 复制粘贴 从from 到to(确保to下面是空文件)

				File newFileExt = new File(extFromFile.getParent(), toName);
				// Second guard on ext/to. checkFile already rejects it when ext/from exists, so
				// this catches a folder that appeared after validation.
				if (newFileExt.exists()) {
					throw new RuntimeException(newFileExt.getName() + "文件已存在");
				}
				newFileExt.mkdir();

				try {
					FileUtils.copyDirectory(extFromFile, newFileExt);
				} catch (Exception e) {
					throw new RuntimeException("DravedorERP下ext的文件，复制粘贴异常", e);
				}
			} else {
				log.warn("ext文件夹不存在或对应扩展文件不存在");
			}

			// plg文件夹下 from的插件
			File plgFromFile = new File(path
					+ "/Project/Server/DravedorERP/WEB-INF/layers/" + "/plg/"
					+ fromName);

			File plgDir = new File(path
					+ "/Project/Server/DravedorERP/WEB-INF/layers/" + "plg");
			// plg/<from> holds one folder per plugin. Each plugin's GOT content goes through the
			// "second" pass, which leaves ids and names alone and only repoints refentityid values
			// (and their Value texts) from the old layer name to the new one. The plugin folders
			// themselves stay where they are.
			if (plgFromFile.exists() && plgDir.exists()) {
				File[] plgFromFileChildList = plgFromFile.listFiles();
				// An empty plg/<from> aborts here. By this point app/to, and ext/to when present,
				// already exist on disk.
				if (plgFromFileChildList.length == 0) {
					throw new RuntimeException("plg文件夹" + fromName + "文件内容为空");
				}
				for (File folderPlgChild : plgFromFileChildList) {
					// Plain files directly under plg/<from> are ignored; only subfolders are
					// treated as plugins.
					if (folderPlgChild.isDirectory()) {
						String plgChildGotUrl = plgFromFile.getCanonicalPath()
								+ File.separator + folderPlgChild.getName()
								+ "/model/got";
						File plgGotXml = new File(plgChildGotUrl, "GOT.xml");
						mergeByCreatedLayerType("second", type, plgChildGotUrl,
								plgGotXml, fromName, toName);
					}
				}

			} else {
				log.warn("plg文件夹不存在或对应插件文件不存在");
			}

			// LayerProject的app部分,修改成功与否
			// 内部,不涉及GongqiERP，可在创建层次之后执行
			try {
				// 修改LayerProject 里的部分
				boolean testFP = changeFileNameAndUrl(path, type, fromName, toName);
				// ext存在时，同时修改LayerProject下对应的ext
				if (extFromFile.exists()) {
					// LayerProject keeps one folder per layer named <type>_<name>. The ext
					// counterpart is renamed only while ext/from is still present, which holds
					// here because deletion comes later.
					boolean testFP1 = changeFileNameAndUrl(path, "ext", fromName,
							toName);
					if (!testFP1) {
						throw new RuntimeException("修改LayerProject下ext对应的文件失败");
					}
				}
				if (!testFP) {
					throw new RuntimeException("LayerProject下" + type
							+ "的文件修改失败");
				}
				log.info("LayerProject下的文件修改成功");
			} catch (Exception e) {
				// Any failure in this block, including the two explicit checks above, surfaces as
				// this one RuntimeException.
				throw new RuntimeException("LayProject文件夹下的文件修改异常");
			}

			// 进行数据库表名的改变
			File tablesFolder = new File(gotUrl + "/datadictionary/tables");
			// Table files are read from app/from after the merge, so their names already carry
			// toName. changeDB derives each old and new table name from them. A missing tables
			// folder skips the database step.
			if (tablesFolder.exists()) {
				boolean dbFlag = changeDB(tablesFolder, fromName, toName, database);
				if (dbFlag) {
					log.info("数据库改变表名成功");
				} else {
					log.error("数据库改变表名失败");
				}
			}

			// 删除from文件夹
			delFolder(appFromFile.getCanonicalPath());
			// Deletion comes last. app/from and ext/from are removed only after the copies, the
			// LayerProject changes and the table renames have all finished without throwing.
			if (extFromFile.exists()) {
				delFolder(extFromFile.getCanonicalPath());
			}
		} else if (type.equals("plg")) {

			// 解析ApplicationPlugin.xml中的节点，查看其中solutionPluginClass值与扩展方法的包名的第一个节点名，与from相同，那么将from改成to
			// 运行到此处一定存在from，不用考虑to。
			File plgFromFile = new File(path
					+ "/Project/Server/DravedorERP/WEB-INF/layers/" + "/plg/"
					+ solutionName + File.separator + fromName);
			// For plg, the plugin lives at plg/<solutionName>/<fromName>. solutionName selects the
			// solution folder whose presence checkFile verified.
			File applicationPluginXML = new File(plgFromFile,
					"model/ApplicationPlugin.xml");
			boolean flag = updateAppOrExtension(applicationPluginXML, fromName,
					toName);
			if (!flag) {
				log.warn("ApplicationPlugin.xml 文件修改失败或未找到");
			}

			String gotUrl = plgFromFile.getCanonicalPath() + "/model/got";

			// 正常合并
			File gotXmlFile = new File(gotUrl, "GOT.xml");
			// "first" with type "plg" renames only entities whose createdLayer is "plg".
			mergeByCreatedLayerType("first", type, gotUrl, gotXmlFile, fromName,
					toName);
			// 进行复制粘贴更名

			File newPlgFile = new File(plgFromFile.getParent(), toName);
			// checkFile already rejected an existing <solution>/<to>, so this creates an empty
			// sibling of the plugin folder, which copyDirectory then fills.
			newPlgFile.mkdir();

			try {
				FileUtils.copyDirectory(plgFromFile, newPlgFile);
			} catch (IOException e) {
				throw new RuntimeException("app下from文件复制粘贴到to文件有异常，建议查看to文件内容是否正常",
						e);
			}

			File extSolutionFile = new File(typeFile.getParent(), "ext/"
					+ solutionName);
			// The solution's ext folder may reference the plugin's entities, so its GOT content
			// gets the reference-only "second" pass. With type "plg" that pass touches only
			// entities created in plg.
			if (extSolutionFile.exists()) {
				String extGotUrl = extSolutionFile.getCanonicalPath()
						+ "/model/got";
				File extGotXmlUrl = new File(extGotUrl, "GOT.xml");
				mergeByCreatedLayerType("second", type, extGotUrl, extGotXmlUrl,
						fromName, toName);
			}

			// Renames LayerProject's plg_<from> to plg_<to>, moves its package folders, rewrites
			// sources, and updates matching .classpath and .project entries.
			changeFileNameAndUrl(path, type, fromName, toName);

			// 进行数据库表名的改变
			File tablesFolder = new File(gotUrl + "/datadictionary/tables");
			// As in the app branch, tables are read from the plugin's from folder, which is
			// deleted only on the next step.
			if (tablesFolder.exists()) {
				boolean dbFlag = changeDB(tablesFolder, fromName, toName, database);
				if (dbFlag) {
					log.info("数据库改变表名成功");
				} else {
					log.error("数据库改变表名失败");
				}
			}

			// 删除from文件夹
			delFolder(plgFromFile.getCanonicalPath());

		} else {
			// 不支持的type
			return false;
		}
		// Reached only by the app and plg branches; failures inside them throw instead of
		// returning false.
		return true;
	}

	/**
	 * 删除文件夹下的所有文件和子文件夹，返回是否删除过子文件夹
	 * 
	 * @param path
	 * @return
	 */
	private static boolean delAllFile(String path) {
		// Returns whether at least one subdirectory was found and removed. Plain files are deleted
		// without affecting the result, and a missing path or a path naming a file returns false
		// at once.
		boolean flag = false;
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// tempList holds bare names, so a separator is added unless path already ends with
			// one.
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}

			if (temp.isFile()) {
				// The result of delete is not checked here.
				temp.delete();
			}

			// 递归删除目录中的子目录下
			if (temp.isDirectory()) {
				// The child is emptied first because File.delete removes only empty directories.
				// delFolder then removes the child itself; its own delAllFile call finds nothing
				// left.
				delAllFile(path + "/" + tempList[i]);// 删除完里面所有内容
				delFolder(path + "/" + tempList[i]);// 删除空文件夹
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Empties folderPath through delAllFile, then deletes the folder itself. Any exception is
	 * printed and swallowed, so callers never receive an error from this method.
	 */
	private static void delFolder(String folderPath) {
		try {
			delAllFile(folderPath); // 删除完里面所有内容
			String filePath = folderPath;
			filePath = filePath.toString();
			java.io.File myFilePath = new java.io.File(filePath);
			myFilePath.delete(); // 删除空文件夹

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载实体的节点，忽略节点名称
	 * 
	 * @param entityDir
	 * @param entityEl
	 */
	@SuppressWarnings("unchecked")
	private static void loadEntityXml(File entityDir, Element entityEl) {
		// listFiles returns null for a missing folder, so the null test already covers the exists
		// check. A missing or empty folder leaves entityEl unchanged.
		File[] entityDirChildList = entityDir.listFiles();
		if (entityDirChildList == null || entityDirChildList.length == 0 || !entityDir.exists()) {
			return;
		}
		File entityDirChild;
		Document entityDirChildDom = null;
		Element entityDirChildRootEl = null;
		// Every file in the folder is parsed as XML and its root element is appended under
		// entityEl, giving one child per file in the order listFiles returns them. entityEl must
		// be non-null whenever the folder has files.
		for (File f : entityDirChildList) {
			entityDirChild = f;
			entityDirChildDom = FileUtils.readFileToDocument(entityDirChild);
			entityDirChildRootEl = entityDirChildDom.getRootElement();
			entityEl.add(entityDirChildRootEl);
		}
	}

	/**
	 * 将各文件夹下的实体xml合并到GOT.xml，修改层名后重新拆分生成各实体xml文件
	 * 
	 * @param startNum
	 * @param type
	 * @param gotUrl
	 * @param gotXmlFile
	 * @return
	 */
	private static boolean mergeByCreatedLayerType(String startNum, String type,
			String gotUrl, File gotXmlFile, String fromName, String toName) {
		// GOT.xml serves only as an in-memory scaffold: entity files are appended under its
		// containers, rewritten, then written back out as separate files, and GOT.xml itself is
		// never saved. It must contain Classes, Forms, MenuItems, Menus, Reports and
		// DataDictionary, and DataDictionary must hold DataTypes, Enums and Tables.
		Document gotDom = FileUtils.readFileToDocument(gotXmlFile);
		Element gotRootEl = gotDom.getRootElement();
		// Lower-case folder names under got. Each maps to the capitalised container element of the
		// same word, and datadictionary nests three more folders.
		String gotChildList[] = { "classes", "datadictionary", "forms",
				"menuitems", "menus", "reports" };
		String datadictionaryChildList[] = { "datatypes", "enums", "tables" };

		File gotChildFile;
		File datadictionaryChildFile;
		Element classesEl = null;
		Element formsEl = null;
		Element menuItemEl = null;
		Element menusEl = null;
		Element reportsEl = null;
		Element datadictionaryChildEl = null;

		for (String gotChild : gotChildList) {

			if (gotChild.equals("classes")) {
				gotChildFile = new File(gotUrl, gotChild);
				classesEl = gotRootEl.element("Classes");
				loadEntityXml(gotChildFile, classesEl);
			} else if (gotChild.equals("datadictionary")) {

				for (String datadictionaryChild : datadictionaryChildList) {
					datadictionaryChildFile = new File(gotUrl + File.separator
							+ gotChild + File.separator + datadictionaryChild);
					datadictionaryChildEl = null;

					if (datadictionaryChild.equals("datatypes")) {
						datadictionaryChildEl = gotRootEl
								.element("DataDictionary").element("DataTypes");
					} else if (datadictionaryChild.equals("enums")) {
						datadictionaryChildEl = gotRootEl
								.element("DataDictionary").element("Enums");
					} else {
						datadictionaryChildEl = gotRootEl
								.element("DataDictionary").element("Tables");
					}
					loadEntityXml(datadictionaryChildFile,
							datadictionaryChildEl);
				}
			} else if (gotChild.equals("forms")) {
				gotChildFile = new File(gotUrl + File.separator + gotChild);
				formsEl = gotRootEl.element("Forms");
				loadEntityXml(gotChildFile, formsEl);
			} else if (gotChild.equals("menuitems")) {
				gotChildFile = new File(gotUrl + File.separator + gotChild);
				menuItemEl = gotRootEl.element("MenuItems");
				loadEntityXml(gotChildFile, menuItemEl);
			} else if (gotChild.equals("reports")) {
				gotChildFile = new File(gotUrl + File.separator + gotChild);
				reportsEl = gotRootEl.element("Reports");
				loadEntityXml(gotChildFile, reportsEl);
			} else {
				// menus
				gotChildFile = new File(gotUrl + File.separator + gotChild);
				menusEl = gotRootEl.element("Menus");
				loadEntityXml(gotChildFile, menusEl);
			}
		}

		// Same root as gotRootEl, so the rename steps below act on the tree that now includes
		// every loaded entity.
		Element gotRootElement = gotDom.getRootElement();
		String[] gotChildNameList = { "DataDictionary", "Menus", "MenuItems",
				"Forms", "Reports", "Classes" };
		String[] dataDictionaryChildList = { "Tables", "Enums", "DataTypes" };
		Element gotChild = null;
		Element dataDictionaryChildElement = null;
		// startNum为first时，修改各实体节点的id和name属性
		if (startNum.equals("first")) {
			for (String gotChildName : gotChildNameList) {
				gotChild = gotRootElement.element(gotChildName);
				if (gotChildName.equals("DataDictionary")) {
					for (String dataDictionaryChild : dataDictionaryChildList) {
						dataDictionaryChildElement = gotChild
								.element(dataDictionaryChild);
						// 修改id和name属性
						changeElement(type, dataDictionaryChildElement, fromName,
								toName);
					}
				} else {
					// 修改id和name属性
					changeElement(type, gotChild, fromName, toName);
				}
			}
		}
		// 处理refentityid属性
		changeRefentityIdByCreateLayer(gotDom, type, fromName, toName);

		// 从初始文件夹开始删除文件
		deleteXmlByGotXmlUrl(gotUrl);

		// 重新读取之前的每个文件夹

		File gotReSourceFile;
		Element gotChildElement = null;
		Element dataDictionaryChildEl;

		// 按照初始的文件夹重新生成各实体的xml文件
		for (String gotChildName : gotChildList) {
			// The folders were just emptied by deleteXmlByGotXmlUrl, so createXmlFile must find
			// each one empty; a leftover file makes it return false and this method throws.
			// reports and queries have no branch here, so their files on disk stay as they were.
			gotReSourceFile = new File(gotUrl, gotChildName);

			if (gotChildName.equals("datadictionary")) {
				for (String dataDictionaryChildName : datadictionaryChildList) {
					File dataDicChild = null;
					try {
						dataDicChild = new File(
								gotReSourceFile.getCanonicalFile(),
								dataDictionaryChildName);
					} catch (IOException e) {
						throw new RuntimeException(
								"创建xml时，获取的got文件夹的绝对路径有异常", e);
					}
					// dataDicChild(被判断的文件)，dataDictionaryChildEl(修改后的数据源)
					if (dataDictionaryChildName.equals("datatypes")) {

						dataDictionaryChildEl = gotRootElement
								.element("DataDictionary")
								.element("DataTypes");
						// createXmlFile writes one file per child, named by its name attribute. A
						// table whose name became "c.d.Orders" is written as
						// tables/c.d.Orders.xml, the file changeDB later reads.
						boolean createFlag = createXmlFile(dataDicChild,
								dataDictionaryChildEl);
						if (!createFlag) {
							throw new RuntimeException(dataDictionaryChildName
									+ "文件下仍有残余文件未删");
						}
					} else if (dataDictionaryChildName.equals("enums")) {
						dataDictionaryChildEl = gotRootElement
								.element("DataDictionary").element("Enums");
						boolean createFlag = createXmlFile(dataDicChild,
								dataDictionaryChildEl);
						if (!createFlag) {
							throw new RuntimeException(dataDictionaryChildName
									+ "文件下仍有残余文件未删");
						}
					} else if (dataDictionaryChildName.equals("tables")) {
						dataDictionaryChildEl = gotRootElement
								.element("DataDictionary").element("Tables");
						boolean createFlag = createXmlFile(dataDicChild,
								dataDictionaryChildEl);
						if (!createFlag) {
							throw new RuntimeException(dataDictionaryChildName
									+ "文件下仍有残余文件未删");
						}
					}
				}
			} else if (gotChildName.equals("classes")) {
				gotChildElement = gotRootElement.element("Classes");
				boolean createFlag = createXmlFile(gotReSourceFile,
						gotChildElement);
				if (!createFlag) {
					throw new RuntimeException(gotChildElement
							+ "文件下仍有残余文件未删");
				}
			} else if (gotChildName.equals("forms")) {
				gotChildElement = gotRootElement.element("Forms");
				boolean createFlag = createXmlFile(gotReSourceFile,
						gotChildElement);
				if (!createFlag) {
					throw new RuntimeException(gotChildElement
							+ "文件下仍有残余文件未删");
				}
			} else if (gotChildName.equals("menuitems")) {
				gotChildElement = gotRootElement.element("MenuItems");
				boolean createFlag = createXmlFile(gotReSourceFile,
						gotChildElement);
				if (!createFlag) {
					throw new RuntimeException(gotChildElement
							+ "文件下仍有残余文件未删");
				}
			} else if (gotChildName.equals("menus")) {
				gotChildElement = gotRootElement.element("Menus");
				boolean createFlag = createXmlFile(gotReSourceFile,
						gotChildElement);
				if (!createFlag) {
					throw new RuntimeException(gotChildElement
							+ "文件下仍有残余文件未删");
				}
			}
		}
		// Every path either returns true or throws.
		return true;
	}

	/**
	 * 修改对应创建层次的子节点中以from开头的id和name属性
	 * 
	 * @param type
	 * @param parentElement
	 * @param fromName
	 * @param toName
	 */
	private static void changeElement(String type, Element parentElement,
			String fromName, String toName) {
		// Each direct child of the container is one entity and must carry a createdLayer
		// attribute; attribute() returns null when it is absent, and getStringValue would then
		// throw.
		List<Element> childElementList = parentElement.elements();
		String createdLayerValue = "";
		for (Element childElement : childElementList) {
			createdLayerValue = childElement.attribute("createdLayer")
					.getStringValue();
			// For type app or ext, entities created in either of those two layers are renamed. For
			// plg, only entities created in plg are renamed. Any other type changes nothing.
			if (type.equals("app") || type.equals("ext")) {
				if (createdLayerValue.equals("app")
						|| createdLayerValue.equals("ext")) {
					// 修改
					List<Attribute> idAttributeList = childElement
							.selectNodes(".//@id");
					for (Attribute idAttribute : idAttributeList) {
						String idValue = idAttribute.getStringValue();
						int idLastPointIndex = idValue.lastIndexOf(".");
						// Only values whose part before the last dot equals fromName exactly are
						// rewritten, and the last segment is kept. With fromName "a.b" and toName
						// "c.d", "a.b.Order" becomes "c.d.Order", while "a.b.x.Order" (prefix
						// "a.b.x") and "Order" (no dot) are left alone.
						if (idLastPointIndex == -1
								|| !idValue.substring(0, idLastPointIndex)
										.equals(fromName)) {
							continue;
						}
						idAttribute.setValue(toName + idValue.substring(idLastPointIndex));
					}
					List<Attribute> nameAttributeList = childElement
							.selectNodes(".//@name");
					// name attributes follow the same prefix rule as ids.
					for (Attribute nameAttribute : nameAttributeList) {
						String nameValue = nameAttribute.getStringValue();
						int nameLastPointIndex = nameValue.lastIndexOf(".");
						if (nameLastPointIndex == -1
								|| !nameValue.substring(0, nameLastPointIndex)
										.equals(fromName)) {
							continue;
						}
						nameAttribute.setValue(toName
								+ nameValue.substring(nameLastPointIndex));
					}
				}
			} else if (type.equals("plg")) {
				// Same rewrite as above, limited to entities created in plg.
				if (createdLayerValue.equals("plg")) {
					List<Attribute> idAttributeList = childElement
							.selectNodes(".//@id");
					for (Attribute idAttribute : idAttributeList) {
						String idValue = idAttribute.getStringValue();
						int idLastPointIndex = idValue.lastIndexOf(".");
						if (idLastPointIndex == -1
								|| !idValue.substring(0, idLastPointIndex)
										.equals(fromName)) {
							continue;
						}
						idAttribute.setValue(toName + idValue.substring(idLastPointIndex));
					}
					List<Attribute> nameAttributeList = childElement
							.selectNodes(".//@name");
					for (Attribute nameAttribute : nameAttributeList) {
						String nameValue = nameAttribute.getStringValue();
						int nameLastPointIndex = nameValue.lastIndexOf(".");
						if (nameLastPointIndex == -1
								|| !nameValue.substring(0, nameLastPointIndex)
										.equals(fromName)) {
							continue;
						}
						nameAttribute.setValue(toName
								+ nameValue.substring(nameLastPointIndex));
					}
				}
			}
		}
	}

	/**
	 * 作用，修改GOT.xml最终文件里对应创建层次的节点中被引用处的refentityid部分
	 * 
	 * @param gotDom
	 * @param type
	 * @param fromName
	 * @param toName
	 */
	private static void changeRefentityIdByCreateLayer(Document gotDom,
			String type, String fromName, String toName) {
		// Containers are found with "//Name", which picks the first matching element anywhere in
		// the document. Each one must exist, since a null parentElement would throw on elements().
		String[] parentElementList = { "Enums", "DataTypes", "Tables", "Menus",
				"MenuItems", "Forms", "Reports", "Classes" };
		Element parentElement = null;
		Element childElement = null;
		for (String parentElementName : parentElementList) {
			parentElement = (Element) gotDom.selectSingleNode("//"
					+ parentElementName);
			@SuppressWarnings("unchecked")
			List<Element> childElementList = parentElement.elements();
			if (childElementList.size() == 0) {
				continue;
			}
			for (Element element : childElementList) {
				childElement = element;
				if (type.equals("app") || type.equals("ext")) {
					if (childElement.attributeValue("createdLayer").equals(
							"app")
							|| childElement.attributeValue("createdLayer")
									.equals("ext")) {
						List<Attribute> refentityidAttList = childElement
								.selectNodes(".//@refentityid");
						for (Attribute refentityidAtt : refentityidAttList) {
							String refentityidValue = refentityidAtt
									.getStringValue();
							int refentityidIndex = refentityidValue
									.lastIndexOf(".");
							// The match uses the same prefix rule as changeElement, but the
							// rewrite uses String.replace, which swaps every occurrence of
							// fromName in the value.
							if (refentityidIndex == -1
									|| !refentityidValue.substring(0,
											refentityidIndex).equals(fromName)) {
								continue;
							}
							// 修改refentityid的属性值
							refentityidAtt.setValue(refentityidValue.replace(
									fromName, toName));
							// 修改title引用
							if (refentityidAtt.getParent().attribute(
									"refinnerid") == null) {
								// When the element holding refentityid has no refinnerid
								// attribute, the text of its Value child gets the same
								// replacement, so such an element must have a Value child.
								// Example: refentityid "a.b.Customer" becomes "c.d.Customer", and
								// Value "a.b.Customer" becomes "c.d.Customer".
								refentityidAtt
										.getParent()
										.element("Value")
										.setText(
												refentityidAtt.getParent()
														.element("Value")
														.getText()
														.replace(fromName,
																toName));
							}
						}
					}
				} else if (type.equals("plg")) {
					// Plugin variant: only entities created in plg have their references
					// rewritten.
					if (childElement.attributeValue("createdLayer").equals("plg")) {
						List<Attribute> refentityidAttList = childElement
								.selectNodes(".//@refentityid");
						for (Attribute refentityidAtt : refentityidAttList) {
							String refentityidValue = refentityidAtt
									.getStringValue();
							int refentityidIndex = refentityidValue
									.lastIndexOf(".");
							if (refentityidIndex == -1
									|| !refentityidValue.substring(0,
											refentityidIndex).equals(fromName)) {
								continue;
							}
							// 修改refentityid的属性值
							refentityidAtt.setValue(refentityidValue.replace(
									fromName, toName));
							// 修改title引用
							if (refentityidAtt.getParent().attribute(
									"refinnerid") == null) {
								refentityidAtt
										.getParent()
										.element("Value")
										.setText(
												refentityidAtt.getParent()
														.element("Value")
														.getText()
														.replace(fromName,
																toName));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 返回值：文件夹为空并生成了xml文件返回true，文件夹中仍有文件返回false
	 * 
	 * @param parentFile
	 * @param parentFileElement
	 * @return
	 */
	private static boolean createXmlFile(File parentFile, Element parentFileElement) {
		// A null listing, meaning the folder is missing, counts as empty, so writing goes ahead.
		File[] goalChildList = parentFile.listFiles();
		// 判断文件夹中有无内容
		if (goalChildList != null && goalChildList.length != 0) {
			return false;
		}

		List<Element> childElementList = parentFileElement.elements();
		// An empty container needs no files and still counts as success.
		if (childElementList.size() == 0) {
			return true;
		}
		for (Element childElement : childElementList) {
			Document document = DocumentHelper.createDocument();

			// createCopy makes a detached copy, so the merged document keeps its child while the
			// copy becomes the root of a new one-element document.
			Element childCopy = childElement.createCopy();

			document.setRootElement(childCopy);
			// Each entity must carry a name attribute. It becomes the file name, so two entities
			// with the same name target the same path.
			String childElementName = childElement.attribute("name")
					.getStringValue();
			File goalChildFile = null;
			try {
				goalChildFile = new File(parentFile.getCanonicalPath(),
						childElementName + ".xml");
			} catch (IOException e) {
				throw new RuntimeException(parentFile.getName()
						+ "的xml文件创建时，获取的该文件绝对路径有异常", e);
			}
			FileUtils.writeDocumentToFile(goalChildFile, document);
		}
		return true;
	}

	/**
	 * 修改Application.xml、Extension.xml或ApplicationPlugin.xml中的名称和类名
	 * 
	 * @param file
	 */
	private static boolean updateAppOrExtension(File file, String fromName,
			String toName) {
		// Chooses the rewrite by the file's name alone; any other name returns false without
		// reading the file. Each recognised file is read, edited and written back even when
		// nothing matched.
		if (file.getName().equals("Application.xml")) {
			Document appDom = FileUtils.readFileToDocument(file);
			// 找到根元素
			Element rootEl = appDom.getRootElement();

			Element nameEl = rootEl.element("name");
			String nameElText = nameEl.getText();
			if (nameElText.equals(fromName)) {
				nameEl.setText(toName);
			}
			Element solutionClassEl = rootEl.element("solutionClass");
			String solutionClassText = solutionClassEl.getText();
			// split takes a regex, so ".layers" splits at any character followed by "layers". For
			// solutionClass "a.b.layers.app.Main" the first part is "a.b". If that equals
			// fromName, every occurrence of fromName is replaced, giving "c.d.layers.app.Main" for
			// toName "c.d".
			String[] solutionPart = solutionClassText.split(".layers");
			if (solutionPart[0].equals(fromName)) {
				solutionClassText = solutionClassText.replace(fromName, toName);
				solutionClassEl.setText(solutionClassText);
			}
			FileUtils.writeDocumentToFile(file, appDom);
			return true;
		} else if (file.getName().equals("Extension.xml")) {
			Document extDom = FileUtils.readFileToDocument(file);
			// 找到根元素
			Element rootEl = extDom.getRootElement();

			// Extension.xml keeps the layer name in solutionName rather than in name.
			Element nameEl = rootEl.element("solutionName");
			if (nameEl.getText().equals(fromName)) {
				nameEl.setText(toName);
			}
			String solutionExtensionClassText = rootEl.element(
					"solutionExtensionClass").getText();
			String[] solutionExtensionPart = solutionExtensionClassText
					.split(".layers");
			if (solutionExtensionPart[0].equals(fromName)) {
				solutionExtensionClassText = solutionExtensionClassText
						.replace(fromName, toName);
				rootEl.element("solutionExtensionClass").setText(
						solutionExtensionClassText);
			}

			FileUtils.writeDocumentToFile(file, extDom);
			return true;
		} else if (file.getName().equals("ApplicationPlugin.xml")) {
			Document pluginDom = FileUtils.readFileToDocument(file);
			// 找到根元素
			Element rootEl = pluginDom.getRootElement();

			Element nameEl = rootEl.element("name");
			if (nameEl.getText().equals(fromName)) {
				nameEl.setText(toName);
			}
			// Same prefix test and replacement as for solutionClass, applied to
			// solutionPluginClass.
			String solutionPluginClassText = rootEl.element(
					"solutionPluginClass").getText();
			String[] solutionPluginPart = solutionPluginClassText
					.split(".layers");
			if (solutionPluginPart[0].equals(fromName)) {
				solutionPluginClassText = solutionPluginClassText.replace(
						fromName, toName);
				rootEl.element("solutionPluginClass").setText(
						solutionPluginClassText);
			}
			FileUtils.writeDocumentToFile(file, pluginDom);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 处理修改数据库表名的逻辑，根据tablesFolder中修改后的表文件名生成新的表名并重命名原表
	 * 
	 * @param tablesFolder
	 * @param fromName
	 * @param toName
	 * @return
	 */
	private static boolean changeDB(File tablesFolder, String fromName,
			String toName, Database database) {
		// Each file in tablesFolder stands for one table, and its name with ".xml" removed must
		// contain a dot. Example: fromName "a.b" and file "c.d.Orders.xml" give old table
		// "a_b$Orders" and new table "c_d$Orders". Dots become underscores and "$" joins the layer
		// part to the table part. The new prefix comes from the file name, not from toName.
		File[] tableXmlList = tablesFolder.listFiles();
		for (File tableXmlPart : tableXmlList) {
			String oldTableNameAhead = fromName.replace(".", "_");
			String tableName = tableXmlPart.getName();
			tableName = tableName.replace(".xml", "");
			int lastIndex = tableName.lastIndexOf(".");
			String oldNameAfter = tableName.substring(lastIndex + 1);
			String oldTableName = oldTableNameAhead + "$" + oldNameAfter;
			String newTableNameAhead = tableName.substring(0, lastIndex);
			newTableNameAhead = newTableNameAhead.replace(".", "_");
			String newTableName = newTableNameAhead + "$" + oldNameAfter;
			database.renameTable(oldTableName, newTableName);
		}
		// No path here returns false.
		return true;
	}

	/**
	 * 删除got文件夹下各子文件夹中的文件（仅保留文件夹），queries和reports除外
	 * 
	 * @param gotUrl
	 */
	private static void deleteXmlByGotXmlUrl(String gotUrl) {
		// Empties every subfolder of got except queries and reports. Files are deleted directly;
		// for nested folders such as datadictionary/tables, their direct children are deleted
		// while the folders stay, so createXmlFile can refill them. gotUrl must exist, as a null
		// listing would throw in the loop.
		File gotFolderFile = new File(gotUrl);
		File[] gotFolderList = gotFolderFile.listFiles();
		File[] gotFolderChildFileList;
		boolean deleteOver = false;
		for (File gotFolderChildFile : gotFolderList) {
			if (gotFolderChildFile.isDirectory()) {
				gotFolderChildFileList = gotFolderChildFile.listFiles();
				if (gotFolderChildFileList == null
						|| gotFolderChildFile.getName().equals("queries")
						|| gotFolderChildFile.getName().equals("reports")) {
					continue;
				}
				for (File xmlFile : gotFolderChildFileList) {
					deleteOver = false;
					if (xmlFile.isDirectory()) {
						File[] xmlFileDir = xmlFile.listFiles();
						// Only one level is cleared inside a nested folder. Any delete that
						// returns false, for example on a non-empty directory at this level,
						// throws.
						for (File f : xmlFileDir) {

							deleteOver = f.delete();
							if (!deleteOver) {
								throw new RuntimeException("文件删除失败");
							}
						}
					} else {
						deleteOver = xmlFile.delete();
						if (!deleteOver) {
							throw new RuntimeException("文件删除失败");
						}
					}
				}
			}
		}
	}

	/**
	 * 对于LayerProject文件夹下的文件
	 * 
	 * @param catalogue
	 * @param type
	 * @param fromName
	 * @param toName
	 * @throws Exception
	 */
	private static boolean changeFileNameAndUrl(String catalogue, String type,
			String fromName, String toName) throws Exception {
		// LayerProject下
		String LayerProjectUrl = catalogue + "/Project/Server/LayerProject";
		// LayerProject/app_from
		String readyChangeName = type + "_" + fromName;
		// LayerProject/app_to
		String goalName = type + "_" + toName;

		// The <type>_<from> folder in LayerProject is renamed to <type>_<to>, its package folders
		// are moved from the from path to the to path, and every source file is rewritten.
		// .classpath and .project files in the same listing get their <type>_<from> entries
		// renamed. With type "app" and fromName "a.b" the folder sought is "app_a.b". LayerProject
		// must exist, since a null listing would throw in the loop.
		File layProject = new File(LayerProjectUrl);
		File[] layProjectList = layProject.listFiles();
		boolean flagRename;
		File goalFile;
		for (File layProjectChild : layProjectList) {
			// 如果有app_from的文件夹
			if (layProjectChild.getName().equals(readyChangeName)) {
				// 创建app_to的文件
				goalFile = new File(LayerProjectUrl, goalName);
				flagRename = false;
				// An existing but empty <type>_<to> is accepted as the target. In that case
				// <type>_<from> stays in place and is deleted whole further down. A non-empty
				// target aborts.
				if (goalFile.exists()) {
					File[] goalFileList = goalFile.listFiles();
					if (goalFileList.length != 0) {
						throw new RuntimeException(goalFile.getName()
								+ "文件夹中 有多余文件，请先清理");
					}
				} else {
					flagRename = layProjectChild.renameTo(goalFile);
				}
				// 判断返回 层的新建结果
				if (!flagRename && !goalFile.exists()) {
					throw new RuntimeException("LayerProject下 from文件的重命名失败");
				}
				log.info(goalFile.getName() + "文件重命名成功或文件本身存在");

				// 创建to层包名的文件夹
				String goalFileUrl = "";
				try {
					goalFileUrl = goalFile.getCanonicalPath();
				} catch (IOException e) {
					throw new RuntimeException(goalFile.getName() + "的绝对路径生成异常",
							e);
				}
				// 在创建新文件并复制的时候用来删除旧文件的
				String copyWithOldGoalFileUrl = goalFileUrl;
				// toName's dot-separated parts become nested folders under the target: "c.d" gives
				// <target>/c/d. Each part is created if missing, and a failed mkdir throws.
				String[] toNodePartList = toName.split("\\.");
				String createFilePartUrl = "";
				for (String toNodePart : toNodePartList) {
					createFilePartUrl += File.separator + toNodePart;
					String createFileAllUrl = goalFileUrl + createFilePartUrl;
					File createFile = new File(createFileAllUrl);
					if (!createFile.exists()) {
						if (createFile.mkdir()) {
							log.info(createFile.getName() + "文件创建成功");
						} else {
							throw new RuntimeException(createFile.getName()
									+ "文件创建失败");
						}

					}
				}
				// 创建一个新文件layers,便于放置拷贝的文件
				String bottomFileUrl = goalFileUrl + createFilePartUrl
						+ File.separator + "layers";
				// <target>/<to parts>/layers receives the copied layer sources.
				File bottomFile = new File(bottomFileUrl);
				if (!bottomFile.exists()) {
					bottomFile.mkdir();
				}

				// 找到from包路径下的layers文件夹，复制到to包路径下，再删除from包的顶层文件夹
				String layProjectChildUrl = layProjectChild.getCanonicalPath();
				String[] fromNodePartList = fromName.split("\\.");
				File layersFile = null;
				// After a successful rename the old folder no longer exists, so the from package
				// path is looked up inside the renamed folder; otherwise it is looked up inside
				// the untouched original. Example: fromName "a.b" gives <folder>/a/b/layers.
				if (!layProjectChild.exists()) {
					// 原文件夹已重命名，在新名文件夹下查找from包路径
					for (String fromNodePart : fromNodePartList) {
						goalFileUrl += File.separator + fromNodePart;
					}
					goalFileUrl += "/layers";
					layersFile = new File(goalFileUrl);
				} else {
					for (String fromNodePart : fromNodePartList) {
						layProjectChildUrl += File.separator + fromNodePart;
					}
					layProjectChildUrl += "/layers";
					layersFile = new File(layProjectChildUrl);
				}
				// 复制的时候必须要是文件夹
				if (!layersFile.exists()) {
					// An empty layers folder is created when missing, so copyDirectory always has
					// a directory source.
					layersFile.mkdir();
				}
				FileUtils.copyDirectory(layersFile, bottomFile);
				// 删除原包带文件夹，原包的顶层文件夹，注意是原包而不是现在需要的包
				String needDeleteDic = copyWithOldGoalFileUrl;
				// needDeleteDic walks the from parts from the target root down to the first part
				// that differs from toName, so only the old branch is removed and shared parents
				// survive. Examples: a.b to a.c gives <target>/a/b; a.b to c.d gives <target>/a;
				// a.b.c to a.b gives <target>/a/b/c.
				if (fromNodePartList.length > toNodePartList.length) {
					for (int j = 0; j < fromNodePartList.length; j++) {
						if (j < toNodePartList.length
								&& !fromNodePartList[j].equals(toNodePartList[j])) {
							needDeleteDic += File.separator
									+ fromNodePartList[j];
							break;
						} else {
							needDeleteDic += File.separator
									+ fromNodePartList[j];
						}
					}
				} else {
					for (int j = 0; j < toNodePartList.length; j++) {
						if (fromNodePartList[j].equals(toNodePartList[j])
								&& j + 1 < fromNodePartList.length) {
							needDeleteDic += File.separator
									+ fromNodePartList[j];
							continue;
						} else if (fromNodePartList[j]
								.equals(toNodePartList[j])) {
							needDeleteDic += "/layers";
							break;
						} else {
							needDeleteDic += File.separator
									+ fromNodePartList[j];
							break;
						}
					}
				}
				// When the target already existed, the original folder is still present and is
				// removed whole; otherwise only the old package branch inside the renamed folder
				// is removed.
				if (layProjectChild.exists()) {
					// from留存的文件夹，进行删除
					delFolder(layProjectChild.getCanonicalPath());
				} else {
					// 删除复制后留下的原包的顶层文件夹
					delFolder(needDeleteDic);
				}

				// 拷贝成功后，原文件已经被删除，则单独处理新文件
				File copyWithOldGoalFile = new File(copyWithOldGoalFileUrl);
				boolean changePacAndImport = false;
				try {
					// 修改包、import以及copyWithOldGoalFile中的部分
					changePacAndImport = changePackageAndImport(
							copyWithOldGoalFile, type, fromName, toName);
					// A false result means the target folder listed nothing. That case and any
					// exception from the rewrite are both rethrown, wrapped in one
					// RuntimeException.
					if (changePacAndImport) {
						log.info("改变Java文件中的名字成功");
					} else {
						throw new RuntimeException("改变Java文件中的名字失败");
					}
				} catch (Exception e) {
					throw new RuntimeException("改变Java文件中的名字出现异常", e);
				}
			}

			// 文件名不完全匹配的，只修改.project和.classpath
			// 后缀为.classpath文件的
			else if (layProjectChild.getName().endsWith(".classpath")) {
				// An entry with an output attribute changes only when splitting output on "_"
				// gives type then fromName, as with "app_a.b"; its output and path then have
				// fromName replaced. An entry without output must have a path, which is rewritten
				// when any "/" segment equals <type>_<from>. For example, "app_a.b/src" becomes
				// "app_c.d/src".
				Document cpDom = FileUtils.readFileToDocument(layProjectChild);
				List<Element> elList = cpDom.selectNodes("/classpath/*");
				for (Element elChild : elList) {
					if (elChild.attribute("output") != null) {
						String elAttribute = elChild.attribute("output")
								.getStringValue();
						String[] elOPString = elAttribute.split("_");
						if (elOPString[0].equals(type)
								&& elOPString[1].equals(fromName)) {
							elAttribute = elAttribute
									.replace(fromName, toName);
							// dom4j's addAttribute replaces the value when the attribute already
							// exists.
							elChild.addAttribute("output", elAttribute);

							String elAttribute1 = elChild.attribute("path")
									.getStringValue();
							elAttribute1 = elAttribute1.replace(fromName,
									toName);
							elChild.addAttribute("path", elAttribute1);
						}
					} else {
						String elPathValue = elChild.attribute("path")
								.getStringValue();
						String[] elPathValueList = elPathValue.split("/");
						String dir = type + "_" + fromName;
						for (String partValue : elPathValueList) {
							if (partValue.equals(dir)) {
								elPathValue = elPathValue.replace(fromName,
										toName);
								elChild.addAttribute("path", elPathValue);
							}
						}
					}
				}
				FileUtils.writeDocumentToFile(layProjectChild, cpDom);
			}
			// 后缀为.project的
			else if (layProjectChild.getName().endsWith(".project")) {
				// Every name element whose text splits on "_" into type and fromName is renamed.
				// The locationURI under the same parent gets the same replacement, so that parent
				// must have a locationURI child.
				Document pjDom = FileUtils.readFileToDocument(layProjectChild);
				List<Element> elNameList = pjDom.selectNodes("//name");
				for (Element elChild : elNameList) {
					String elTest = elChild.getText();
					String[] testPart = elTest.split("_");
					if (testPart[0].equals(type)
							&& testPart[1].equals(fromName)) {
						elTest = elTest.replace(fromName, toName);
						elChild.setText(elTest);

						Element parEl = elChild.getParent();
						Element localEl = parEl.element("locationURI");
						String localTest = localEl.getText();
						localTest = localTest.replace(fromName, toName);
						localEl.setText(localTest);
					}
				}
				FileUtils.writeDocumentToFile(layProjectChild, pjDom);
			}
		}
		// Returns true whenever nothing throws, including when no <type>_<from> folder was listed.
		return true;
	}

	/**
	 * 该方法用来修改该变路径后包中的Java文件中的命名空间和import中的命名空间
	 * 
	 * @param file
	 * @throws Exception
	 */
	private static boolean changePackageAndImport(File file, String type,
			String fromName, String toName) throws Exception {
		// Walks file recursively and rewrites every text file in the tree. Folders named base,
		// datatypes, enums or menuitems take a separate branch that does the same work on their
		// children. Returns false only when file itself lists nothing, being empty or not a
		// directory; an empty nested folder does not change the result.
		boolean flag = false;

		// 判断file是否是个包
		File[] fileChildList = file.listFiles();

		if (fileChildList != null && fileChildList.length != 0) {
			String baseChildChangeLine;
			for (File f : fileChildList) {
				File fileChild = f;
				// 不是base,datatypes,enums,menuitems的文件夹，递归处理
				if ((fileChild.isDirectory() && (!fileChild.getName().equals("base")
						&& !fileChild.getName().equals("datatypes")
						&& !fileChild.getName().equals("enums") && !fileChild
						.getName().equals("menuitems")))) {
					changePackageAndImport(fileChild, type, fromName, toName);
				} else if (fileChild.isDirectory()
						&& (fileChild.getName().equals("base")
								|| fileChild.getName().equals("datatypes")
								|| fileChild.getName().equals("enums") || fileChild
								.getName().equals("menuitems"))) {
					File[] baseChildList = fileChild.listFiles();
					if (baseChildList.length != 0) {
						for (File base : baseChildList) {
							File baseChild = base;
							if (baseChild.isDirectory()) {
								changePackageAndImport(baseChild, type,
										fromName, toName);
								continue;
							}
							// baseChild处理
							List<String> baseChildLineList;
							try {
								baseChildLineList = FileUtils.readLines(baseChild, "UTF-8");
							} catch (CharacterCodingException e) {
								// 二进制文件（class、jar、图片等）不按文本改写
								continue;
							}
							// 处理字符串
							List<String> baseChildChangeLineList = new ArrayList<String>();
							String[] fromPart = fromName.split("\\.");

							// 将from中的点转义为正则表达式
							String toChange = "";
							// Only the dots of fromName are escaped, so "a.b" becomes the regex
							// a\.b and other regex metacharacters keep their meaning. toName is
							// used as a replacement string, in which $ and \ are special.
							if (fromPart.length > 0) {
								for (int i = 0; i < fromPart.length - 1; i++) {
									toChange += fromPart[i] + "\\.";
								}
								toChange += fromPart[fromPart.length - 1];
							} else {
								toChange = fromName;
							}

							for (String baseChildLine : baseChildLineList) {
								// On package and import lines only the first match is replaced; on
								// every other line all matches are replaced. Example: "import
								// a.b.layers.X;" becomes "import c.d.layers.X;".
								if (baseChildLine.startsWith("package")
										|| baseChildLine.startsWith("import")) {
									baseChildChangeLine = baseChildLine
											.replaceFirst(toChange, toName);
								} else {
									baseChildChangeLine = baseChildLine
											.replaceAll(toChange, toName);
								}
								baseChildChangeLineList
										.add(baseChildChangeLine);
							}
							FileUtils.writeLines(baseChild,
									baseChildChangeLineList);
						}
					}
				} else {
					// fileChild处理
					List<String> baseChildLineList;
					try {
						baseChildLineList = FileUtils.readLines(fileChild, "UTF-8");
					} catch (CharacterCodingException e) {
						// 二进制文件（class、jar、图片等）不按文本改写
						continue;
					}
					// 处理字符串
					List<String> baseChildChangeLineList = new ArrayList<String>();
					// Same regex and line rewrite as the branch above, for files outside those
					// four folders; this branch passes "UTF-8" when writing the lines back.
					String[] fromPart = fromName.split("\\.");
					String toChange = "";

					// 将from中的点转义为正则表达式
					if (fromPart.length > 0) {
						for (int i = 0; i < fromPart.length - 1; i++) {
							toChange += fromPart[i] + "\\.";
						}
						toChange += fromPart[fromPart.length - 1];
					} else {
						toChange = fromName;
					}
					// 处理带有后缀的文件
					for (String baseChildLine : baseChildLineList) {
						if (baseChildLine.startsWith("package")
								|| baseChildLine.startsWith("import")) {
							baseChildChangeLine = baseChildLine.replaceFirst(
									toChange, toName);
						} else {
							baseChildChangeLine = baseChildLine.replaceAll(
									toChange, toName);
						}
						baseChildChangeLineList.add(baseChildChangeLine);
					}
					FileUtils.writeLines(fileChild, "UTF-8",
							baseChildChangeLineList);
				}
			}
		} else {
			return flag;
		}
		return true;
	}

	/**
	 * ext这一层的内容是否满足规范
	 * 
	 * @param file
	 *            ext下对应层的文件夹
	 * @return
	 */
	private static boolean checkDir(File file) {
		// True only when the folder and its model subfolder both exist.
		if (!file.exists()) {
			return false;
		}
		File modelFile = new File(file, "model");
		if (!modelFile.exists()) {
			return false;
		}
		return true;
	}

	/**
	 * 判断修改和被修改的文件夹是否存在
	 * 
	 * @param erpLayersUrl
	 * @param type
	 * @param layerProjectUrl
	 * @param solutionName
	 * @param fromName
	 * @param toName
	 */
	private static void checkFile(String erpLayersUrl, String type,
			String layerProjectUrl, String solutionName, String fromName,
			String toName) {
		// Validates everything before changeAppLayerName alters anything. Each failed rule throws
		// a RuntimeException whose message names the folder involved.
		if (fromName.equals(toName)) {
			throw new RuntimeException(fromName + "修改的新名称不能与旧名称相同");
		}
		// typeFile type文件夹 即app、ext、plg或其他
		File typeFile = new File(erpLayersUrl, type);
		if (!typeFile.exists()) {
			throw new RuntimeException(type + "文件夹不存在");
		}
		// For app, app/<to> must be absent and app/<from> must exist with a model folder.
		if (type.equals("app")) {
			// typeFile文件夹下to文件夹不存在
			File toNameFile = new File(typeFile, toName);
			if (toNameFile.exists()) {
				throw new RuntimeException("app文件夹下" + toName + "文件已存在");
			}

			// typeFile文件夹下from文件夹存在
			File fromNameFile = new File(typeFile, fromName);
			if (!fromNameFile.exists()) {
				throw new RuntimeException("app文件夹下" + fromName + "文件不存在");
			}

			// fromNameFile文件夹下model文件夹存在
			if (!new File(fromNameFile, "model").exists()) {
				throw new RuntimeException("app文件夹下" + fromName
						+ "model文件夹不存在");
			}

			File extFromFile = new File(erpLayersUrl, "ext/" + fromName);
			// ext/<from> is optional. When present it needs a model folder, and ext/<to> must be
			// absent.
			if (extFromFile.exists()) {
				// ext下存在，文件夹都有
				if (!new File(extFromFile, "model").exists()) {
					throw new RuntimeException("ext文件夹下" + fromName
							+ "的model文件夹不存在");
				}
				// to在ext文件夹下不存在
				if (new File(erpLayersUrl, "ext/" + toName).exists()) {
					throw new RuntimeException("ext文件夹下" + toName + "文件已经存在");
				}
			}

			// plg文件夹下from的各插件文件夹中model文件夹存在
			File plgFromFile = new File(erpLayersUrl, "plg/" + fromName);
			if (plgFromFile.exists()) {
				// Each plugin folder under plg/<from> needs a model folder; plain files there are
				// skipped.
				for (File plgFromChildFile : plgFromFile.listFiles()) {
					if (plgFromChildFile.isDirectory()) {
						if (!new File(plgFromChildFile, "model").exists()) {
							throw new RuntimeException("plg文件夹下"
									+ plgFromChildFile.getName()
									+ "中的model文件夹不存在");
						}
					}
				}
			}

			// LayerProject下存在from的app，to的app不存在
			if (!new File(layerProjectUrl, "app_" + fromName).exists()) {
				throw new RuntimeException("LayerProject文件夹下缺少app_" + fromName
						+ "文件夹");
			}
			// LayerProject needs app_<from> and must not have app_<to>. ext_<to> is rejected only
			// when ext_<from> is also present.
			if (new File(layerProjectUrl, "app_" + toName).exists()) {
				throw new RuntimeException("LayerProject文件夹下已经存在app_" + toName
						+ "文件夹");
			}

			// ext_from存在时，ext_to不能存在
			if (new File(layerProjectUrl, "ext_" + fromName).exists()
					&& new File(layerProjectUrl, "ext_" + toName).exists()) {
				throw new RuntimeException("LayerProject文件夹下已经存在ext_"
						+ toName + "文件夹");
			}

		} else if (type.equals("plg")) {
			// typeFile文件夹下solutionName存在，即plg对应的项目名存在
			File solutionFile = new File(typeFile, solutionName);
			// For plg, solutionName names the folder under plg that holds the plugin. <from> must
			// exist there, <to> must not, and LayerProject needs plg_<from>. plg_<to> is not
			// checked here; changeFileNameAndUrl accepts it when empty.
			if (!solutionFile.exists()) {
				throw new RuntimeException("DravedorERP文件夹下不存在plg的" + solutionName
						+ "文件夹");
			}
			// solutionName文件夹下fromName插件存在
			File pluginFile = new File(solutionFile, fromName);
			if (!pluginFile.exists()) {
				throw new RuntimeException("DravedorERP文件夹下不存在plg的"
						+ solutionName + "中的" + fromName + "插件");
			}

			// solutionName文件夹下to不存在
			if (new File(solutionFile, toName).exists()) {
				throw new RuntimeException("DravedorERP文件夹下已经存在plg的"
						+ solutionName + "中的" + toName + "插件");
			}

			// LayerProject下plg_fromName需要存在
			if (!new File(layerProjectUrl, "plg_" + fromName).exists()) {
				throw new RuntimeException("LayerProject文件夹下不存在plg_" + fromName
						+ "文件");
			}
		}

	}
}
