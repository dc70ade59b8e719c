/*
 * Renames an application layer, or a plugin inside one, everywhere its name is stored: the server
 * layers tree, client layer and LayerProject folders, form JavaScript registrations, Java package
 * and import text, the GOT model XML and descriptors, Eclipse user libraries with the LayerProject
 * .classpath and .project, and database tables, columns and indexes. Each public method first
 * checks which forms (source folder or package file) exist under the old and new names, and throws
 * when the combination is not allowed. It then drops the old classpath, project and library
 * entries, copies and rewrites files under the new name, rebuilds libraries and entries, and
 * renames database objects. Last, it deletes the old folders with retries. Workspace refreshes run
 * on the SWT display thread between these steps, and several helpers read and rewrite the same
 * .classpath and .project in turn.
 */
package dravedor.gdt.services;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.core.IDEProjectManager;
import dravedor.gdt.util.ZipUtils;

import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.JavaModelManager;
import org.eclipse.jdt.internal.core.UserLibrary;
import org.eclipse.jdt.internal.core.UserLibraryManager;
import org.eclipse.swt.widgets.Display;

/**
 * Keeps no instance state; every method works from the static paths below and from its arguments.
 * Because several helpers read, edit and rewrite the same .classpath and .project files one after
 * another, they must run in the order the two entry points use.
 */
public class AdjustNameService {
	/**
	 * Messages go to the logger category of ChangeLayerService, not of this class.
	 */
	private static final Logger log = Logger.getLogger(ChangeLayerService.class);
	/**
	 * Relative to the workspace root passed as path, this is the server-side layers tree with app,
	 * ext and plg subfolders. A layer there exists either as a source folder or as a package file
	 * ending .app, .ext or .plugin.
	 */
	private static final String goalUrl = "/Project/Server/DravedorERP/WEB-INF/layers";
	/**
	 * Client-side layers tree; only folder names under it are renamed.
	 */
	private static final String ClientUrl = "/Project/Client/DravedorERP/layers";
	/**
	 * Client LayerProject source folder holding <type>_<name> Java folders, whose inner package
	 * path mirrors the dotted layer name.
	 */
	private static final String ClientLayerProjectUrl = "/Project/Client/LayerProject/src";
	/**
	 * Eclipse user-library registry shared by all helpers; libraries are keyed <type>_<name>, for
	 * example app_crm or plg_order.
	 */
	private static final UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
	/**
	 * Resolved once when the class loads. It holds the LayerProject .classpath, .project, the
	 * provided_lib tree and the <type>_<name> source folders edited below.
	 */
	private static final File layersSourceRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot();
	/**
	 * Index 0 marks a packaged (binary) layer and index 1 a source layer. These two elements, or
	 * null, are what every fromType, toType, pluginType and extType holds.
	 */
	private static final String[] layerType = {"package","source"};
	
	/**
	 * 调整应用名称，包括原应用及原应用所引用的插件和扩展的名称；可处理源码与二进制之间名称的调整
	 */
	public boolean adjustSolutionName(String path,String fromName,String toName,Database database){
		// With path "/ws", layersUrl is "/ws/Project/Server/DravedorERP/WEB-INF/layers"; every
		// server-side layer path below is resolved against it.
		String layersUrl = path + goalUrl;
		// Set only when the old application exists as source. It stays null when the old
		// application is absent, which makes the layers-copy and Java rewrite helpers return
		// without doing anything for the app itself.
		String fromType = null;
		// Set only when the old application is absent and the new one already exists as a .app
		// package. resetUserLibrary then deploys that package instead of building a library from
		// jars.
		String toType = null;
		
		// 对是否存在该文件进行验证
		File fromPackageSolution = new File(layersUrl,String.format("app/%s.app",fromName));
		File fromSourceSolution = new File(layersUrl,String.format("app/%s",fromName));
		File toPackageSolution = new File(layersUrl,String.format("app/%s.app",toName));
		File toSourceSolution = new File(layersUrl,String.format("app/%s",toName));
		// A packaged original is refused outright. The method therefore only starts from a source
		// application, or from one that is already gone but left plugins or extensions behind.
		if(fromPackageSolution.exists()){
			throw new RuntimeException("原应用不能为二进制应用，请先手动删除原二进制应用再调用该方法，即删除.app结尾文件即可。");
		}else{
			if(fromSourceSolution.exists()){
				fromType = layerType[1];
				// Renaming onto an existing name in either form is refused, so the copies made
				// later never land in an existing application folder.
				if(toPackageSolution.exists() || toSourceSolution.exists()){
					throw new RuntimeException("原应用为源码，新应用不能存在（二进制、源码）");
				}
				// 对要改变名称的目标中是否存在文件进行验证
				File toJavaFile = new File(layersSourceRoot,String.format("app_%s",toName));
				// The Java folder for the new name must not exist yet; changeLayerProjectFile
				// later creates app_<toName> and copies the old layers folder into it.
				if(toJavaFile.exists()){
					throw new RuntimeException("原应用为源码时，在LayerProject下不能存在新应用的Java文件");
				}
			}else{
				// 原应用不存在时，要求存在插件或扩展的引用
				File extFromSourceFile = new File(layersUrl,String.format("ext/%s",fromName));
				File extFromPackageFile = new File(layersUrl,String.format("ext/%s.ext",fromName));
				File plgFromSourceFile = new File(layersUrl,String.format("plg/%s",fromName));
				// When the application itself is gone, the rename continues only if a source
				// extension, packaged extension or plugin folder remains under the old name. In
				// that case the new application must already be packaged.
				if(extFromSourceFile.exists() || plgFromSourceFile.exists() || extFromPackageFile.exists()){
					if(!toPackageSolution.exists()){
						throw new RuntimeException("原应用不存在时，新应用不是一个二进制文件，无法调整名称");
					}else{
						toType = layerType[0];
					}
					// 对是否存在逻辑项目要改变名称的源码进行验证
					File fromJavaFile = new File(layersSourceRoot,String.format("app_%s",fromName));
					// Likewise, when there is no source original, a leftover app_<fromName> Java
					// folder in the layer source root is refused.
					if(fromJavaFile.exists()){
						throw new RuntimeException("原应用为不存在时，在LayerProject下不能存在原应用的Java文件");
					}
					
				}else{
					throw new RuntimeException("原二进制应用不存在且不存在插件和扩展之间的引用，无法调整名称");
				}
			}
		}
		
		// 移除 .classpath,.project下的引用
		deleteClassPathWithProject("app",fromName);
		// 移除 Library及删除provider_lib下的引用
		deleteUserLibraryAndMore("app",fromName,null,fromType);
		// 将 layers下的文件目录结构进行调整
		changeFileByFromType(layersUrl,"app",null,fromName,toName,fromType);
		// 对客户端layers下的目录名进行修改
		String filePath = path + ClientUrl + "/app/" + fromName;
		// The application steps above run in a fixed order: first the old classpath and project
		// entries and the old library are removed, then the layers copy runs for a source app,
		// then these folder renames. changeFileName silently does nothing when the source folder
		// is missing.
		changeFileName(filePath,path + ClientUrl + "/app/" + toName);
		// 对java文件夹名称进行修改
		filePath = path + ClientLayerProjectUrl + "/app_" + fromName;
		// The outer Java folder is renamed first, so the next line can find the nested package
		// folders under the new outer name.
		changeFileName(filePath,path + ClientLayerProjectUrl + "/app_" + toName);
		// 对java文件夹名称进行修改
		filePath = path + ClientLayerProjectUrl + "/app_" + toName + "/" + fromName.replace(".","/");
		// With fromName "a.b" and toName "c.d", this renames .../app_c.d/a/b to .../app_c.d/c/d.
		changeFileName(filePath,path + ClientLayerProjectUrl + "/app_" + toName + "/" + toName.replace(".","/"));
		// 对js文件内容进行修改
		File formDir = new File(String.format("%s/app_%s/%s/layers/app/forms",path+ClientLayerProjectUrl,toName,toName.replace(".","/")));
		changeFormJSContent(formDir,fromName,toName);
		// 修调整java文件内容
		changeLayerProjectFile("app",null,fromName,toName,fromType);
		// 重新设置Library路径
		resetUserLibrary(layersUrl,"app",null,toName,fromType,toType);
		
		// After the Java sources are rewritten and the library reset, LayerProject is refreshed
		// through syncExec. That runs the refresh on the SWT display thread and blocks until it
		// finishes, so the following database and plugin steps start from an updated workspace.
		Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
		// 对数据库表名称进行修改
		changeDB(fromName,toName,database);
		
		// 对已安装插件进行可用性调整，获取目标中所有已有的对该应用中插件或扩展的引用
		File plgSolutionDir = new File(layersUrl,"plg/" + fromName);
		File[] fromSolutionPluginsList = plgSolutionDir.listFiles();
		// exists() is checked first, so the null array that listFiles returns for a missing folder
		// is never dereferenced; an empty folder also skips the loop.
		if(plgSolutionDir.exists() && fromSolutionPluginsList.length != 0){
			String pluginType = null;
			String solutionPluginName = "";
			for(File solutionPlugin : fromSolutionPluginsList){
				// 获取插件的名称,并获取名称中是否带有.plugin后缀的文件名
				solutionPluginName = solutionPlugin.getName();
				// Classpath and project entries are removed using the raw file name, before the
				// .plugin suffix is stripped below.
				deleteClassPathWithProject("plg",solutionPluginName);
				// A packaged plugin's file name loses its trailing .plugin. "order.plugin" splits
				// to ["order"] and becomes "order"; "a.plugin.b.plugin" splits to ["a", ".b"] and
				// is rebuilt as "a.plugin.b", keeping the inner .plugin text.
				if(solutionPluginName.endsWith(".plugin")){
					pluginType = layerType[0];
					String[] pluginNameParts = solutionPluginName.split("\\.plugin");
					String newPackagePluginName = "";
					if(pluginNameParts.length != 1){
						for(int partIndex= 0;partIndex< pluginNameParts.length;partIndex++){
							if(partIndex == 0){
								newPackagePluginName = pluginNameParts[0];
							}else{
								newPackagePluginName = newPackagePluginName + ".plugin" + pluginNameParts[partIndex]; 
							}
						}
						solutionPluginName = newPackagePluginName;
					}else{
						solutionPluginName = solutionPluginName.replace(".plugin", "");
					}
				}else{
					// Any entry without the .plugin ending counts as a source plugin.
					pluginType = layerType[1];
				}
				// 移除二进制的Lib对原引用的管理，以及删除provider_lib下的文件
				deleteUserLibraryAndMore("plg",solutionPluginName,fromName,pluginType);
				// 将目标中所有已有的对该应用中的插件或扩展的引用进行名称调整
				changeFileByFromType(layersUrl, "plg",null,fromName,toName,pluginType);

				// 修调整目标中所有已有的对该应用中的插件或扩展的引用java文件内容
				changeLayerProjectFile("plg",solutionPluginName,fromName,toName,pluginType);
				
				// 对客户端layers下插件所属应用的目录名进行修改
				filePath = path + ClientUrl + "/plg/" + fromName;
				// changeFileByFromType above is called with type plg and no owning application. On
				// every pass it therefore copies the whole plg/<fromName> folder into plg/<toName>
				// and rewrites each plugin's GOT and ApplicationPlugin.xml with toName as owning
				// application. The client plg/<fromName> folder is renamed on the first pass; on
				// later passes it no longer exists and changeFileName does nothing.
				changeFileName(filePath,path + ClientUrl + "/plg/" + toName);
				// The refresh runs before the library and classpath entries for this plugin are
				// rebuilt, so the workspace already reflects the copied and renamed folders.
				Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
				
				// 重新设置Library路径
				resetUserLibrary(layersUrl, "plg",toName,solutionPluginName,pluginType,pluginType);

				// 重新为修改了应用引用的插件或扩展清理classpath和Project
				if(pluginType != null && pluginType.equals(layerType[0])){
					addProjectAndClasspathValue("plg",toName,solutionPluginName,true);
				}else{
					addProjectAndClasspathValue("plg",toName,solutionPluginName,false);
				}				
			}		
		}
		// 删除原应用Library指向的provider_lib下的文件
		File providedLibPlgFromFile = new File(layersSourceRoot,"provided_lib/plg/" + fromName);
		if(providedLibPlgFromFile.exists()){
			try {
				FileUtils.forceDelete(providedLibPlgFromFile);
			} catch (IOException e) {
				log.error(String.format("删除%s目录出现错误，可能是该目录存在引用", providedLibPlgFromFile.getName()),e);
			}
		}
		// 获取应用对扩展的引用，并进行调整
		File extSolutionSourceFile = new File(layersUrl,"ext/" + fromName);
		File extSolutionPackageFile = new File(layersUrl,String.format("ext/%s.ext",fromName));
		String extType = null;
		// A package takes precedence over a source folder when both exist for the extension.
		if(extSolutionPackageFile.exists()){
			extType = layerType[0]; 
		}else if(!extSolutionPackageFile.exists() && extSolutionSourceFile.exists()){
			extType = layerType[1];
		}else if (!extSolutionPackageFile.exists() && !extSolutionSourceFile.exists()){
			// With no extension under the old name, the method sorts the entries, refreshes,
			// deletes every old app, ext and plg path, retries deletion, and returns without
			// touching extensions.
			classpathAndProjectSort();
			// 清除原应用文件
			Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
			deleteAllERPFileByType(layersUrl,"app",null,fromName);
			sleepAndDelete(layersUrl,"app",null,fromName);
			return true;
		}
		//删除原扩展在classpath和project下的记录
		deleteClassPathWithProject("ext",fromName);
		// 移除Library指向的ext文件夹下对应目录的记录,以及删除provider_lib下对应目录下的文件
		deleteUserLibraryAndMore("ext",fromName,null,extType);
		// 将目标中所有已有的对该应用中的插件或扩展的引用进行名称调整
		changeFileByFromType(layersUrl, "ext",null,fromName,toName,extType);
		// 修调整扩展的java文件内容，扩展为二进制时跳过
		changeLayerProjectFile("ext",null,fromName,toName,extType);
		// 重新设置Library路径
		resetUserLibrary(layersUrl, "ext",null,toName,extType,extType);
		// 刷新本地项目LayerProject
		Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
		// The extension steps above mirror the application ones with type ext: remove entries and
		// library, copy or delete the layers files, rewrite Java for a source extension, and
		// rebuild the library. Here every old app, ext and plg path under fromName is deleted.
		deleteAllERPFileByType(layersUrl,"app",null,fromName);

		// 重新为修改了应用引用的插件或扩展清理classpath和Project
		classpathAndProjectSort();

		// 使文件不被引用为止
		sleepAndDelete(layersUrl,"app",null,fromName);
		// Both exits return true. Each failure either throws from the checks or helpers, or is
		// logged and skipped.
		return true;
	}
	/**
	 * 调整插件名称，同时调整所属应用扩展中对该插件的引用
	 */
	public boolean adjustPluginName(String path,String solutionName,String fromName,String toName,Database database) throws Exception{
		// 初始化应用和目标
		String layersUrl = path + goalUrl;
		// Same validation scheme as for applications, with paths under plg/<solutionName>.
		// fromType is set only for a source original; toType is set only when the original is gone
		// and the new plugin exists as a .plugin package.
		String fromType = null;
		String toType = null;
		// 对是否存在该文件进行验证
		File fromPackagePlugin = new File(layersUrl,String.format("plg/%s/%s.plugin",solutionName ,fromName));
		File fromSourcePlugin = new File(layersUrl,String.format("plg/%s/%s",solutionName ,fromName));
		File toPackagePlugin = new File(layersUrl,String.format("plg/%s/%s.plugin",solutionName ,toName));
		File toSourcePlugin = new File(layersUrl,String.format("plg/%s/%s",solutionName ,toName));
		// A packaged original is refused, so the rename starts either from a source plugin or from
		// one already replaced by a package under the new name.
		if(fromPackagePlugin.exists()){
			throw new RuntimeException("原插件不能为二进制，请先删除原二进制插件，即删除.plugin结尾文件即可");
		}else{
			// 验证插件类型是否为源码描述，对原插件源码及新插件是否存在进行验证
			if(fromSourcePlugin.exists()){
				fromType = layerType[1];
				if(toPackagePlugin.exists() || toSourcePlugin.exists()){
					throw new RuntimeException("原插件为源码，新插件不能存在（二进制、源码）");
				}
				// 对要改变名称的目标中是否存在文件进行验证
				File toJavaFile = new File(layersSourceRoot,String.format("plg_%s",toName));
				// changeLayerProjectFile builds plg_<toName> from the old plg_<fromName> folder,
				// so plg_<toName> must not exist beforehand.
				if(toJavaFile.exists()){
					throw new RuntimeException("原插件为源码时，在LayerProject下不能存在新插件的Java文件");
				}
			}else{
				// 原插件不存在时，新插件必须为二进制
				if(toPackagePlugin.exists()){
					toType = layerType[0];
				}else{
					// With no source original, only an already packaged new plugin is accepted.
					throw new RuntimeException("原插件不存在时，新插件不是一个二进制文件，无法调整名称");
				}
				// 对是否存在逻辑项目要改变名称的源码进行验证
				File fromJavaFile = new File(layersSourceRoot,String.format("plg_%s",fromName));
				if(fromJavaFile.exists()){
					throw new RuntimeException("原插件为不存在时，在LayerProject下不能存在原插件的Java文件");
				}
			}
		}
		// 移除 .classpath,.project下的引用
		deleteClassPathWithProject("plg",fromName);
		// 移除 Library及删除provider_lib下的引用
		deleteUserLibraryAndMore("plg",fromName,solutionName,fromType);
		// 将 layers下的文件目录结构进行调整
		changeFileByFromType(layersUrl, "plg",solutionName,fromName,toName,fromType);
		// 修调整java文件内容
		changeLayerProjectFile("plg",null,fromName,toName,fromType);
		// 对源码文件名进行修改
		String filePath = path + ClientUrl + "/plg/" + solutionName + "/" + fromName;
		// By this point the plugin's entries and library have been removed. For a source plugin,
		// its layers folder has been copied to plg/<solutionName>/<toName>, its Java layers folder
		// has been copied into plg_<toName>, and the old plg_<fromName> has been deleted.
		changeFileName(filePath,path + ClientUrl + "/plg/" + solutionName + "/" + toName);
		// 对java文件夹名称进行修改
		filePath = path + ClientLayerProjectUrl + "/plg_" + fromName;
		changeFileName(filePath,path + ClientLayerProjectUrl + "/plg_" + toName);
		// 对java文件夹名称进行修改
		filePath = path + ClientLayerProjectUrl + "/plg_" + toName + "/" + fromName.replace(".","/");
		// Same two-step rename as for applications: first the outer plg_ folder, then the dotted
		// package path inside it, for example plg_c.d/a/b to plg_c.d/c/d when renaming "a.b" to
		// "c.d".
		changeFileName(filePath,path + ClientLayerProjectUrl + "/plg_" + toName + "/" + toName.replace(".","/"));
		// 对js文件内容进行修改
		File formDir = new File(String.format("%s/plg_%s/%s/layers/plg/forms",path+ClientLayerProjectUrl,toName,toName.replace(".","/")));
		// Form registrations whose clsName starts with Form_<fromName>. are rewritten in the
		// renamed forms folder.
		changeFormJSContent(formDir,fromName,toName);
		// 重新设置Library路径
		resetUserLibrary(layersUrl,"plg",solutionName,toName,fromType,toType);
		// 刷新本地项目LayerProject
		Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
		// 对数据库表名称进行修改
		changePlgDB(solutionName,fromName,toName,database);

		// 验证对该插件是否存在扩展引用，若不存在，则移除.plg/fromAppName/fromName文件下的文件，并刷新本地化目录
		File extLayersFile = new File(layersUrl,"ext/" + solutionName);
		// When the owning application has no ext/<solutionName> folder, only cleanup remains:
		// delete the old plugin paths, sort the entries, and retry deletion until the folder is
		// gone.
		if(!extLayersFile.exists()){
			// 刷新本地项目LayerProject
			Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
			deleteAllERPFileByType(layersUrl,"plg",solutionName,fromName);
			// 刷新本地项目LayerProject
			Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));

			// 重新为修改了应用引用的插件或扩展清理classpath和Project
			classpathAndProjectSort();
			// 使文件不被引用为止
			sleepAndDelete(layersUrl,"plg",solutionName,fromName);

			return true;
		}
		// 将目标中所有已有的对该应用中的插件或扩展的引用进行名称调整
		changeFileByFromType(layersUrl, "ext",solutionName,fromName,toName,layerType[1]);
		
		// The extension's GOT was just rewritten for the new plugin name. Its Java folder
		// ext_<solutionName>, when present, gets the same package and import text rewrite.
		File extLayerProjectFile = new File(layersSourceRoot,"ext_" + solutionName);
		if(extLayerProjectFile.exists()){
			changePackageAndImport(extLayerProjectFile,fromName,toName);
		}
		// 刷新本地项目LayerProject
		Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
		// The old plugin folders are deleted only after every copy and rewrite above has run.
		deleteAllERPFileByType(layersUrl,"plg",solutionName,fromName);

		// 刷新本地项目LayerProject
		Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));

		// 重新为修改了应用引用的插件或扩展清理classpath和Project
		classpathAndProjectSort();
		// 使文件不被引用为止
		sleepAndDelete(layersUrl,"plg",solutionName,fromName);
		return true;
	}
	

	/**
	 * 删除Project和Classpath下的对该应用和插件及扩展的引用
	 * @param type
	 * @param fromName
	 */
	@SuppressWarnings("unchecked")
	private void deleteClassPathWithProject(String type,String fromName){
		/* (1)对Classpath的标签进行删除 */
		File _classpathFile = new File(layersSourceRoot,".classpath");
		// Reads and rewrites .classpath, then .project, under the layer source root; both files
		// are written back even when nothing matched.
		Document classpathDom = FileUtils.readFileToDocument(_classpathFile);
		Element classpathRootEl = classpathDom.getRootElement();
		// For type app and fromName crm the key is app_crm. The src entry has path app_crm, and
		// the library entry has path org.eclipse.jdt.USER_LIBRARY/app_crm.
		String pathValue = String.format("%s_%s", type,fromName);
		// selectSingleNode returns only the first match, so at most one entry of each kind is
		// removed per call.
		Element shortPathEntryEl = (Element)classpathRootEl.selectSingleNode(String.format("//classpathentry[@path='%s']", pathValue));
		if(shortPathEntryEl != null)
			classpathRootEl.remove(shortPathEntryEl);
		Element longPathEntryEl = (Element)classpathRootEl.selectSingleNode(String.format("//classpathentry[@path='org.eclipse.jdt.USER_LIBRARY/%s']", pathValue));
		if(longPathEntryEl != null)
			classpathRootEl.remove(longPathEntryEl);
		
		FileUtils.writeDocumentToFile(_classpathFile,classpathDom);
		
		/* (2)对Project的标签进行删除 */
		// 打开.project文件
		File _projectFile = new File(layersSourceRoot,".project");
		Document projectDom = FileUtils.readFileToDocument(_projectFile);
		// .project must contain a linkedResources element, because the lookup below uses it
		// directly.
		Element linkedResourcesEl = (Element)projectDom.selectSingleNode("//linkedResources");
		
		// The link for app_crm is named app_crm_classes; the leading // makes the search run over
		// the whole document.
		Element linkEl = (Element)linkedResourcesEl.selectSingleNode(String.format("//link[name='%s_classes']", pathValue));
		if(linkEl != null){
			List<Element> linkChildEls = linkEl.elements();
			if(linkChildEls.size() != 0){
				for(Element linkChildEl : linkChildEls){
					linkEl.remove(linkChildEl);
				}
			}
			linkedResourcesEl.remove(linkEl);
		}
		FileUtils.writeDocumentToFile(_projectFile,projectDom);
	}
	/**
	 * 删除Library和provider_lib目录下的对应文件
	 * @param type
	 * @param fromName
	 */
	private void deleteUserLibraryAndMore(String type,String fromName,String pluginSolutionName,String fromType){
		// 移除原引用
		manager.removeUserLibrary(String.format("%s_%s", type,fromName));
		// The Eclipse library <type>_<fromName> is dropped for every form. Only a package or a
		// null type goes on to have its provided_lib copy deleted; a source layer returns here.
		if(fromType != null && fromType.equals(layerType[1])){
			return ;
		}else{
			// 删除provided_lib下的引用
			File goalProvidedLibFile = null;
			// Plugins sit one level deeper, at provided_lib/plg/<owning app>/<plugin>; apps and
			// extensions use provided_lib/<type>/<name>.
			if(type != null && type.equals("plg")){
				goalProvidedLibFile = new File(layersSourceRoot,String.format("provided_lib/%s/%s/%s",type,pluginSolutionName,fromName));
			}else{
				goalProvidedLibFile = new File(layersSourceRoot,String.format("provided_lib/%s/%s",type,fromName));
			}
			if(goalProvidedLibFile.exists()){
				try {
					FileUtils.forceDelete(goalProvidedLibFile);
				} catch (IOException e) {
					// A failed delete is only logged, so the rename continues with the old files
					// still present.
					log.error(String.format("删除%s文件出现问题，可以查询改文件手动删除",goalProvidedLibFile.getName()),e);
				}
			}
		}
	}
	
	
	/**
	 * 修改js文件内容
	 * @param formDir
	 * @param oldName
	 * @param newName
	 */
	private void changeFormJSContent(File formDir,final String oldName,final String newName){
		// Nothing to do when the renamed forms folder does not exist.
		if(!formDir.exists()){
			return;
		}
		File[] listFiles = formDir.listFiles();
		List<File> renameFiles = new ArrayList<File>();
		
		// Every entry of formDir is treated as one form folder. Form_*.js files are taken from it
		// directly and from its datasource subfolder.
		for(File formFolder : listFiles){
			File[] formChildren = formFolder.listFiles();
			for(File file : formChildren){
				if(file.getName().endsWith(".js") && file.getName().startsWith("Form_")){
					renameFiles.add(file);
				}else if(file.isDirectory() && file.getName().equals("datasource")){
					renameFiles.addAll(Arrays.asList(file.listFiles(new FilenameFilter() {
						@Override
						public boolean accept(File dir, String name) {
							if(name.endsWith(".js") && name.startsWith("Form_")){
								return true;
							}else{
								return false;
							}
						}
					})));
				}
			}
		}
		
		if(renameFiles.isEmpty()){
			return;
		}
		// Matches the start of a class registration up to the end of its clsName string, for
		// example ObjectContainer.registerClass({layerName:"app",cls:Form_x,clsName:"Form_crm.Main
		// for oldName crm. Dots in oldName are escaped so they match literally, and layerName must
		// be exactly three letters or digits.
		Pattern pattern = Pattern.compile("ObjectContainer\\.registerClass\\(\\{layerName:\"[a-zA-Z0-9]{3}\",cls:Form_[^,]*,clsName:\"Form_" + oldName.replace(".", "\\.") + "\\.[^\"]*");
	
		for(File file : renameFiles){
			try {
				String srcJavaText = FileUtils.readFileToString(file,"UTF-8");
				Matcher matcher = pattern.matcher(srcJavaText);
				// 查找注册类的语句
				if(matcher.find()){
					// Only the first registration in a file is located. Replacing its whole
					// matched text then updates every identical copy of that text in the file.
					String src = matcher.group();
					// 将From替换成To
					String dest = src.replaceFirst(String.format("clsName:\"Form_%s", oldName), String.format("clsName:\"Form_%s",newName));
					srcJavaText = srcJavaText.replace(src, dest);
					// Written back as UTF-8; files without a match are not rewritten.
					FileUtils.write(file, srcJavaText,"utf-8");
				}
			} catch (IOException e) {
				// An unreadable or unwritable file is logged, and the remaining files are still
				// processed.
				log.warn(String.format("修改Js文件【%s】异常", file.getAbsolutePath()),e);
			}
		}
	}
	/**
	 * 重命名
	 * @param filePath
	 * @param toName
	 */
	private void changeFileName(String filePath,String toName){		
		// Moves filePath to the path given in toName when the source exists. The boolean result of
		// renameTo is not checked, so a failed rename leaves both paths as they were without
		// raising any error.
		File file = new File(filePath);
		if(file.exists()){
			File newFile = new File(toName);
			file.renameTo(newFile);
		}
	}

	/**
	 * 根据不同from类型对Layer下的文件进行调整
	 * @param layersUrl Layers目录
	 * @param type 操作类型
	 * @param pluginSolutionName 所属插件归属于的应用名称
	 * @param fromName 原命名
	 * @param toName 新命名
	 * @param fromType layersSource类的操作类型
	 */
	@SuppressWarnings("unchecked")
	private void changeFileByFromType(String layersUrl,String type,String pluginSolutionName,String fromName,String toName,String fromType){		
		/* 对文件目录进行改变 */
		if(pluginSolutionName == null){
			
			// Three cases by arguments: no owning application (the app, ext or whole plg folder of
			// an application), a plugin inside an application, or an extension whose GOT must
			// follow a plugin rename.
			File goalSourceFile = new File(layersUrl,String.format("%s/%s", type,fromName));
			File goalPackageFile = null;
			if(type.equals("plg")){
				// Package names differ by type: plg/<name>.plugin, while app and ext use
				// app/<name>.app and ext/<name>.ext.
				goalPackageFile = new File(layersUrl,String.format("%s/%s.plugin", type,fromName));
			}else{
				goalPackageFile = new File(layersUrl,String.format("%s/%s.%s", type,fromName,type));
			}
			// A null fromType means the old layer is already gone, so there is nothing to copy or
			// delete.
			if(fromType == null){
				return;
			}
			// For a packaged app or extension the old archive is only deleted; nothing is copied
			// under the new name here.
			if(fromType.equals(layerType[0]) && !type.equals("plg")){
				if(goalPackageFile.exists()){
					goalPackageFile.delete();
				}
			}else if(fromType.equals(layerType[1]) && !type.equals("plg")){
				
				// Children of the old source folder are copied one by one into <type>/<toName>,
				// which is created if missing. An empty old folder ends the method with nothing
				// copied.
				File[] solutionChildFileList = goalSourceFile.listFiles();
				if(solutionChildFileList.length == 0){
					return;
				}
				File goalSolutionSourceFile = new File(layersUrl,String.format("%s/%s", type,toName));
				if(!goalSolutionSourceFile.exists()){
					goalSolutionSourceFile.mkdir();
				}
				
				for(File solutionChildFile : solutionChildFileList){
					if(solutionChildFile.isDirectory()){
						try {
							// Copy failures are logged per child and the loop continues, so a
							// partial copy can still reach the GOT merge below.
							FileUtils.copyDirectory(solutionChildFile, new File(goalSolutionSourceFile,solutionChildFile.getName()),false);
						} catch (Exception e) {
							log.error(String.format("复制%s目录到%s目录出现出现异常，可尝试手动复制",solutionChildFile.getName(),goalSolutionSourceFile.getName()),e);
						}
					}else{
						try {
							FileUtils.copyFileToDirectory(solutionChildFile, goalSolutionSourceFile);
						} catch (Exception e) {
							log.error(String.format("复制%s文件到%s目录出现异常，可能%s有乱码请检查",solutionChildFile.getName(),goalSolutionSourceFile.getName(),solutionChildFile.getName()),e);
						}
					}
				}
				
				String goalGotUrl = null;
				try {
					goalGotUrl = goalSolutionSourceFile.getCanonicalPath() + "/model/got";
				} catch (IOException e) {
					log.error(String.format("获取%s文件的绝对路径出现异常，请检查该路径是否正常",goalSolutionSourceFile.getName()),e);
				}
				
				File goalGotXmlFile = new File(goalGotUrl,"GOT.xml");
				// The copied GOT model is merged with changeIdNameOrNot true and type app, even
				// for extensions. changeElement and changeRefentityIdByCreateLayer treat app and
				// ext the same way, so ids, names and references of app- or ext-created entries
				// are renamed.
				mergeByCreatedLayerType(true,"app",goalGotUrl,goalGotXmlFile, fromName, toName);				
				
				// 对应用为源码的创建是的Application.xml文件修改
				if(type.equals("app")){
					// Both model/Application.xml and a top-level Application.xml are updated; an
					// IOException for the second one is ignored.
					File appOrExtOrPluginConfig = null;
					try {
						appOrExtOrPluginConfig = new File(goalSolutionSourceFile.getCanonicalPath()+ "/model/Application.xml");
					} catch (IOException e) {
						log.error(String.format("获取%s文件的绝对路径出现异常，请检查该路径是否正常",goalSolutionSourceFile.getName()),e);
					}
					updateAppOrExtension(appOrExtOrPluginConfig, fromName, toName,null,false);
					try {
						appOrExtOrPluginConfig = new File(goalSolutionSourceFile.getCanonicalPath()+ "/Application.xml");
						updateAppOrExtension(appOrExtOrPluginConfig, fromName, toName,null,false);
					} catch (IOException e) {
					}
				// 对应用为源码的创建是的Extension.xml文件修改	
				}else if(type.equals("ext")){
					// Same two descriptor locations as for applications, using Extension.xml.
					File appOrExtOrPluginConfig = null;
					try {
						appOrExtOrPluginConfig = new File(goalSolutionSourceFile.getCanonicalPath()+ "/model/Extension.xml");
					} catch (IOException e) {
						log.error(String.format("获取%s文件的绝对路径出现异常，请检查该路径是否正常",goalSolutionSourceFile.getName()),e);
					}
					updateAppOrExtension(appOrExtOrPluginConfig, fromName, toName,null,false);
					try {
						appOrExtOrPluginConfig = new File(goalSolutionSourceFile.getCanonicalPath()+ "/Extension.xml");
						updateAppOrExtension(appOrExtOrPluginConfig, fromName, toName,null,false);
					} catch (IOException e) {
					}
				}
				
			}else{
				// Every plg call without an owning application lands here, whatever fromType
				// holds. The whole plg/<fromName> folder, one entry per plugin, is copied into
				// plg/<toName>.
				File[] sourcePluginFileList = goalSourceFile.listFiles();
				if(sourcePluginFileList.length == 0){
					return;
				}
				File goalPluginSolutionFile = new File(layersUrl,String.format("%s/%s", type,toName));
				if(!goalPluginSolutionFile.exists()){
					goalPluginSolutionFile.mkdir();
				}
				for(File sourcePluginFile : sourcePluginFileList){
					if(sourcePluginFile.isDirectory()){
						try {
							FileUtils.copyDirectoryToDirectory(sourcePluginFile, goalPluginSolutionFile);
						} catch (IOException e) {
							log.error(String.format("复制%s目录到%s目录出现异常，有可能是创建文件失败或有乱码",sourcePluginFile.getName(),goalPluginSolutionFile.getName()),e);
						}
					}else{
						try {
							FileUtils.copyFileToDirectory(sourcePluginFile, goalPluginSolutionFile);
						} catch (IOException e) {
							log.error(String.format("复制%s文件到%s文件夹出现异常，可能是文件不存在",sourcePluginFile.getName(),goalPluginSolutionFile.getName()),e);
						}
					}
				}

				// Each copied plugin folder then has its GOT merged with ids and names left alone,
				// so only reference attributes change. Its ApplicationPlugin.xml is pointed at
				// toName as owning application.
				File[] goalPluginFileList = goalPluginSolutionFile.listFiles();
				for(File goalPluginFile : goalPluginFileList){
					if(goalPluginFile.isDirectory()){
						// 将子插件合并成一个GOT
						String pluginGotUrl = null;
						
						try {
							pluginGotUrl = goalPluginFile.getCanonicalPath() + "/model/got";
						} catch (IOException e) {
							log.error(String.format("获取%s文件的绝对路径出现异常",goalPluginFile.getName()),e);
						}
						File pluginGotXmlFile = new File(pluginGotUrl,"GOT.xml");
						mergeByCreatedLayerType(false,"plg",pluginGotUrl,pluginGotXmlFile,fromName,toName);
						
						File plgConfig = null;
						try {
							plgConfig = new File(goalPluginFile.getCanonicalPath() + "/model/ApplicationPlugin.xml");
						} catch (IOException e) {
							log.error(String.format("获取%s文件的绝对路径出现异常",goalPluginFile.getName()),e);
						}
						updateAppOrExtension(plgConfig, fromName, toName,toName,true);
					}
				}
			}
		}else if(pluginSolutionName != null && type.equals("plg")){
			// A plugin inside application pluginSolutionName has its source folder at
			// plg/<app>/<from> and its package at plg/<app>/<from>.plugin.
			File solutionPluginSourceFile = new File(layersUrl,String.format("%s/%s/%s",type,pluginSolutionName,fromName));
			File solutionPluginPackageFile = new File(layersUrl,String.format("%s/%s/%s.plugin",type,pluginSolutionName,fromName));
			if(fromType == null){
				return;
			}
			// solutionPluginPackageFile不存在，则认为原需调整的插件是源码文件
			if(!solutionPluginPackageFile.exists()){
				// No package file means the plugin is source. Its children are copied into
				// plg/<app>/<toName>, which is created first, so an empty source folder leaves an
				// empty target behind.
				File newSolutionPluginSourceFile = new File(layersUrl,String.format("%s/%s/%s",type,pluginSolutionName,toName));
				if(!newSolutionPluginSourceFile.exists()){
					newSolutionPluginSourceFile.mkdir();
				}
				File[] pluginChildList = solutionPluginSourceFile.listFiles();
				if(pluginChildList.length == 0){
					return;
				}
				for(File pluginChild : pluginChildList){
					if(pluginChild.isDirectory()){
						try {
							//  将目录复制到新的目录下
							FileUtils.copyDirectoryToDirectory(pluginChild, newSolutionPluginSourceFile);
						} catch (IOException e) {
							log.error(String.format("复制%s目录到%s目录出现异常，可能存在文件不存在",pluginChild.getName(),newSolutionPluginSourceFile.getName()),e);
						}
					}else{
						try {
							FileUtils.copyFileToDirectory(pluginChild, newSolutionPluginSourceFile);
						} catch (IOException e) {
							log.error(String.format("复制%s文件到%s目录出现异常，可能存在文件不存在",pluginChild.getName(),newSolutionPluginSourceFile.getName()),e);
						}
					}
				}

				String pluginGotUrl = null;
				try {
					pluginGotUrl = newSolutionPluginSourceFile.getCanonicalPath() + "/model/got";
				} catch (IOException e) {
					log.error(String.format("获取%s文件的绝对路径出现问题，可能是该文件不存在",newSolutionPluginSourceFile.getName()),e);
				}
				File pluginGotXmlFile = new File(pluginGotUrl,"GOT.xml");
				// Ids, names and references of plg-created entries, and of plugin-created nodes
				// inside app entries, are renamed.
				mergeByCreatedLayerType(true,"plg",pluginGotUrl,pluginGotXmlFile,fromName,toName);
				
				File plgConfig = null;
				try {
					plgConfig = new File(newSolutionPluginSourceFile.getCanonicalPath() +"/model/ApplicationPlugin.xml");
				} catch (IOException e) {
					log.error(String.format("获取%s文件的绝对路径出现问题，可能是该文件不存在",newSolutionPluginSourceFile.getName()),e);
				}
				// Passing false keeps the descriptor's owning application as it is; only name and
				// solutionPluginClass follow the new plugin name.
				updateAppOrExtension(plgConfig, fromName, toName,pluginSolutionName,false);
			}else{
				// A packaged plugin is only deleted.
				solutionPluginPackageFile.delete();
			}
		}else if(pluginSolutionName != null && type.equals("ext")){
			File extSourceFile = new File(layersUrl,String.format("%s/%s",type,pluginSolutionName));
			File extPackageFile = new File(layersUrl,String.format("%s/%s.%s",type,pluginSolutionName,type));
			
			// A packaged extension, or a missing one, is left alone; only a source extension's GOT
			// is rewritten.
			if(extPackageFile.exists()){
				return;
			}else{
				if(!extSourceFile.exists() && !extPackageFile.exists()){
					return;
				}else{
					// 对应用扩展进行处理
					String extGotUrl = null;
					try {
						extGotUrl = extSourceFile.getCanonicalPath() + "/model/got";
					} catch (IOException e) {
						log.error(String.format("获取%s文件的绝对路径出现问题，可能是该文件不存在",extSourceFile.getName()),e);
					}
					File extGotXmlFile = new File(extGotUrl,"GOT.xml");
					
					// The extension's model is merged as type plg. Only plg-created entries and
					// plugin-created parts of app entries get new ids and names, and references to
					// fromName are redirected.
					mergeByCreatedLayerType(true,"plg",extGotUrl,extGotXmlFile,fromName,toName);
			
				}
			}
		}		
	}

	/**
	 * 根据应用需要，调整java文件内容
	 * @param type 应用类型
	 * @param pluginName solution为应用名，plugin为插件名
	 * @param fromName 原命名
	 * @param toName 新命名
	 * @param fromType 该文件的创建是类型
	 */
	private void changeLayerProjectFile(String type,String pluginName,String fromName,String toName,String fromType){
		// Only source layers have Java folders to move; a package or null fromType returns at
		// once.
		if(fromType != layerType[1]){
			return;
		}
		/* 对规定修改的名称的源码开始修改 */
		if(pluginName == null){
			// For toName "c.d" the loop builds the File.separator-joined "/c/d", giving
			// <type>_c.d/c/d under the layer source root; mkdirs creates the whole chain.
			String[] toNameDirParts = toName.split("\\.");
			String toNameDirPart = "";
			for(int i = 0 ;i<toNameDirParts.length;i++){
				toNameDirPart = toNameDirPart + File.separator + toNameDirParts[i];
			}
			File toNameLayersFile = new File(layersSourceRoot,String.format("%s_%s%s",type,toName,toNameDirPart));
			toNameLayersFile.mkdirs();
			String[] fromNameDirParts = fromName.split("\\.");
			String fromNameDirPart = "";
			for(int j = 0 ;j<fromNameDirParts.length;j++){
				fromNameDirPart = fromNameDirPart + File.separator + fromNameDirParts[j];
			}
			File fromNameFile = new File(layersSourceRoot,String.format("%s_%s",type,fromName));
			// Only the layers folder under the old package path is kept: <type>_a.b/a/b/layers is
			// copied into the new folder and becomes <type>_c.d/c/d/layers.
			File fromNameLayersFile = new File(fromNameFile,String.format("%s/layers", fromNameDirPart));
			try {
				FileUtils.copyDirectoryToDirectory(fromNameLayersFile, toNameLayersFile);
			} catch (IOException e) {
				log.error(String.format("将%s目录复制到%s目录中失败，可能自动创建目录失败", fromNameLayersFile.getName(),toNameLayersFile.getName()),e);
			}
			try {
				// The whole old <type>_<fromName> folder is then deleted, including when the copy
				// above failed and was only logged.
				FileUtils.forceDelete(fromNameFile);
			} catch (IOException e) {
				log.error(String.format("删除%s目录错误，可手动删除该目录", fromNameFile.getName()));
			}
			// Text in the copied sources is rewritten from the old dotted name to the new one.
			changePackageAndImport(toNameLayersFile,fromName,toName);
		}else{
			// With a plugin name, nothing is moved. The folder plg_<pluginName> only has its text
			// rewritten, for example references to its renamed owning application.
			File solutionPluginFile  = new File(layersSourceRoot,String.format("plg_%s", pluginName));
			changePackageAndImport(solutionPluginFile,fromName,toName);	
		}		
	}
	
	/**
	 * 对对原应用所属于的Library的rename及刷新
	 * @param layersUrl
	 * @param type 创建是的应用类型
	 * @param pluginSolutionName 插件所属于的应用名称，若为应用则为null
	 * @param toName 想要更改成的新命名
	 * @param fromType layersSource操作类型
	 * @param toType 新命名的类型
	 */
	private void resetUserLibrary(String layersUrl,String type,String pluginSolutionName,String toName,String fromType,String toType){
		// Rebuilds the Eclipse library and project entries for the new name. An existing library
		// under that name is removed first, so no entries of an older library remain.
		IDEProjectManager eclipseProjectManager = ObjectContainer.getInstance(IDEProjectManager.class);
		// 刷新Library
		UserLibrary userLibrary = manager.getUserLibrary(String.format("%s_%s",type,toName));
		if(userLibrary != null){
			manager.removeUserLibrary(String.format("%s_%s", type,toName));
		}
		File layersFile = new File(layersUrl);
		File goalSourceLibFile = null;
		Collection<File> cf = null;
		List<File> libDirList = null;
		if(pluginSolutionName == null){
			// 对新应用的创建方式进行更改
			if(toType != null && toType.equals(layerType[0])){
				// A packaged new app is deployed through IDEProjectManager and a packaged new
				// extension through developmentExtension. toType is checked before fromType.
				if(type.equals("app")){
					eclipseProjectManager.deploymentSolution(toName);
				}else if(type.equals("ext")){
					developmentExtension(toName);
				}
			}else if(fromType != null && fromType.equals(layerType[1])){
				// For a source layer the library lists the jar files directly in
				// <type>/<toName>/binary/lib. The folder is created if missing so the listing has
				// something to read; an empty folder yields an empty library.
				goalSourceLibFile = new File(layersFile,String.format("%s/%s/binary/lib",type,toName));
				if(!goalSourceLibFile.exists()){
					goalSourceLibFile.mkdirs();
				}
				cf = FileUtils.listFiles(goalSourceLibFile, new String[]{"jar"}, false);
				// 将Collection<File>转换成list<File>
				libDirList = new ArrayList<File>();
				libDirList.addAll(cf);
				// 生成Java插件引用
				createUserLibraryReference(String.format("%s_%s",type,toName),libDirList,null,true);
				// Source layers get the full set of entries: a .project link, a src entry and a
				// library con entry.
				addProjectAndClasspathValue(type,null,toName,false);
			}
		}else{
			// 对新插件的创建方式进行更改
			if(toType != null && toType.equals(layerType[0])){
				// Packaged plugin of application pluginSolutionName.
				eclipseProjectManager.deploymentSolutionPlugin(pluginSolutionName, toName);
			}else if(fromType != null && fromType.equals(layerType[1])){
				// For a source plugin, plg/<app>/<toName>/binary/lib is listed as it is, without
				// being created first.
				goalSourceLibFile = new File(layersFile,String.format("%s/%s/%s/binary/lib",type,pluginSolutionName,toName));
				// 导入jar包文件
				cf = FileUtils.listFiles(goalSourceLibFile, new String[]{"jar"}, false);
				libDirList = new ArrayList<File>();
				libDirList.addAll(cf);
				// 生成Java插件引用
				createUserLibraryReference(String.format("%s_%s",type,toName),libDirList,null,true);
				addProjectAndClasspathValue(type,pluginSolutionName,toName,false);
			}
		}
	}
	
	/**
	 * 更改dataBase中对应的plg数据库为对应名称
	 * @param solutionName
	 * @param fromName
	 * @param toName
	 * @param database
	 */
	private void changePlgDB(String solutionName,String fromName,String toName,Database database){
		// Layer names become table-name prefixes: dots turn into underscores and $ is appended, so
		// "crm.sales" becomes "crm_sales$".
		solutionName = solutionName.replaceAll("\\.", "_") + "$";
		fromName = fromName.replaceAll("\\.", "_") +"$";
		toName = toName.replaceAll("\\.", "_") + "$";

		Collection<Table> databaseTableCollection = database.readerTables();
		Iterator<Table> iterator = databaseTableCollection.iterator();
		String iteTableNameOld = "";
		String iteTableNameNew = "";
		Table table = null;
		while(iterator.hasNext()){
			Table t = iterator.next();
			if(t == null){
				continue;
			}
			// 更改表名
			iteTableNameOld = t.getTableName();
			// Tables owned by the plugin are renamed: with prefixes pa$ and pb$, pa$order becomes
			// pb$order. String.replace swaps every occurrence of the prefix in the name, not only
			// the leading one.
			if(iteTableNameOld.startsWith(fromName)){
				/**** 主表名修改 ****/
				iteTableNameNew = iteTableNameOld.replace(fromName, toName);
				table = database.readerTable(iteTableNameNew);
				// 新表已经存在时跳过修改该表的操作
				if(table != null){
					// A table already present under the new name is skipped, and the old one stays
					// in place.
					continue;
				// 正常修改表名的流程
				}else{
					database.renameTable(iteTableNameOld, iteTableNameNew);
				}
			}else if(iteTableNameOld.startsWith(solutionName)){
				/**** 业务表、中间表主键字段改变 （插件间）****/
				List<TableField> tableFields = t.getTableFields();
				// Tables of the owning application keep their names, but columns whose names start
				// with the plugin prefix are renamed, for example pa$status to pb$status.
				for(TableField tableField : tableFields){
					// 以层标识符为前缀
					if(tableField.getFieldName().startsWith(fromName)){
						database.renameColumn(tableField, tableField.getFieldName().replace(fromName, toName));
					}
				}
				/**** 索引字段改变 （插件间）****/
				List<TableIndex> tableIndexs = t.getTableIndexs();
				for(TableIndex tableIndex : tableIndexs){
					// 对应字段改变
					List<String> dbIndexFields = tableIndex.getDBIndexFields();
					// An index is rebuilt once, as soon as any of its fields starts with the
					// plugin prefix; break stops checking its other fields.
					for(String dbIndexField : dbIndexFields){
						// 以层标识符为前缀
						if(dbIndexField.startsWith(fromName)){
							changeIndexName(tableIndex,database,fromName,toName);
							break;
						}
					}
				}
			}
		}
	}
	
    /**
     * 索引更改名称，删除原索引后新建
     * @param tableIndex
     * @param database
     * @param fromName
     * @param toName
     */
    private static void changeIndexName(TableIndex tableIndex,Database database,String fromName,String toName) {
    	// 删除原索引
    	database.dropIndex(tableIndex);
    	// 新建索引
    	TableIndex newIndex = new TableIndex();
    	
    	// The index was dropped above, so it is recreated from the old index's field list and
    	// settings. Each field, the index name and the table name switch to the new prefix only
    	// when they start with the old one.
    	List<String> dbIndexFields = tableIndex.getDBIndexFields();
    	for(int i = 0; i < dbIndexFields.size(); i ++){
    		String dbIndexField = dbIndexFields.get(i);
    		
	    	if (dbIndexField.startsWith(fromName)) {
	    		dbIndexField = (dbIndexFields.get(i)).replace(fromName, toName);
	    	}
	    	newIndex.addIndexField(dbIndexField);
    	}

    	// Id, table id, and the primary-key and unique flags are copied unchanged.
    	newIndex.setIndexId(tableIndex.getIndexId());
    	
    	String indexName = tableIndex.getIndexName();
    	if(indexName.startsWith(fromName)){
    		indexName = indexName.replace(fromName, toName);
    	}
    	newIndex.setIndexName(indexName);
    	
    	newIndex.setTableId(tableIndex.getTableId());
    	
    	String tableName = tableIndex.getTableName();
    	if(tableName.startsWith(fromName)){
    		tableName = tableName.replace(fromName, toName);
    	}
    	newIndex.setTableName(tableName);
    	
    	newIndex.setPrimarykey(tableIndex.isPrimarykey());
    	newIndex.setUnique(tableIndex.isUnique());
    	
    	database.createIndex(newIndex);
    }
	
	/**
	 * 更改Database表名
	 * @param fromName
	 * @param toName
	 * @param database
	 */
	private static void changeDB(String fromName,String toName,Database database){
		// Same prefix scheme as changePlgDB: "crm" becomes "crm$", so crm$customer is renamed to
		// erp$customer for toName erp, unless a table with the new name already exists. Columns
		// and indexes are not touched.
		fromName = fromName.replaceAll("\\.", "_") +"$";
		toName = toName.replaceAll("\\.", "_") + "$";

		Collection<Table> databaseTableCollection = database.readerTables();
		Iterator<Table> iterator = databaseTableCollection.iterator();
		String iteTableNameOld = "";
		String iteTableNameNew = "";
		Table table = null;
		while(iterator.hasNext()){
			Table t = iterator.next();
			if(t == null){
				continue;
			}
			// 更改表名
			iteTableNameOld = t.getTableName();
			if(iteTableNameOld.startsWith(fromName)){
				/**** 主表名修改 ****/
				iteTableNameNew = iteTableNameOld.replace(fromName, toName);
				table = database.readerTable(iteTableNameNew);
				// 新表已经存在时跳过修改该表的操作
				if(table != null){
					continue;
				// 正常修改表名的流程
				}else{
					database.renameTable(iteTableNameOld, iteTableNameNew);
				}
			}
		}
	}	
	
	/**
	 * 将got目录下各实体的XML文件合并到GOT.xml结构中，调整名称后再拆分写回各目录
	 * @param gotUrl Got文件所在目录
	 * @param gotXmlFile Got文件
	 */
	@SuppressWarnings("unchecked")
	private static boolean mergeByCreatedLayerType(boolean changeIdNameOrNot,String type,String gotUrl,File gotXmlFile,String fromNode,String toNode){
		// 创建解析对象
		Document gotDom = FileUtils.readFileToDocument(gotXmlFile);
		// 获取根节点元素对象，即GOT
		Element gotRootEl = gotDom.getRootElement();
		
		
		// got目录下的子目录名及GOT.xml中对应的元素名
		String[] gotChildList = {"classes","datadictionary","forms","menuitems","menus","reports"};
		// The folder names in gotChildList and the element names in gotChildNameList are in
		// different orders, and the branches below pair them. classes goes with Classes;
		// datadictionary goes with DataDictionary, whose datatypes, enums and tables go with
		// DataTypes, Enums and Tables; forms, menuitems, menus and reports go with Forms,
		// MenuItems, Menus and Reports.
		String[] datadictionaryChildList = {"datatypes","enums","tables"};
		String[] gotChildNameList = {"DataDictionary","Menus","MenuItems","Forms","Reports","Classes"};
		String[] dataDictionaryChildList = {"Tables","Enums","DataTypes"};
				
		// GOT.xml must already contain each section element. Every XML file in a section's folder
		// is parsed and its root appended under that element, giving one document for the whole
		// layer.
		for(String gotChild : gotChildList){	
			if(gotChild.equals(gotChildList[0])){
				File classesFile = new File(gotUrl,gotChild);
				Element classesElment = gotRootEl.element(gotChildNameList[5]);
				loadEntityXml(classesFile, classesElment);
			}else if(gotChild.equals(gotChildList[1])){
				// 分别获取dataDictionary下的三个子目录然后添加到datadictionary下面
				for(String datadictionaryChild : datadictionaryChildList){
					File datadictionaryChildFile = new File(gotUrl + File.separator + gotChild + File.separator + datadictionaryChild);
					Element datadictionaryChildElement = null;
					if(datadictionaryChild.equals(datadictionaryChildList[0])){
						datadictionaryChildElement = gotRootEl.element(gotChildNameList[0]).element(dataDictionaryChildList[2]);
					}else if(datadictionaryChild.equals(datadictionaryChildList[1])){
						datadictionaryChildElement = gotRootEl.element(gotChildNameList[0]).element(dataDictionaryChildList[1]);
					}else{
						datadictionaryChildElement = gotRootEl.element(gotChildNameList[0]).element(dataDictionaryChildList[0]);
					}
					loadEntityXml(datadictionaryChildFile, datadictionaryChildElement);
				}			
			}else if(gotChild.equals(gotChildList[2])){
				File formsFile = new File(gotUrl + File.separator + gotChild);
				Element formsElement = gotRootEl.element(gotChildNameList[3]);
				loadEntityXml(formsFile,formsElement);
			}else if(gotChild.equals(gotChildList[3])){
				File menuitemsFile = new File(gotUrl + File.separator + gotChild);
				Element menuItemElement = gotRootEl.element(gotChildNameList[2]);
				loadEntityXml(menuitemsFile,menuItemElement);
			}else if(gotChild.equals(gotChildList[5])){
				File reportsFile = new File(gotUrl + File.separator + gotChild);
				Element reportsElement = gotRootEl.element(gotChildNameList[4]);
				loadEntityXml(reportsFile,reportsElement);
			}else{
				// The remaining folder, menus, falls through to this branch.
				File menusFile = new File(gotUrl + File.separator + gotChild);
				Element menusElement = gotRootEl.element(gotChildNameList[1]);
				loadEntityXml(menusFile, menusElement);
			}
		}

		// 获取根节点
		Element gotRootElement = gotDom.getRootElement();
		
		/* 将id以及name为from开头的数据，进行全部更换 */
		// 将gotRootElement元素下带有id和name的元素找到并更换
		if(changeIdNameOrNot){			
			// With changeIdNameOrNot false, only reference attributes are rewritten below and ids
			// and names stay as they are.
			for(String gotChildName : gotChildNameList){
				Element gotChild = gotRootElement.element(gotChildName);
				if(gotChildName.equals(gotChildNameList[0])){
					for(String dataDictionaryChild : dataDictionaryChildList){
						Element dataDictionaryChildElement = gotChild.element(dataDictionaryChild);
						changeElement(type,dataDictionaryChildElement,fromNode,toNode);
					}
				}else{
					changeElement(type,gotChild,fromNode,toNode);	
				}
			}
		}
		// 调整所有引用数据的RefentityId的值
		changeRefentityIdByCreateLayer(gotDom,type,fromNode,toNode);
		
		// 删除一个层下所有创建模板的GOT目录的xml文件
		deleteXmlByGotXmlUrl(gotUrl);
		
		// 将合并后的元素按类别重新写回各目录下的xml文件
		for(String gotChildName : gotChildList){
			// Writing back relies on the deletion just done: createXmlFile refuses a folder that
			// still holds files, and the checks below then throw.
			File gotChildFile = new File(gotUrl,gotChildName);
			if(gotChildName.equals(gotChildList[1])){
				for(String dataDictionaryChildName : datadictionaryChildList){
					File dataDicChild = null;
					try {
						dataDicChild = new File(gotChildFile.getCanonicalFile(),dataDictionaryChildName);
					} catch (IOException e) {
						throw new RuntimeException("创建xml时，获取的got文件夹的绝对路径有异常", e);
					}
					if(dataDictionaryChildName.equals(datadictionaryChildList[0])){
						Element dataDictionaryChildElement  = gotRootElement.element(gotChildNameList[0]).element(dataDictionaryChildList[2]);
						boolean createFlag = createXmlFile(dataDicChild,dataDictionaryChildElement);
						if(!createFlag){
							throw new RuntimeException(dataDictionaryChildName + "文件下仍有残余文件未删");
						}
					}else if(dataDictionaryChildName.equals(datadictionaryChildList[1])){
						Element dataDictionaryChildElement  = gotRootElement.element(gotChildNameList[0]).element(dataDictionaryChildList[1]);
						boolean createFlag = createXmlFile(dataDicChild,dataDictionaryChildElement);
						if(!createFlag){
							throw new RuntimeException(dataDictionaryChildName + "文件下仍有残余文件未删");
						}
					}else if(dataDictionaryChildName.equals(datadictionaryChildList[2])){
						Element dataDictionaryChildElement  = gotRootElement.element(gotChildNameList[0]).element(dataDictionaryChildList[0]);
						boolean createFlag = createXmlFile(dataDicChild,dataDictionaryChildElement);
						if(!createFlag){
							throw new RuntimeException(dataDictionaryChildName + "文件下仍有残余文件未删");
						}
					}
				}
			}else if(gotChildName.equals(gotChildList[0])){
				Element gotChildElement  = gotRootElement.element(gotChildNameList[5]);
				boolean createFlag = createXmlFile(gotChildFile,gotChildElement);
				if(!createFlag){
					throw new RuntimeException(gotChildElement + "文件下仍有残余文件未删");
				}
			}else if(gotChildName.equals(gotChildList[2])){
				Element gotChildElement  = gotRootElement.element(gotChildNameList[3]);
				boolean createFlag = createXmlFile(gotChildFile,gotChildElement);
				if(!createFlag){
					throw new RuntimeException(gotChildElement + "文件下仍有残余文件未删");
				}
			}else if(gotChildName.equals(gotChildList[3])){
				Element gotChildElement  = gotRootElement.element(gotChildNameList[2]);
				boolean createFlag = createXmlFile(gotChildFile,gotChildElement);
				if(!createFlag){
					throw new RuntimeException(gotChildElement + "文件下仍有残余文件未删");
				}
			}else if(gotChildName.equals(gotChildList[4])){
				// The reports folder has no write-back branch, and deleteXmlByGotXmlUrl also
				// leaves it untouched, so report files keep their earlier content on disk.
				Element gotChildElement  = gotRootElement.element(gotChildNameList[1]);
				boolean createFlag = createXmlFile(gotChildFile,gotChildElement);
				if(!createFlag){
					throw new RuntimeException(gotChildElement + "文件下仍有残余文件未删");
				}
			}
		}
		// Always true; problems surface as RuntimeExceptions from the deletion and write-back
		// steps.
		return true;
	}

	/**
	 * Appends the root element of every file in entityDir under entityElement; a missing or empty
	 * folder adds nothing.
	 */
	private static void loadEntityXml(File entityDir,Element entityElement){
		File[] entityDirChildList = entityDir.listFiles();
		// The null test covers a missing folder, since listFiles returns null in that case.
		if(entityDirChildList == null || entityDirChildList.length == 0 || !entityDir.exists()){
			return;
		}
		
		Document entityDirChildDom = null;
		Element entityDirChildRootElement = null;
		for(File entityDirChild : entityDirChildList){
			entityDirChildDom = FileUtils.readFileToDocument(entityDirChild);
			entityDirChildRootElement = entityDirChildDom.getRootElement();
			entityElement.add(entityDirChildRootElement);
		}
	}
	
	/**
	 * 根据创建层类型，更改类似于引用的字段的值
	 * @param gotDom
	 * @param type
	 * @param fromNode
	 * @param toNode
	 */
	@SuppressWarnings("unchecked")
	private static void changeRefentityIdByCreateLayer(Document gotDom,String type,String fromNode,String toNode){		
		// Each section is found with //Name, which picks the first element of that name anywhere
		// in the document. Every entry needs a createdLayer attribute, because its value is
		// compared without a null check.
		String[] parentElementList = {"Enums","DataTypes","Tables","Menus","MenuItems","Forms","Reports","Classes"};
		
		for(String parentElementName : parentElementList){
			Element parentElement = (Element)gotDom.selectSingleNode("//" + parentElementName);
			List<Element> childElementList = parentElement.elements();
			if(childElementList.size() == 0){
				continue;
			}
			for(Element childElement : childElementList){
				// For plg, refentityid values are redirected in plg-created entries, and both
				// refentityid and refinnerid values in app-created entries. A value changes only
				// when its part before the last dot equals fromNode exactly. With fromNode "pa",
				// "pa.Customer" becomes "pb.Customer", but "pa.sub.Customer" is left alone.
				if(!type.equals("app") && !type.equals("ext")){
					if(type.equals("plg")){
						if(childElement.attributeValue("createdLayer").equals("plg")){
							List<Attribute> refentityidAttList = childElement.selectNodes(".//@refentityid");
							for(Attribute refentityidAtt : refentityidAttList){
								String refentityidValue = refentityidAtt.getStringValue();
								int refentityidIndex = refentityidValue.lastIndexOf(".");
								if(refentityidIndex != -1 && refentityidValue.substring(0, refentityidIndex).equals(fromNode)){
									refentityidAtt.setValue(refentityidValue.replace(fromNode, toNode));
									// When the reference has no refinnerid, the element's Value
									// child, which must then exist, gets the same text
									// replacement.
									if(refentityidAtt.getParent().attribute("refinnerid") == null){
										refentityidAtt.getParent().element("Value").setText(refentityidAtt.getParent().element("Value").getText().replace(fromNode, toNode));
									}
								}
							}
						}else if(childElement.attributeValue("createdLayer").equals("app")){
							List<Attribute> refentityidAttList = childElement.selectNodes(".//@refentityid");
							for(Attribute refentityidAtt : refentityidAttList){
								String refentityidValue = refentityidAtt.getStringValue();
								int refentityidIndex = refentityidValue.lastIndexOf(".");
								if(refentityidIndex != -1 && refentityidValue.substring(0, refentityidIndex).equals(fromNode)){
									refentityidAtt.setValue(refentityidValue.replace(fromNode, toNode));
									if(refentityidAtt.getParent().attribute("refinnerid") == null){
										refentityidAtt.getParent().element("Value").setText(refentityidAtt.getParent().element("Value").getText().replace(fromNode, toNode));
									}
								}
							}
							List<Attribute> refinneridList = childElement.selectNodes(".//@refinnerid");
							for(Attribute refinnerid : refinneridList){
								String refinneridValue = refinnerid.getStringValue();
								int refentityidIndex = refinneridValue.lastIndexOf(".");
								if(refentityidIndex != -1 && refinneridValue.substring(0, refentityidIndex).equals(fromNode)){
									refinnerid.setValue(refinneridValue.replace(fromNode, toNode));
									// A matched refinnerid always updates the Value child of its
									// element, which must therefore exist.
									refinnerid.getParent().element("Value").setText(refinnerid.getParent().element("Value").getText().replace(fromNode, toNode));
								}
							}
						}
					}
				// 将 app和ext 也算作相同处理
				}else{
					// For app and ext, only entries created by app or ext have their refentityid
					// values redirected; refinnerid is not touched in this case.
					if(childElement.attributeValue("createdLayer").equals("app") || childElement.attributeValue("createdLayer").equals("ext")){
						List<Attribute> refentityidAttList = childElement.selectNodes(".//@refentityid");
						for(Attribute refentityidAtt : refentityidAttList){
							String refentityidValue = refentityidAtt.getStringValue();
							int refentityidIndex = refentityidValue.lastIndexOf(".");
							if(refentityidIndex != -1 && refentityidValue.substring(0, refentityidIndex).equals(fromNode)){
								refentityidAtt.setValue(refentityidValue.replace(fromNode, toNode));
								if(refentityidAtt.getParent().attribute("refinnerid") == null){
									refentityidAtt.getParent().element("Value").setText(refentityidAtt.getParent().element("Value").getText().replace(fromNode, toNode));
								}
							}
						}
					}
				}
			}
		}
	}	
	/**
	 * 创建XML文件，并进行分割批量写入，返回布尔值
	 * @param parentFile
	 * @param parentFileElement
	 * @return 目录下仍有文件时返回false
	 */
	@SuppressWarnings("unchecked")
	private static boolean createXmlFile(File parentFile,Element parentFileElement){
		// Returns false when the folder still holds any file. A missing folder yields null and
		// passes, and a section with no entries writes nothing.
		File[] goalChildList = parentFile.listFiles();
		if(goalChildList != null && !(goalChildList.length == 0)){
			return false;
		}
		List<Element> childElementList = parentFileElement.elements();
		if(childElementList.size() == 0){
			return true;
		}
		for(Element childElement : childElementList){
			Document document = DocumentHelper.createDocument();
			// The entry already belongs to the merged document, so a copy becomes the root of the
			// new one.
			Element childCopy = childElement.createCopy();
			document.setRootElement(childCopy);
			// The file name comes from the entry's name attribute, which must exist: name
			// crm.Customer gives crm.Customer.xml.
			String childElementName = childElement.attribute("name").getStringValue();
			File goalChildFile = null;
			try {
				goalChildFile = new File(parentFile.getCanonicalPath(),childElementName + ".xml");
			} catch (IOException e) {
				throw new RuntimeException(parentFile.getName() + "的xml文件创建时，获取的该文件绝对路径有异常", e);
			}
			FileUtils.writeDocumentToFile(goalChildFile, document);
		}
		return true;
	}
	
	/**
	 * 对父节点的所有节点下的含有id/name/innerid属性的元素的值进行替换
	 * @param parentElement
	 * @param fromNode
	 * @param toNode
	 */
	@SuppressWarnings("unchecked")
	private static void changeElement(String type,Element parentElement,String fromNode,String toNode){
		// Rewrites the id and name attributes of each qualifying entry and all its descendants. An
		// id whose part before the last dot equals fromNode has that text replaced ("pa.Order"
		// becomes "pb.Order"). A matching name is rebuilt as toNode plus everything from its last
		// dot on. Which entries qualify depends on type and createdLayer, as in
		// changeRefentityIdByCreateLayer.
		List<Element> childElementList = parentElement.elements();
		String createdLayerValue = "";
		for(Element childElement : childElementList){
			createdLayerValue = childElement.attribute("createdLayer").getStringValue();
			if(!type.equals("app") && !type.equals("ext")){
				if(type.equals("plg")){
					if(createdLayerValue.equals("plg")){
						// 查找所有属性id，选择属性时使用@
						List<Attribute> idAttributeList = childElement.selectNodes(".//@id");
						for(Attribute idAttribute : idAttributeList){
							// 获取id的值
							String idValue = idAttribute.getStringValue();
							// 最后一个点号之前的部分与原名称一致时更新
							int idLastPointIndex = idValue.lastIndexOf(".");
							if(idLastPointIndex != -1 && idValue.substring(0, idLastPointIndex).equals(fromNode)){
								idAttribute.setValue(idValue.replace(fromNode, toNode));
							}
						}
						List<Attribute> nameAttributeList = childElement.selectNodes(".//@name");
						for(Attribute nameAttribute : nameAttributeList){
							String nameValue = nameAttribute.getStringValue();
							int nameLastPointIndex = nameValue.lastIndexOf(".");
							if(nameLastPointIndex != -1 && nameValue.substring(0, nameLastPointIndex).equals(fromNode)){
								nameAttribute.setValue(toNode + nameValue.substring(nameLastPointIndex));
							}
						}
					}else if(createdLayerValue.equals("app")){
						// 查找其中由插件创建的节点
						List<Attribute> createdLayers = childElement.selectNodes(".//@createdLayer");
						// Inside an app-created entry, only nodes marked createdLayer plg are
						// rewritten, including innerid values and their element's Value text. The
						// search also sees the entry's own createdLayer, which is app and so is
						// skipped.
						for(Attribute createdLayer : createdLayers){
							if(createdLayer.getText().equals("plg")){
								Element plgElement = createdLayer.getParent();
								List<Attribute> idAttributeList = plgElement.selectNodes(".//@id");
								for(Attribute idAttribute : idAttributeList){
									// 获取id的值
									String idValue = idAttribute.getStringValue();
									// 最后一个点号之前的部分与原名称一致时更新
									int idLastPointIndex = idValue.lastIndexOf(".");
									if(idLastPointIndex != -1 && idValue.substring(0, idLastPointIndex).equals(fromNode)){
										idAttribute.setValue(idValue.replace(fromNode, toNode));
									}
								}
								List<Attribute> nameAttributeList = plgElement.selectNodes(".//@name");
								for(Attribute nameAttribute : nameAttributeList){
									String nameValue = nameAttribute.getStringValue();
									int nameLastPointIndex = nameValue.lastIndexOf(".");
									if(nameLastPointIndex != -1 && nameValue.substring(0, nameLastPointIndex).equals(fromNode)){
										nameAttribute.setValue(toNode + nameValue.substring(nameLastPointIndex));
									}
								}
								List<Attribute> inneridList = plgElement.selectNodes(".//@innerid");
								for(Attribute innerid : inneridList){
									String inneridValue = innerid.getStringValue();
									int inneridIndex = inneridValue.lastIndexOf(".");
									if(inneridIndex != -1 && inneridValue.substring(0, inneridIndex).equals(fromNode)){
										innerid.setValue(inneridValue.replace(fromNode, toNode));
										innerid.getParent().element("Value").setText(innerid.getParent().element("Value").getText().replace(fromNode, toNode));
									}
								}
							}
						}
					}
				}
			}else{
				// For app and ext, entries created by app or ext are rewritten; plg-created
				// entries are left alone.
				if(createdLayerValue.equals("app") || createdLayerValue.equals("ext")){	
					List<Attribute> idAttributeList = childElement.selectNodes(".//@id");
					for(Attribute idAttribute : idAttributeList){
						// 获取id的值
						String idValue = idAttribute.getStringValue();
						// 最后一个点号之前的部分与原名称一致时更新
						int idLastPointIndex = idValue.lastIndexOf(".");
						if(idLastPointIndex != -1 && idValue.substring(0, idLastPointIndex).equals(fromNode)){
							idAttribute.setValue(idValue.replace(fromNode, toNode));
						}
					}
					List<Attribute> nameAttributeList = childElement.selectNodes(".//@name");
					for(Attribute nameAttribute : nameAttributeList){
						String nameValue = nameAttribute.getStringValue();
						int nameLastPointIndex = nameValue.lastIndexOf(".");
						if(nameLastPointIndex != -1 && nameValue.substring(0, nameLastPointIndex).equals(fromNode)){
							nameAttribute.setValue(toNode + nameValue.substring(nameLastPointIndex));
						}
					}
				}
			}
		}
	}
	
	/**
	 * 根据Got文件夹地址来删除got文件
	 * @param gotUrl 
	 */
	private static void deleteXmlByGotXmlUrl(final String gotUrl){
		// Deletes entity files under each subfolder of the got folder except queries and reports.
		// That covers direct files such as got/forms/Main.xml and files one level deeper such as
		// got/datadictionary/tables/T.xml; the folders themselves stay.
		File gotFolderFile = new File(gotUrl);
		for(File gotFolderChildFile : gotFolderFile.listFiles()){
			if(gotFolderChildFile.isDirectory()){
				File[] gotFolderChildFileList = gotFolderChildFile.listFiles();
				if(gotFolderChildFileList != null && !gotFolderChildFile.getName().equals("queries") && !gotFolderChildFile.getName().equals("reports")){
					for(File xmlFile : gotFolderChildFileList){
						boolean deleteOver = false;
						if(xmlFile.isDirectory()){
							File[] xmlFileDir = xmlFile.listFiles();
							for(File xmlFile2 : xmlFileDir){
								deleteOver = xmlFile2.delete();
								// Any failed delete throws, which aborts the merge before the
								// write-back step.
								if(!deleteOver){
									throw new RuntimeException("文件删除失败");
								}
							}
						// xml文件删除
						}else{
							deleteOver = xmlFile.delete();
							if(!deleteOver){
								throw new RuntimeException("文件删除失败");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 将目录下的所有文件或目录下的java文件的包名引用更改为新的包名和引用,递归方式
	 * @param file
	 */
	private static void changePackageAndImport(File file,String fromNode,String toNode){
		// Walks the tree below file and rewrites every readable text file line by line, replacing
		// the dotted fromNode with toNode.
		File[] fileChildList = file.listFiles();
		if(fileChildList != null && fileChildList.length != 0){
			for(File fileChild : fileChildList){
				// Folders named base, datatypes, enums and menuitems skip this recursion but reach
				// the last branch, which edits their files and recurses into their subfolders, so
				// every folder ends up processed.
				if(fileChild.isDirectory() && !fileChild.getName().equals("base") && !fileChild.getName().equals("datatypes") && !fileChild.getName().equals("enums")
						&& !fileChild.getName().equals("menuitems")){
					changePackageAndImport(fileChild,fromNode,toNode);
				}else if(!fileChild.isDirectory() || (!fileChild.getName().equals("base") && !fileChild.getName().equals("datatypes") && !fileChild.getName().equals("enums")
						&& !fileChild.getName().equals("menuitems"))){
					List<String> baseChildLineList = null;
					try {
						// A CharacterCodingException while reading skips the file unchanged.
						baseChildLineList = FileUtils.readLines(fileChild,"UTF-8");
					} catch (CharacterCodingException e) {
						// 二进制文件（class、jar、图片等）不按文本改写
						continue;
					} catch (IOException e) {
						log.error(String.format("对%s文件进行按行读取文本出现错误", fileChild.getName()),e);
					}
					List<String> baseChildChangeLineList = new ArrayList<String>();
					// .为正则规则下的元字符
					String toChange = fromNode.replaceAll("\\.", "\\\\.");
					// fromNode was turned into a regex with escaped dots, so "crm.sales" matches
					// only that literal text.
					for(String baseChildLine : baseChildLineList){					
						// package和import行只替换第一处，其余行全部替换
						if(baseChildLine.startsWith("package") || baseChildLine.startsWith("import")){
							// package and import lines change only at the first occurrence
							// anywhere in the line, not necessarily right after the keyword; all
							// other lines change everywhere. For example, "package
							// crm.layers.app;" becomes "package erp.layers.app;".
							baseChildLine = baseChildLine.replaceFirst(toChange, toNode);		
						}else{
							baseChildLine = baseChildLine.replaceAll(toChange,toNode);
						}
						baseChildChangeLineList.add(baseChildLine);
					}
					try {
						// Every file that was read is written back as UTF-8, whether or not
						// anything changed.
						FileUtils.writeLines(fileChild, "UTF-8", baseChildChangeLineList);
					} catch (IOException e) {
						log.error(String.format("对%s文件按行写入出现异常，可检查其中是否乱码和文件异常",fileChild.getName()),e);
					}
				}else{
					File[] baseChildList = fileChild.listFiles();
					if(baseChildList.length != 0){
						for(File baseChild : baseChildList){
							
							if(baseChild.isDirectory()){
								changePackageAndImport(baseChild,fromNode,toNode);
								continue;
							}
							List<String> baseChildLineList = null;
							try {
								baseChildLineList = FileUtils.readLines(baseChild,"UTF-8");
							} catch (CharacterCodingException e) {
								// 二进制文件（class、jar、图片等）不按文本改写
								continue;
							} catch (IOException e) {
								log.error(String.format("对%s文件进行按行读取文本出现错误", baseChild.getName()),e);
							}
							List<String> baseChildChangeLineList = new ArrayList<String>();
							// .为正则规则下的元字符
							String toChange = fromNode.replaceAll("\\.", "\\\\.");
							for(String baseChildLine : baseChildLineList){					
								// package和import行只替换第一处，其余行全部替换
								if(baseChildLine.startsWith("package") || baseChildLine.startsWith("import")){
									baseChildLine = baseChildLine.replaceFirst(toChange, toNode);		
								}else{
									baseChildLine = baseChildLine.replaceAll(toChange,toNode);
								}
								baseChildChangeLineList.add(baseChildLine);
							}
							try {
								FileUtils.writeLines(baseChild, "UTF-8", baseChildChangeLineList);
							} catch (IOException e) {
								log.error(String.format("对%s文件按行写入出现异常，可检查其中是否乱码和文件异常",baseChild.getName()),e);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 解压二进制扩展，并为其生成Library引用
	 * @param extensionName
	 */
	private void developmentExtension(String extensionName){
		// Reads the packaged extension from ext/<name>.app.ext under the Dravedor directory and
		// unpacks it into a temporary folder, which the finally block deletes on every path.
		File extensionFile = new File(FrameworkEnvironment.getDravedorDir(),
									  String.format("Project/Server/DravedorERP/WEB-INF/layers/%s/%s", "ext", extensionName + "." + "app" + "." + "ext"));
		
		File tempDir = FileUtils.mkTempDir();
		
		try {			
			ZipUtils.unZipFiles(extensionFile, tempDir);

			// The provided_lib copy is deleted first, with failures ignored, and then recreated,
			// so no jars from an earlier unpack remain.
			File solutionProvidedLib = new File(((DravedorEnvironment)ObjectContainer.getInstance(DravedorEnvironment.class)).getDravedorDir(), 
												String.format("Project/Server/LayerProject/provided_lib/%s/%s", "ext", extensionName));
			
			if(solutionProvidedLib.exists())
			{
				try {
					FileUtils.forceDelete(solutionProvidedLib);
				} catch (Exception e) {	}
			}
			
			solutionProvidedLib.mkdirs();
			FileUtils.copyDirectoryToDirectory(new File(tempDir, "binary"), solutionProvidedLib);
			
			// The library is the extension jar plus every jar in lib. When <name>-source.jar is
			// present, it is attached as source to the main jar.
			List<File> libraryFiles = new ArrayList<File>();
			
			File solutionJar = new File(solutionProvidedLib, extensionName + ".jar");
			libraryFiles.add(solutionJar);
			
			Collection<File> solutionDependencyJars = FileUtils.listFiles(new File(solutionProvidedLib, "lib"), new String[]{"jar"}, false);
			libraryFiles.addAll(solutionDependencyJars);
			
			Map<File, File> librarySourceFiles = new HashMap<File, File>();
			File solutionSourceJar = new File(solutionProvidedLib, extensionName + "-source" + ".jar");
			if(solutionSourceJar.exists())
			{
				librarySourceFiles.put(solutionJar, solutionSourceJar);
			}
			createUserLibraryReference(String.format("ext_%s", extensionName), libraryFiles, librarySourceFiles, true);
		} catch (Exception e) {
			// Any failure while unpacking or building the library is rethrown as an ERPException
			// naming the extension.
			throw new ERPException(String.format("解析应用文件错误：%s", extensionName), e);
		}finally{
			try {
				FileUtils.forceDelete(tempDir);
			} catch (IOException e) {
			}
		}
		
		// Called directly rather than through syncExec. refreshLayerProject swallows every
		// Throwable, so a failed refresh here goes unnoticed.
		refreshLayerProject("LayerProject","DravedorERP");
	}


	/**
	 * 生成Library并添加到项目中
	 * @param userLibraryName
	 * @param libraryFiles
	 * @param librarySourceFiles
	 * @param addReference
	 */
	private void createUserLibraryReference(String userLibraryName, List<File> libraryFiles, Map<File, File> librarySourceFiles, boolean addReference){

		UserLibraryManager manager = JavaModelManager.getUserLibraryManager();
		// An existing library of the same name is replaced, not merged.
		if(manager.getUserLibrary(userLibraryName) != null){
			manager.removeUserLibrary(userLibraryName);
		}
		
		List<IClasspathEntry> classPathEntrys = new  ArrayList<IClasspathEntry>();
		
		if(libraryFiles != null)
		{
			for(File libraryFile : libraryFiles)
			{
				// One library entry per file, with the mapped source jar as attachment when
				// librarySourceFiles has one for that file.
				IPath libraryPath = Path.fromOSString(libraryFile.getAbsolutePath());
				IPath sourceAttachmentPath = null;
				
				if(librarySourceFiles != null && librarySourceFiles.get(libraryFile) != null)
					sourceAttachmentPath = Path.fromOSString(librarySourceFiles.get(libraryFile).getAbsolutePath());
				
				IClasspathEntry libraryEntry = JavaCore.newLibraryEntry(libraryPath, sourceAttachmentPath, null); 
				classPathEntrys.add(libraryEntry);
			}
		}
		
		manager.setUserLibrary(userLibraryName, classPathEntrys.toArray(new IClasspathEntry[classPathEntrys.size()]), false);
		
		// 添加到项目的ClassPath
		if(addReference){
			// Looked up again here rather than read from the static field; both values come from
			// the same LayerLocator.
			File layersSourceRoot = ObjectContainer.getInstance(LayerLocator.class).getLayersSourceRoot();
			File _classpathFile = new File(layersSourceRoot, ".classpath");
			Document document = FileUtils.readFileToDocument(_classpathFile);
			
			String path = String.format("./classpathentry[@kind='con' and @path='org.eclipse.jdt.USER_LIBRARY/%s']", userLibraryName);
			// Any existing con entry for the library is removed and a fresh one appended. The
			// entry therefore appears once, and sits at the end until classpathAndProjectSort
			// reorders it.
			Element layerUserLibraryRef = (Element)document.getRootElement().selectSingleNode(path);
			if(layerUserLibraryRef != null)
				document.getRootElement().remove(layerUserLibraryRef);
			
			layerUserLibraryRef = document.getRootElement().addElement("classpathentry");
			layerUserLibraryRef.addAttribute("kind", "con");
			layerUserLibraryRef.addAttribute("path", "org.eclipse.jdt.USER_LIBRARY/" + userLibraryName);
			
			FileUtils.writeDocumentToFile(_classpathFile, document);
		}
	}


	/**
	 * 刷新指定名称的工作区项目
	 * @param projectNames
	 */
	private void refreshLayerProject(String... projectNames){
		// Refreshes each named workspace project to full depth. Any Throwable, such as one from a
		// missing project, is swallowed and the next name is tried.
		if(projectNames != null){
			for(String projectName : projectNames){
				try
				{
					IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
					IProject project = root.getProject(projectName);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				}catch(Throwable e){}
			}
		}
	}
	
	/**
	 * 在调整名称后处理Lib下的二进制应用的Library引用
	 * @param type
	 * @param pluginSolutionName
	 * @param goalName
	 * @param onlyConflag 为true时只添加con类型的classpath引用
	 */
	@SuppressWarnings("unchecked")
	private void addProjectAndClasspathValue(String type,String pluginSolutionName,String goalName,boolean onlyConflag){
		// 获取文件夹名称
		String goalValue = String.format("%s_%s",type,goalName);
		// 更改Projects中引用的二进制包的标识符;
		if(!onlyConflag){
			// Unless onlyConflag is set, the .project link <goalValue>_classes is adjusted or
			// created first.
			File projectFile = new File(layersSourceRoot,".project");
			Document projectDom = FileUtils.readFileToDocument(projectFile);
			
			Element linkedResourcesEl = (Element)projectDom.selectSingleNode("//linkedResources");
	
			// project原标签存在
			Element linkEl = (Element)linkedResourcesEl.selectSingleNode(String.format("//link[name='%s_classes']",goalValue));
			if(linkEl != null){
				// 若locationURI中的层和名称与目标不一致则更改
				Element locationUrlEl = linkEl.element("locationURI");
				String locationUrlValue = locationUrlEl.getText();
				// The part after /layers/ is split into segments:
				// ".../WEB-INF/layers/plg/crm/order/binary/classes" gives [plg, crm, order,
				// binary, classes]. These are checked against type, owning application and
				// goalName.
				String[] locationUrlSuffix = locationUrlValue.split("/layers/")[1].split("/");
				if(type.equals("plg")){
					if(!(locationUrlSuffix[0].equals(type) && locationUrlSuffix[1].equals(pluginSolutionName) && locationUrlSuffix[2].equals(goalName))){
						// String.replace swaps every occurrence of each old segment anywhere in
						// the URI, not only at its segment position.
						locationUrlValue = locationUrlValue.replace(locationUrlSuffix[0], type).replace(locationUrlSuffix[1], pluginSolutionName).replace(locationUrlSuffix[2], goalName);
						locationUrlEl.setText(locationUrlValue);
					}
				}else{
					if(!(locationUrlSuffix[0].equals(type) && locationUrlSuffix[1].equals(goalName))){
						locationUrlValue = locationUrlValue.replace(locationUrlSuffix[0], type).replace(locationUrlSuffix[1], goalName);
						locationUrlEl.setText(locationUrlValue);
					}
				}
			// project原标签不存在
			}else{
					Element linkElNew = linkedResourcesEl.addElement("link");
					linkElNew.addElement("name").setText(String.format("%s_classes",goalValue));
					// Type 2 is a linked folder. Its location is relative to the DravedorDir path
					// variable and points at the layer's binary/classes.
					linkElNew.addElement("type").setText("2");
					if(type.equals("plg")){
						linkElNew.addElement("locationURI").setText(String.format("DravedorDir/Project/Server/DravedorERP/WEB-INF/layers/%s/%s/%s/binary/classes",type,pluginSolutionName,goalName));
					}else{
						linkElNew.addElement("locationURI").setText(String.format("DravedorDir/Project/Server/DravedorERP/WEB-INF/layers/%s/%s/binary/classes",type,goalName));
					}
			}
			FileUtils.writeDocumentToFile(projectFile,projectDom);
		}
		
		File classpathFile = new File(layersSourceRoot, ".classpath");
		Document classpathDom = FileUtils.readFileToDocument(classpathFile);
		
		Element classpathRootEl = classpathDom.getRootElement();
		
		Element shortPathEntryEl = (Element)classpathRootEl.selectSingleNode(String.format("//classpathentry[@path='%s']", goalValue));
		
		// 如果没有对应的src类型classpathentry则生成一个
		if(shortPathEntryEl == null && !onlyConflag){
			// A src entry is added only when none exists for that path; its output folder
			// goalValue_classes is the name of the linked folder above.
			classpathRootEl.addElement("classpathentry").addAttribute("kind", "src").addAttribute("output", goalValue + "_classes").addAttribute("path", goalValue);
		}
		
		Element longPathEntryEl = (Element)classpathRootEl.selectSingleNode(String.format("//classpathentry[@path='org.eclipse.jdt.USER_LIBRARY/%s']", goalValue));
		// The library con entry is added when missing, for both values of onlyConflag.
		if(longPathEntryEl == null){
			classpathRootEl.addElement("classpathentry").addAttribute("kind", "con").addAttribute("path", String.format("org.eclipse.jdt.USER_LIBRARY/%s",goalValue));
		}
		FileUtils.writeDocumentToFile(classpathFile,classpathDom);
	}	
	
	/**
	 * 修调整Application.xml/Extension.xml/ApplicationPlugin.xml中Name元素的值
	 * @param file
	 * @param fromNode
	 * @param toNode
	 * @return
	 */
	private static boolean updateAppOrExtension(File file,String fromNode,String toNode,String pluginSolutionName,boolean pluginSolutionFlag) {
		// Chooses the descriptor by file name; any other name returns false without reading the
		// file.
		if (file.getName().equals("Application.xml")) {
			Document appDom = FileUtils.readFileToDocument(file);
			
			Element rootEl = appDom.getRootElement();
			Element nameEl = rootEl.element("name");
			String nameElText = nameEl.getText();
			// The name element is replaced only on an exact match with fromNode.
			if (nameElText.equals(fromNode)) {
				nameEl.setText(toNode);
			}
			
			// solutionClass元素的值中的包名与原名称一致时替换为toNode
			Element solutionClassEl = rootEl.element("solutionClass");
			
			// 配置文件中可能没有该元素
			if(solutionClassEl != null){
				String solutionClassText = solutionClassEl.getText();
				// split takes a regular expression. "crm.layers.app.CrmSolution" splits into
				// ["crm", ".app.CrmSolution"]; when the first part equals fromNode, every
				// occurrence of fromNode in the class name is replaced, giving
				// "erp.layers.app.CrmSolution".
				String[] solutionPart = solutionClassText.split(".layers");
				if(solutionPart[0].equals(fromNode)){
					solutionClassText = solutionClassText.replace(fromNode, toNode);
					solutionClassEl.setText(solutionClassText);
				}
			}
			FileUtils.writeDocumentToFile(file, appDom);
			
			return true;
		}else if (file.getName().equals("Extension.xml")) {
			Document extDom = FileUtils.readFileToDocument(file);
			
			Element rootEl = extDom.getRootElement();
			// In Extension.xml the application name lives in the solutionName element.
			Element nameEl = rootEl.element("solutionName");
			if (nameEl.getText().equals(fromNode)) {
				nameEl.setText(toNode);
			}
			
			Element solutionExtensionClass = rootEl.element("solutionExtensionClass");
			if(solutionExtensionClass != null){
				String solutionExtensionClassText = solutionExtensionClass.getText();
				String[] solutionExtensionPart = solutionExtensionClassText.split(".layers");
				if(solutionExtensionPart[0].equals(fromNode)){
					solutionExtensionClassText = solutionExtensionClassText.replace(fromNode, toNode);
					rootEl.element("solutionExtensionClass").setText(solutionExtensionClassText);
				}
			}
			FileUtils.writeDocumentToFile(file, extDom);
			return true;
		}else if (file.getName().equals("ApplicationPlugin.xml")) {
			Document pluginDom = FileUtils.readFileToDocument(file);
			
			Element rootEl = pluginDom.getRootElement();
			Element nameEl = rootEl.element("name");
			if (nameEl.getText().equals(fromNode)) {
				nameEl.setText(toNode);
			}
			Element solutionPluginClassEl = rootEl.element("solutionPluginClass");
			if(solutionPluginClassEl != null){
				String solutionPluginClassText = rootEl.element("solutionPluginClass").getText();
				String[] solutionPluginPart = solutionPluginClassText.split(".layers");
				if(solutionPluginPart[0].equals(fromNode)){
					solutionPluginClassText = solutionPluginClassText.replace(fromNode, toNode);
					rootEl.element("solutionPluginClass").setText(solutionPluginClassText);
				}
			}
			// With pluginSolutionFlag set, the plugin's solutionName is overwritten with
			// pluginSolutionName when the two differ.
			if(pluginSolutionFlag){
				// 所属应用名与指定名称不一致时更新
				String solutionName = rootEl.element("solutionName").getText();
				if(!solutionName.equals(pluginSolutionName)){
					rootEl.element("solutionName").setText(pluginSolutionName);
				}
			}
			FileUtils.writeDocumentToFile(file, pluginDom);
			return true;
		}
		return false;
	}
	/**
	 * 删除原名称对应的所有layers文件
	 * @param type
	 */
	private void deleteAllERPFileByType(String layersUrl,String type,String pluginSoulutionName,String fromName){
		ArrayList<File> FileList = new ArrayList<File>();
		// For app, both forms of the app, ext and plg entries under fromName are collected. For
		// plg, two paths built from the owning application and plugin names are collected; any
		// other type deletes nothing.
		if(type.equals("app")){
			File appPackageFile = new File(layersUrl,String.format("app/%s.app",fromName));
			File appSolutionFile = new File(layersUrl,String.format("app/%s",fromName));
			File extPackageFile = new File(layersUrl,String.format("ext/%s.ext",fromName));
			File extSolutionFile = new File(layersUrl,String.format("ext/%s",fromName));
			File plgSolutionFile = new File(layersUrl,String.format("plg/%s",fromName));
			File plgPackageFile = new File(layersUrl,String.format("plg/%s.plugin",fromName));
			FileList.add(appPackageFile);
			FileList.add(appSolutionFile);
			FileList.add(extPackageFile);
			FileList.add(extSolutionFile);
			FileList.add(plgSolutionFile);
			FileList.add(plgPackageFile);
		}else if(type.equals("plg")){
			File pluginPackageFile = new File(layersUrl,String.format("plg/%s%s.plugin",pluginSoulutionName,fromName));
			File pluginSolutionFile = new File(layersUrl,String.format("plg/%s/%s",pluginSoulutionName,fromName));
			
			FileList.add(pluginPackageFile);
			FileList.add(pluginSolutionFile);
		}
		// Each existing path is force-deleted. A failure is logged and the remaining paths are
		// still tried; sleepAndDelete retries later.
		for(File deleteFile : FileList){
			if(deleteFile.exists()){
				try {
					FileUtils.forceDelete(deleteFile);
				} catch (IOException e) {
					log.error(String.format("删除%s文件出现异常，请检查该文件是否存在或乱码", deleteFile.getName()),e);
				}
			}
		}
		Display.getDefault().syncExec(() -> refreshLayerProject("DravedorERP"));
	}
	  
	/**
	 * 反复尝试删除原文件，最多四次，每次间隔三秒
	 * @param fromName
	 */
	private void sleepAndDelete(String layersUrl,String type,String pluginSolution,String fromName){
		// Attempt counter: at most four passes, each ending with a three-second sleep and two
		// refreshes, so the calling thread can block for about twelve seconds.
		int i = 0;
		if(type.equals("app")){
			File fromNameFileApp = new File(layersUrl,"app/" + fromName);
			File fromNameFileExt = new File(layersUrl,"ext/" + fromName);
			File fromNameFilePlg = new File(layersUrl,"plg/" + fromName);
			Display.getDefault().syncExec(() -> refreshLayerProject("DravedorERP"));
			// The loop stops as soon as all three old folders are gone.
			while((fromNameFileApp.exists() || fromNameFileExt.exists() || fromNameFilePlg.exists()) && i < 4){
				if(fromNameFileApp.exists()){
					try {
						FileUtils.forceDelete(fromNameFileApp);
					} catch (IOException e) {
						log.error(String.format("删除%s目录存在异常，可能是该文件存在引用", fromNameFileApp.getName()),e);
					}
				}
				if(fromNameFileExt.exists()){
					try {
						FileUtils.forceDelete(fromNameFileExt);
					} catch (IOException e) {
						log.error(String.format("删除%s目录存在异常，可能是该文件存在引用", fromNameFileExt.getName()),e);
					}
				}
				if(fromNameFilePlg.exists()){
					try {
						FileUtils.forceDelete(fromNameFilePlg);
					} catch (IOException e) {
						log.error(String.format("删除%s目录存在异常，可能是该文件存在引用", fromNameFilePlg.getName()),e);
					}
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					log.error("睡眠三秒出现异常，可能内存不够",e);
				}
				i++;
				Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
				Display.getDefault().syncExec(() -> refreshLayerProject("DravedorERP"));
			}
		}else if(type.equals("plg")){
			File fromNamePlg = new File(layersUrl,String.format("plg/%s/%s",pluginSolution ,fromName));
			// For a plugin only plg/<app>/<fromName> is retried, with a LayerProject refresh
			// before each attempt.
			while(fromNamePlg.exists() && i < 4){
				Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
				if(fromNamePlg.exists()){
					try {
						FileUtils.forceDelete(fromNamePlg);
					} catch (IOException e) {
						log.error(String.format("删除%s目录存在异常，可能是该文件存在引用", fromNamePlg.getName()),e);
					}
				}
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					log.error("睡眠三秒出现异常，可能内存不够",e);
				}
				i++;
				Display.getDefault().syncExec(() -> refreshLayerProject("LayerProject"));
				Display.getDefault().syncExec(() -> refreshLayerProject("DravedorERP"));
			}
		}
	}
	/**
	 * 对.classpath和.project中的条目进行规范化排序
	 */
	@SuppressWarnings("unchecked")
	private void classpathAndProjectSort(){
		 // Rebuilds .classpath in a fixed order. First come src entries for ext_, plg_ and app_,
		 // then layer_ent, layer_iny and layer_obj; next all entries of other kinds. Last come con
		 // entries for tomcat, framework, layer_sys, layer_obj, layer_iny, layer_ent,
		 // org.eclipse.jdt.launching., and the app_, plg_ and ext_ libraries.
		 File _classpathFile = new File(layersSourceRoot,".classpath");
		 Document classpathDom = FileUtils.readFileToDocument(_classpathFile);
		 Element classpathRootEl = classpathDom.getRootElement();
		 // 分三种情况接收所有标签
		 ArrayList<Element> srcList = new ArrayList<>();
		 ArrayList<Element> conList = new ArrayList<>();
		 ArrayList<Element> otherList = new ArrayList<>();
		
		 List<Element> allElList = classpathRootEl.elements();
		 // An empty classpath ends the method before .project is touched.
		 if(allElList.size() == 0){
			 return;
		 }else{
			 String kindValue = "";
			 for(Element rootChild : allElList){
				 // Every entry must carry a kind attribute.
				 kindValue = rootChild.attribute("kind").getStringValue();
				 if(kindValue.equals("src")){
					 srcList.add(rootChild);
				 }else if(kindValue.equals("con")){
					 conList.add(rootChild);
				 }else{
					 otherList.add(rootChild);
				 }
			 }
			 
			 ArrayList<Element> srcChildList = new ArrayList<Element>();
			 String pathValue = "";
			 // ext标签
			 for(Element srcChild : srcList){
				 pathValue = srcChild.attribute("path").getStringValue();
				 if(pathValue.startsWith("ext_")){
					 srcChildList.add(srcChild);
				 }
			 }
			 for(Element srcChild : srcList){
				 pathValue = srcChild.attribute("path").getStringValue();
				 if(pathValue.startsWith("plg_")){
					 srcChildList.add(srcChild);
				 }
			 }
			 for(Element srcChild : srcList){
				 pathValue = srcChild.attribute("path").getStringValue();
				 if(pathValue.startsWith("app_")){
					 srcChildList.add(srcChild);
				 }
			 }
			 // These three lookups match by path, whatever the entry's kind.
			 Element entEl = (Element)classpathRootEl.selectSingleNode("//classpathentry[@path='layer_ent']");
			 if(entEl != null){
				 srcChildList.add(entEl);
			 }
			 Element inyEl = (Element)classpathRootEl.selectSingleNode("//classpathentry[@path='layer_iny']");
			 if(inyEl != null){
				 srcChildList.add(inyEl);
			 }
			 Element objEl = (Element)classpathRootEl.selectSingleNode("//classpathentry[@path='layer_obj']");
			 if(objEl != null){
				 srcChildList.add(objEl);
			 }
			 
			 ArrayList<Element> conChildList = new ArrayList<Element>();
			 // tomcat标签
			 Element tomcatEl = (Element)classpathRootEl.selectSingleNode("//classpathentry[@path='org.eclipse.jdt.USER_LIBRARY/tomcat']");
			 if(tomcatEl != null){
				 conChildList.add(tomcatEl);
			 }
			 
			 Element frameworkEl = (Element)classpathRootEl.selectSingleNode("//classpathentry[@path='org.eclipse.jdt.USER_LIBRARY/framework']");
			 if(frameworkEl != null){
				 conChildList.add(frameworkEl);
			 }
			 
			 Element conSysEl = (Element)classpathRootEl.selectSingleNode("//classpathentry[@path='org.eclipse.jdt.USER_LIBRARY/layer_sys']");
			 if(conSysEl != null){
				 conChildList.add(conSysEl);
			 }
			 Element conObjEl = (Element)classpathRootEl.selectSingleNode("//classpathentry[@path='org.eclipse.jdt.USER_LIBRARY/layer_obj']");
			 if(conObjEl != null){
				 conChildList.add(conObjEl);
			 }
			 Element conInyEl = (Element)classpathRootEl.selectSingleNode("//classpathentry[@path='org.eclipse.jdt.USER_LIBRARY/layer_iny']");
			 if(conInyEl != null){
				 conChildList.add(conInyEl);
			 }
			 Element conEntEl = (Element)classpathRootEl.selectSingleNode("//classpathentry[@path='org.eclipse.jdt.USER_LIBRARY/layer_ent']");
			 if(conEntEl != null){
				 conChildList.add(conEntEl);
			 }
			 // 剩余con标签
			 for(Element conChild : conList){
				 pathValue = conChild.attribute("path").getStringValue();
				 if(pathValue.startsWith("org.eclipse.jdt.launching.")){
					 conChildList.add(conChild);
				 }
			 }
			 for(Element conChild : conList){
				 pathValue = conChild.attribute("path").getStringValue();
				 if(pathValue.startsWith("org.eclipse.jdt.USER_LIBRARY/app_")){
					 conChildList.add(conChild);
				 }
			 }
			 for(Element conChild : conList){
				 pathValue = conChild.attribute("path").getStringValue();
				 if(pathValue.startsWith("org.eclipse.jdt.USER_LIBRARY/plg_")){
					 conChildList.add(conChild);
				 }
			 }
			 for(Element conChild : conList){
				 pathValue = conChild.attribute("path").getStringValue();
				 if(pathValue.startsWith("org.eclipse.jdt.USER_LIBRARY/ext_")){
					 conChildList.add(conChild);
				 }
			 }
			 
			 srcChildList.addAll(otherList);
			 srcChildList.addAll(conChildList);
			
			 // All children are detached and only the collected ones are re-added, so a src or con
			 // entry matching none of the patterns above is absent from the written file.
			 for(Element rootChild : allElList){
				 classpathRootEl.remove(rootChild);
			 }
			 for(Element rootChild : srcChildList){
				 classpathRootEl.add(rootChild);
			 }
			
			 FileUtils.writeDocumentToFile(_classpathFile,classpathDom);

			/* 对.project文件进行排序 */
			// 打开.project文件
			File _projectFile = new File(layersSourceRoot,".project");
			Document projectDom = FileUtils.readFileToDocument(_projectFile);
			Element linkedResourcesEl = (Element)projectDom.selectSingleNode("//linkedResources");
			
			// .project links are reordered as layer_obj, layer_iny, layer_ent, then links whose
			// name starts app_, plg_, ext_. Other links are left out when the children are
			// re-added.
			List<Element> nameEls = linkedResourcesEl.selectNodes(".//name");
			ArrayList<Element> linkChildEls = new ArrayList<Element>();
			Element linkObjEl = (Element)linkedResourcesEl.selectSingleNode("./link[name='layer_obj_classes']");
			if(linkObjEl != null){
				linkChildEls.add(linkObjEl);
			}
			Element linkInyEl = (Element)linkedResourcesEl.selectSingleNode("./link[name='layer_iny_classes']");
			if(linkInyEl != null){
				linkChildEls.add(linkInyEl);
			}
			Element linkEntEl = (Element)linkedResourcesEl.selectSingleNode("./link[name='layer_ent_classes']");
			if(linkEntEl != null){
				linkChildEls.add(linkEntEl);
			}
			String nameValue = "";
			for(Element nameEl : nameEls){
				nameValue = nameEl.getText();
				if(nameValue.startsWith("app_")){
					linkChildEls.add(nameEl.getParent());
				}
			}
			for(Element nameEl : nameEls){
				nameValue = nameEl.getText();
				if(nameValue.startsWith("plg_")){
					linkChildEls.add(nameEl.getParent());
				}
			}
			for(Element nameEl : nameEls){
				nameValue = nameEl.getText();
				if(nameValue.startsWith("ext_")){
					linkChildEls.add(nameEl.getParent());
				}
			}
			
			List<Element> resourcesChilds = linkedResourcesEl.elements();
			// An empty linkedResources returns without writing .project.
			if(resourcesChilds.size() == 0){
				return;
			}
			for(Element resourcesChild : resourcesChilds){
				linkedResourcesEl.remove(resourcesChild);
			}
			for(Element linkChild : linkChildEls){
				linkedResourcesEl.add(linkChild);
			}
			FileUtils.writeDocumentToFile(_projectFile,projectDom);
		 }
	}
}
