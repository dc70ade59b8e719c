/*
 * Classifies Java package names and fully qualified class names of generated ERP entities by
 * business layer, and derives an entity's type, GOT name and hosting layer from them. Names follow
 * the pattern <solution>.layers.<layer>.<kind>. System layers live under BASEPACKAGE and are
 * checked against the layer chain. App, plg and ext packages are checked against the solutions,
 * plugins and extensions registered with the managers taken from ObjectContainer. Most helpers
 * call isLayerPackage or isBasePackage first and then test the segment after the layer token,
 * while the hosting lookups combine getEntityType, getEntityName and LayeredMonitor.getEntityInfo.
 * It also recognizes [Util]-annotated JDT methods and gives a layer's position in the chain that
 * starts at the root layer.
 */
package dravedor.gdt.util;

import com.ximpleware.VTDNav;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.core.LayeredMonitor;

import info.dravedor.utils.VTDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.IAnnotationBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;

/**
 * Holds only static helpers and no state of its own; each call fetches layer, solution, plugin and
 * extension definitions from ObjectContainer again, so results follow whatever those managers hold
 * at call time.
 */
public class LayerUtil {
	
	/**
	 * Method names handed out by getInstanceMthodName and getUtilsMethodName respectively.
	 */
	public static final String METHOD_NEWINSTANCE = "newInstance";
	public static final String METHOD_UTIL = "util";
	
	/**
	 * 判断指定的包名是否是业务层的包名。
	 * @param packageName	Java包名
	 * @return	如果是业务层的包名，则返回true，否则返回false。
	 */
	public static boolean isLayerPackage(String packageName) {
		// A null or blank name skips every branch and ends in false. The four branches are
		// exclusive and tried in order, so a name starting with BASEPACKAGE is judged only against
		// the system layer chain, even if it also contains .layers.app. or a similar token.
		if(StringHelper.isNotBlank(packageName)) {
			/*
			 * 系统内置业务层
			 */
			if(packageName.startsWith(BASEPACKAGE)) {
				/* 
				 * 获取当前最底层的业务层的信息。
				 */
				LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
				// The walk starts at getCurrentLayer and follows getLowerLayer links only, so a
				// layer that is registered but not reachable downward from the current one is
				// never accepted.
				LayerDefination layerDefination = layerDefinationManager.getCurrentLayer();
				while(layerDefination != null) {
					// Example: for layer vrk the prefix is dravedor.erp.layers.vrk, so
					// dravedor.erp.layers.vrk.tables matches below while
					// dravedor.erp.layers.vrk.tables.base does not, because the fixed kinds are
					// compared with equals.
					String layerPackagePrefix = "dravedor.erp.layers." + layerDefination.getLayerName();
					if((layerPackagePrefix + ".classes").equals(packageName)) {
						return true;
					}
					if((layerPackagePrefix + ".datatypes").equals(packageName)) {
						return true;
					}
					if((layerPackagePrefix + ".enums").equals(packageName)) {
						return true;
					}
					/* dravedor.erp.layers.vrk.forms.InventTable$1 */
					if(packageName.matches(layerPackagePrefix.replace(".", "\\.") + "\\.forms\\.[A-Za-z0-9_$]*$")) {
						return true;
					}
					// String.matches needs the whole name to match, so deeper packages such as a
					// datasource.base subpackage are rejected here.
					if(packageName.matches(layerPackagePrefix.replace(".", "\\.") + "\\.forms\\.[A-Za-z0-9_$]*\\.datasource")) {
						return true;
					}
					if((layerPackagePrefix + ".maps").equals(packageName)) {
						return true;
					}
					if((layerPackagePrefix + ".reports").equals(packageName)) {
						return true;
					}
					if((layerPackagePrefix + ".tables").equals(packageName)) {
						return true;
					}
					/* 获取下一层的业务层的信息。 */
					String lowerLayer = layerDefination.getLowerLayer();
					// The sentinel name marks the bottom of the chain; if getLayer yields null for
					// the lower layer, the while condition ends the loop as well.
					if("Dravedor_ERP_No_More_Layer".equals(lowerLayer)) {
						return false;
					} else {
						layerDefination = layerDefinationManager.getLayer(lowerLayer);
					}
				}
				return false;
			} else if(packageName.contains(String.format(".layers.%s.", "app"))) {
				SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
				List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
				for(SolutionDefinition solutionDefinition : solutions) {
					// Example: solution crm gives crm.layers.app, so crm.layers.app.classes
					// matches; the same kinds as in the system branch are accepted.
					String packagePrefix = String.format("%s.layers.%s", solutionDefinition.getSolutionName(), "app"); 
					if((packagePrefix + ".classes").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".datatypes").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".enums").equals(packageName)) {
						return true;
					}
					if(packageName.matches(packagePrefix.replace(".", "\\.") + "\\.forms\\.[A-Za-z0-9_$]*$")) {
						return true;
					}
					if(packageName.matches(packagePrefix.replace(".", "\\.") + "\\.forms\\.[A-Za-z0-9_$]*\\.datasource")) {
						return true;
					}
					if((packagePrefix + ".maps").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".reports").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".tables").equals(packageName)) {
						return true;
					}					
				}
			} else if(packageName.contains(String.format(".layers.%s.", "plg"))) {
				SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				List<SolutionPluginDefinition> solutionPluginDefinitions = solutionPluginDefinitionManager.getSolutionPlugins();
				for(SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
					// Plugin packages use the plugin's own name as the first segment, e.g.
					// pay.layers.plg.enums.
					String packagePrefix = String.format("%s.layers.%s", solutionPluginDefinition.getName(), "plg"); 
					if((packagePrefix + ".classes").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".datatypes").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".enums").equals(packageName)) {
						return true;
					}
					if(packageName.matches(packagePrefix.replace(".", "\\.") + "\\.forms\\.[A-Za-z0-9_$]*$")) {
						return true;
					}
					if(packageName.matches(packagePrefix.replace(".", "\\.") + "\\.forms\\.[A-Za-z0-9_$]*\\.datasource")) {
						return true;
					}
					if((packagePrefix + ".maps").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".reports").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".tables").equals(packageName)) {
						return true;
					}
				}
			} else if(packageName.contains(String.format(".layers.%s.", "ext"))) {
				SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
				List<SolutionExtensionDefinition> solutionExtensions = solutionExtensionDefinitionManager.getSolutionExtensions();
				for(SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
					// Extension packages are keyed by the name of the solution they extend, e.g.
					// crm.layers.ext.forms.CustTable, not by a name of the extension itself.
					String packagePrefix = String.format("%s.layers.%s", solutionExtensionDefinition.getSolutionDefinition().getSolutionName(), "ext"); 
					if((packagePrefix + ".classes").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".datatypes").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".enums").equals(packageName)) {
						return true;
					}
					if(packageName.matches(packagePrefix.replace(".", "\\.") + "\\.forms\\.[A-Za-z0-9_$]*$")) {
						return true;
					}
					if(packageName.matches(packagePrefix.replace(".", "\\.") + "\\.forms\\.[A-Za-z0-9_$]*\\.datasource")) {
						return true;
					}
					if((packagePrefix + ".maps").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".reports").equals(packageName)) {
						return true;
					}
					if((packagePrefix + ".tables").equals(packageName)) {
						return true;
					}
				}
			}
		}
		// Reached for blank input and whenever no layer, solution, plugin or extension prefix
		// produces a match.
		return false;
	}
	
	
	/**
	 * 判断指定的包名是否是系统内置或者扩展在系统内置业务层内部的基类的包名。
	 * @param packageName	Java包名
	 * @return	如果是系统内置业务层或扩展在系统内置业务层内部的基类的包名，则返回true，否则返回false。
	 */
	public static boolean isBasePackage(String packageName) {
		// Unlike isLayerPackage, the system branch does not consult the layer chain: any name
		// under BASEPACKAGE is accepted if its segment fits one of the base patterns.
		if(StringHelper.isNotBlank(packageName)) {
			if(packageName.startsWith(BASEPACKAGE)) {
				// The layer token is skipped by assuming it has exactly three characters (the
				// length of .layers.xxx.). Example: dravedor.erp.layers.sys.tables.base has
				// .layers. at index 12, so substring(24) gives tables.base. A name too short to
				// reach that index makes substring throw StringIndexOutOfBoundsException.
				String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());				
				if(packageSegment.matches("forms\\.[A-Za-z0-9_$]*\\.base")) {
					return true;
				}
				if(packageSegment.matches("forms\\.[A-Za-z0-9_$]*\\.datasource\\.base")) {
					return true;
				}
				if(packageSegment.matches("maps\\.[A-Za-z0-9_$]*\\.base")) {
					return true;
				}
				// Any segment starting with reports counts, including the reports package itself
				// and all its subpackages; classes.base and tables.base are also prefix tests,
				// unlike the full-match patterns for forms and maps.
				if(packageSegment.startsWith("reports")) {
					return true;
				}
				if(packageSegment.startsWith("classes.base")) {
					return true;
				}
				if(packageSegment.startsWith("tables.base")) {
					return true;
				}
			} else if(packageName.contains(String.format(".layers.%s.", "app"))) {
				SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
				List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
				for(SolutionDefinition solutionDefinition : solutions) {
					String packagePrefix = String.format("%s.layers.%s", solutionDefinition.getSolutionName(), "app");
					// Only names starting with a registered solution's app prefix are examined;
					// others let the loop continue and the method ends with false.
					if(packageName.startsWith(packagePrefix)) {
						String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());																	
						if(packageSegment.matches("forms\\.[A-Za-z0-9_$]*\\.base")) {
							return true;
						}
						if(packageSegment.matches("forms\\.[A-Za-z0-9_$]*\\.datasource\\.base")) {
							return true;
						}
						if(packageSegment.matches("maps\\.[A-Za-z0-9_$]*\\.base")) {
							return true;
						}
						if(packageSegment.startsWith("reports")) {
							return true;
						}
						if(packageSegment.startsWith("classes.base")) {
							return true;
						}
						if(packageSegment.startsWith("tables.base")) {
							return true;
						}
					}
				}
			} else if(packageName.contains(String.format(".layers.%s.", "plg"))) {
				SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				List<SolutionPluginDefinition> solutionPluginDefinitions = solutionPluginDefinitionManager.getSolutionPlugins();
				for(SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
					String packagePrefix = String.format("%s.layers.%s", solutionPluginDefinition.getName(), "plg");
					if(packageName.startsWith(packagePrefix)) {
						String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());																	
						if(packageSegment.matches("forms\\.[A-Za-z0-9_$]*\\.base")) {
							return true;
						}
						if(packageSegment.matches("forms\\.[A-Za-z0-9_$]*\\.datasource\\.base")) {
							return true;
						}
						if(packageSegment.matches("maps\\.[A-Za-z0-9_$]*\\.base")) {
							return true;
						}
						if(packageSegment.startsWith("reports")) {
							return true;
						}
						if(packageSegment.startsWith("classes.base")) {
							return true;
						}
						if(packageSegment.startsWith("tables.base")) {
							return true;
						}
					}
				}
			} else if(packageName.contains(String.format(".layers.%s.", "ext"))) {
				SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
				List<SolutionExtensionDefinition> solutionExtensions = solutionExtensionDefinitionManager.getSolutionExtensions();
				for(SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions) {
					String packagePrefix = String.format("%s.layers.%s", solutionExtensionDefinition.getSolutionDefinition().getSolutionName(), "ext");
					// The extension is matched through the name of its SolutionDefinition, as in
					// isLayerPackage.
					if(packageName.startsWith(packagePrefix)) {
						String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());																	
						if(packageSegment.matches("forms\\.[A-Za-z0-9_$]*\\.base")) {
							return true;
						}
						if(packageSegment.matches("forms\\.[A-Za-z0-9_$]*\\.datasource\\.base")) {
							return true;
						}
						if(packageSegment.matches("maps\\.[A-Za-z0-9_$]*\\.base")) {
							return true;
						}
						if(packageSegment.startsWith("reports")) {
							return true;
						}
						if(packageSegment.startsWith("classes.base")) {
							return true;
						}
						if(packageSegment.startsWith("tables.base")) {
							return true;
						}
					}
				}
			}
		}
		// Reached for blank input and for every name that fits no base pattern under a matching
		// prefix.
		return false;
	}
	
	/**
	 * 判断指定的包名是否是业务层的数据类型的包名。
	 * 业务层的数据类型包名必须在业务层的顶级包名下（如：dravedor.erp.layers.vrk），而不是其子包（dravedor.erp.layers.vrk.xxxx）
	 * @param packageName	Java包名
	 * @return	如果是业务层的包名，则返回true，否则返回false。
	 */
	public static boolean isDataTypePackage(String packageName) {
		if(isLayerPackage(packageName)) {
			// Uses the same three-character layer assumption; the segment must equal datatypes
			// exactly, so any subpackage of it fails.
			String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());
			if("datatypes".equals(packageSegment)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断指定的包名是否是业务层的数据表的包名。
	 * 业务层的数据表包名必须在业务层的顶级包名下（如：dravedor.erp.layers.vrk），而不是其子包（dravedor.erp.layers.vrk.xxxx）
	 * @param packageName	Java包名
	 * @return	如果是业务层的包名，则返回true，否则返回false。
	 */
	public static boolean isTablePackage(String packageName) {
		if(isLayerPackage(packageName)) {
			// Exact comparison, so tables.base is rejected here; isBaseTablePackage covers that
			// case.
			String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());
			if("tables".equals(packageSegment)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断指定的包名是否是业务层的数据类的包名。
	 * 业务层的数据类的包名必须在业务层的顶级包名下（如：dravedor.erp.layers.vrk），而不是其子包（dravedor.erp.layers.vrk.xxxx）
	 * @param packageName	Java包名
	 * @return	如果是业务层的包名，则返回true，否则返回false。
	 */
	public static boolean isClassPackage(String packageName) {
		if(isLayerPackage(packageName)) {
			// Exact comparison, so classes.base and deeper subpackages are rejected.
			String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());
			if("classes".equals(packageSegment)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断指定的包名是否是业务层的Form的包名。
	 * 业务层的Form的包名必须在业务层的顶级包名下（如：dravedor.erp.layers.vrk），而不是其子包（dravedor.erp.layers.vrk.xxxx）
	 * @param packageName	Java包名
	 * @return	如果是业务层的包名，则返回true，否则返回false。
	 */
	public static boolean isFormPackage(String packageName) {
		if(isLayerPackage(packageName)) {
			String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());
			// Needs at least one name character after forms., so forms. alone fails here even
			// though isLayerPackage accepts it; the $ anchor also rejects forms.X.datasource.
			if(packageSegment.matches("forms\\.[A-Za-z0-9_$]+$")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断指定的包名是否是业务层的FormDataSource的包名。
	 * 业务层的FormDataSource的包名必须在业务层的顶级包名下（如：dravedor.erp.layers.vrk），而不是其子包（dravedor.erp.layers.vrk.xxxx）
	 * @param packageName	Java包名
	 * @return	如果是业务层的包名，则返回true，否则返回false。
	 */
	public static boolean isFormDataSourcePackage(String packageName) {
		if(isLayerPackage(packageName)) {
			String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());
			// Matches only the datasource package directly under a form, e.g.
			// forms.InventTable.datasource.
			if(packageSegment.matches("forms\\.[A-Za-z0-9_$]+\\.datasource$")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断表是否是基础表
	 * @param packageName	Java包名
	 * @return	如果是基础表的包名，则返回true，否则返回false。
	 */
	public static boolean isBaseTablePackage(String packageName) {
		// Gating on isBasePackage keeps non-layer names away from the substring below.
		if(isBasePackage(packageName)) {
			String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());
			// Exact match: a subpackage of tables.base passes the prefix test in isBasePackage but
			// is rejected here.
			if("tables.base".equals(packageSegment)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断指定的包名是否是业务层的枚举的包名。
	 * 业务层的枚举包名必须在业务层的顶级包名下（如：dravedor.erp.layers.vrk），而不是其子包（dravedor.erp.layers.vrk.xxxx）
	 * @param packageName	Java包名
	 * @return	如果是业务层的包名，则返回true，否则返回false。
	 */
	public static boolean isEnumsPackage(String packageName) {
		if(isLayerPackage(packageName)) {
			String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());
			// Exact comparison with enums; subpackages fail.
			if("enums".equals(packageSegment)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断指定的包名是否是系统内置业务层或扩展在系统内置业务层内部的Form Base的包名。
	 * @param packageName	Java包名
	 * @return	如果是系统内置业务层或扩展在系统内置业务层内部的Form base的包名，则返回true，否则返回false。
	 */
	public static boolean isFormBase(String packageName) {
		if(isBasePackage(packageName)) {
			String packageSegment = packageName.substring(packageName.indexOf(".layers.") + ".layers.xxx.".length());
			// isBasePackage already tried this pattern, so this only narrows the result to form
			// base packages and drops datasource, maps, reports, classes and tables matches.
			if(packageSegment.matches("forms\\.[A-Za-z0-9_$]*\\.base")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断对象的扩展是否是在其定义的业务层进行的。
	 * 即判断该FullyQualifiedName属于哪个业务层，
	 * 再判断该层是否就是该实体的宿主业务层。
	 * @param typeFullyQualifiedName	完全限定名称
	 * @return	如果在其定义的业务层进行扩展，则返回true，否则返回false。
	 */
	public static boolean isHostingHighestLayer(String typeFullyQualifiedName) {
		// The name must contain a dot, since its last segment is cut off as the simple type name
		// before the package test.
		if(StringUtils.isBlank(typeFullyQualifiedName)) return false;
		String packageName = typeFullyQualifiedName.substring(0, typeFullyQualifiedName.lastIndexOf("."));
		if(isLayerPackage(packageName)) {
			// The layer encoded in the name is compared with the layer that LayeredMonitor reports
			// as modifiedLayer for the entity.
			LayerDefination layerDefination = getLayerDefination(typeFullyQualifiedName);
			LayerDefination layerDefinationHostingEntity = getEntityHostingLayerDefination(typeFullyQualifiedName);
			// Missing hosting information counts as hosted in its own layer.
			if(layerDefinationHostingEntity == null) return true;
			if(layerDefination.getLayerName().equals(layerDefinationHostingEntity.getLayerName())) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 判断是否启用了数据区（Eclipse/dataarea.cfg的内容为true）
	 */
	public static boolean isDataArea() {
		// Any failure while locating or reading the file is swallowed and reported as false.
		try {
			final File DATA_AREA_CFG_FILE = new File(ProjectConstants.getBasePath(), "Eclipse/dataarea.cfg");
			if(!DATA_AREA_CFG_FILE.exists()) {
				return false;
			}
			
			String content = FileIO.load(DATA_AREA_CFG_FILE.getAbsolutePath());
			// Surrounding whitespace and a trailing newline are ignored, but the comparison is
			// case-sensitive, so TRUE yields false.
			if("true".equals(content.trim())) {
				return true;
			} else {
				return false;
			}
		} catch(Exception ex) {
			return false;
		}
	}
	
	/**
	 * 根据包名获取指定的Java实体类型所在的业务层级对象。
	 * @param name	实体类名称
	 * @return	返回层级对象。
	 */
	public static LayerDefination getLayerDefination(String name) {
		// Takes the token between .layers. and the next dot, of any length. Example:
		// dravedor.erp.layers.vrk.classes.Foo gives vrk. With no dot after the token, indexOf
		// returns -1 and substring throws.
		int index = name.indexOf(".layers.") + ".layers.".length();
		String layerName = name.substring(index, name.indexOf(".", index));
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		return layerDefinationManager.getLayer(layerName);
	}
	
	/**
	 * Reads the kind segment that follows a three-character layer token, up to the next dot, and
	 * maps it to an EntityType. Example: crm.layers.app.tables.CustTable yields tables, hence
	 * Table. An unlisted kind such as maps throws RuntimeException.
	 */
	public static EntityType getEntityType(String name) {
		EntityType entityType;
		
		String entityTypeString = name.substring(name.indexOf(".layers.") + ".layers.xxx".length() + 1, name.indexOf(".", name.indexOf(".layers.") + ".layers.xxx".length() + 1));
		if("classes".equals(entityTypeString)) {
			entityType = EntityType.Class;
		} else if("datatypes".equals(entityTypeString)) {
			entityType = EntityType.DataType;
		} else if("enums".equals(entityTypeString)) {
			entityType = EntityType.Enum;
		} else if("forms".equals(entityTypeString)) {
			entityType = EntityType.Form;
		} else if("menuitems".equals(entityTypeString)) {
			entityType = EntityType.MenuItem;
		} else if("reports".equals(entityTypeString)) {
			entityType = EntityType.Report;
		} else if("tables".equals(entityTypeString)) {
			entityType = EntityType.Table;
		} else {
			throw new RuntimeException(String.format("不支持的GOT实体类型：%s", name));
		}
		return entityType;
	}
	
	public static String getEntityName(String className) {
		String entityName = null;
		
		EntityType entityType = getEntityType(className);
		
		/* 获取实体名称 */
        String layer = className.substring(className.indexOf(".layers.") + ".layers.".length(), className.indexOf(".layers.") + ".layers.xxx".length());
        // The layer token is the three characters after .layers.; the second step drops the kind
        // segment. Example: dravedor.erp.layers.sys.datatypes.DataType_Amount leaves
        // DataType_Amount here.
        entityName = className.substring(className.indexOf(".layers.") + ".layers.xxx".length() + 1);
        entityName = entityName.substring(entityName.indexOf(".") + 1);
        
        // Per-kind trimming: DataType_Amount becomes Amount; base.BaseCustTable becomes CustTable
        // by cutting the 9 characters of base.Base; InventTable.InventTable from a form becomes
        // InventTable. Enums pass through unchanged, and non-base tables and classes keep their
        // name.
        switch(entityType) {
	        case DataType:
	        	entityName = entityName.substring("DataType_".length());
	        	break;
	        case Table:
	        	entityName = (entityName.startsWith("base.")) ? entityName.substring("base.Base".length()) : entityName;
	        	break;
	        case Form:
	        	entityName = entityName.substring(0, entityName.indexOf("."));
	        	break;
	        case MenuItem:
	        	entityName = entityName.substring("MenuItem_".length());
	        	break;
	        case Report:
	        	entityName = entityName.substring(0, entityName.indexOf("."));
	        	break;
	        case Class:
	        	entityName = (entityName.startsWith("base.")) ? entityName.substring("base.Base".length()) : entityName;
	        	break;
        }
        
		/*
		 * 如果在ext层找不到对应的实体定义，
		 * 则在扩展的GOT目录中查找名称以".<实体名称>"结尾的实体文件，
		 * 并以该文件名作为实体名称。
		 */
        if("ext".equals(layer)) {
        	// The segment before .layers. is the solution this extension belongs to.
        	String solutionName = className.substring(0, className.indexOf(".layers."));
        	
        	SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
        	SolutionExtensionDefinition solutionExtensionDefinition = solutionExtensionDefinitionManager.getSolutionExtension(solutionName);
        	// If the extension defines the entity under this exact name, the name is returned as
        	// is.
        	File entityFile = solutionExtensionDefinition.getEntityFile(entityType, entityName);
        	if(entityFile == null) {
        		String relativePath = null;
        		if(entityType == EntityType.Enum) {
        			relativePath = "datadictionary/enums";
        		} else if(entityType == EntityType.DataType) {
        			relativePath = "datadictionary/datatypes";
        		} else if(entityType == EntityType.Table) {
        			relativePath = "datadictionary/tables";
        		} else if(entityType == EntityType.Form) {
        			relativePath = "forms";
        		} else if(entityType == EntityType.MenuItem) {
        			relativePath = "menuitems";
        		} else if(entityType == EntityType.Menu) {
        			relativePath = "menus";
        		} else if(entityType == EntityType.Class) {
        			relativePath = "classes";
        		} else if(entityType == EntityType.Report) {
        			relativePath = "reports";
        		}
        		
        		/* 如果在ext层，则该实体有可能实现与相应的被ext扩展的实体，因此需要将实体名称修改一下。 */
        		SolutionExtensionLocator solutionExtensionLocator = ObjectContainer.getInstance(SolutionExtensionLocator.class);
				File solutionExtensionGOTDir = solutionExtensionLocator.getSolutionExtensionGOTDir(solutionName);
				
				// Only .xml files directly inside the kind's folder are listed; the first whose
				// base name (4 characters of .xml removed) ends with .<entityName> supplies the
				// name. Example: file crm.CustTable.xml turns CustTable into crm.CustTable. With
				// no match the plain name is returned.
				Collection<File> listFiles = FileUtils.listFiles(new File(solutionExtensionGOTDir, relativePath), new String[] {"xml"}, false);
				for(File file : listFiles) {
					if(file.getName().substring(0, file.getName().length() - 4).endsWith("." + entityName)) {
						entityName = file.getName().substring(0, file.getName().length() - 4);
						break;
					}
				}
        	}
        } else {
        	/* 如果是解决方案，则实体名称要加上解决方案名称 */
        	if(className.startsWith("dravedor.erp.layers.")) {
        		/* 如果该实体位于系统基础业务层 */
        	} else {
        		// Example: crm.layers.app.classes.Foo gives Foo, returned as crm.Foo; names under
        		// dravedor.erp.layers. keep the bare name.
        		String solutionName = className.substring(0, className.indexOf(".layers."));
        		entityName = new StringBuilder(solutionName).append(".").append(entityName).toString();
        	}
        }
        return entityName;
	}
	
	/**
	 * 获取指定的FullyQualifiedName的实体（对象）型在的业务层级对象，实体（对象）型可能会被上层的业务层进行扩展。
	 * 在这种情况下，该方法可以返回最顶层的业务层级对象。
	 * @param typeFullyQualifiedName		完全限定名称
	 * @return	业务层级对象，如果找不该层级对象，则返回null。
	 */
	public static LayerDefination getEntityHostingLayerDefination(String typeFullyQualifiedName) {
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		
		// Type and name come from getEntityType and getEntityName, so their three-character layer
		// assumption and their exceptions apply here too.
		EntityType entityType = getEntityType(typeFullyQualifiedName);
		String entityName = getEntityName(typeFullyQualifiedName);
		
		/* 
		 * 通过服务获得该实体的范定义。
		 * 如果该实体是应该用或者系统内置的，那么服务会返回该实体在应用或者系统内置算决方案中的范定义。
		 * 如果该实体是某个插件的或者其它解决方案的，那么服务会返回该实体在该解决方案中的范定义。
		 * 总之服务返回的范定义对应的解决方案，不会提升到再上面的解决方案中。
		 * 因此，该方法，如果希望返回同一应用里，其真正执行应该对应的实体范定义，建议使用：getHostingLayerFullyQualifiedName
		 */
		Optional<Map<String, String>> entityInfoOptional = LayeredMonitor.getEntityInfo(entityType, entityName);
		if(!entityInfoOptional.isPresent()) {
			return null;
		} else {
			// The result is the layer named by the monitor's modifiedLayer entry, not the layer
			// encoded in the name passed in.
			String hostingLayer = entityInfoOptional.get().get("modifiedLayer");
			return layerDefinationManager.getLayer(hostingLayer);
		}		
	}	
	
	/**
	 * 获取实体在其宿主业务层中的完全限定名称。
	 * @param typeFullyQualifiedName	完全限定名称
	 * @return	宿主业务层中的完全限定名称，如果找不到该实体的信息，则返回null。
	 */
	public static String getHostingLayerFullyQualifiedName(String typeFullyQualifiedName) {
		// prefix keeps everything up to and including .layers.; suffix starts right after the
		// three-character layer token and so begins with a dot. Example:
		// crm.layers.app.tables.CustTable gives crm.layers. and .tables.CustTable.
		String prefix = typeFullyQualifiedName.substring(0, typeFullyQualifiedName.indexOf(".layers.") + ".layers.".length());
		String suffix = typeFullyQualifiedName.substring(typeFullyQualifiedName.indexOf(".layers.") + ".layers.xxx".length());
		
		EntityType entityType = getEntityType(typeFullyQualifiedName);
		String entityName = getEntityName(typeFullyQualifiedName);
		
		/* 
		 * 通过服务获得该实体的范定义。
		 * 如果该实体是应该用或者系统内置的，那么服务会返回该实体在应用或者系统内置算决方案中的范定义。
		 * 如果该实体是某个插件的或者其它解决方案的，那么服务会返回该实体在该解决方案中的范定义。
		 * 总之服务返回的范定义对应的解决方案，不会提升到再上面的解决方案中。
		 */
		Optional<Map<String, String>> entityInfoOptional = LayeredMonitor.getEntityInfo(entityType, entityName);
		if(!entityInfoOptional.isPresent()) {
			return null;
		} else {
			String hostingLayer = entityInfoOptional.get().get("modifiedLayer");
			
			// For ext hosting of an entity created in a plugin, the plugin name in prefix is
			// replaced by the solution that plugin belongs to. Example: pay.layers.plg.classes.X,
			// with plugin pay in solution crm, becomes crm.layers.ext.classes.X.
			if(hostingLayer.equals("ext")) {
				String createdLayer = entityInfoOptional.get().get("createdLayer");
				if(createdLayer.equals("plg")) {
					String plguinName = typeFullyQualifiedName.substring(0, typeFullyQualifiedName.indexOf(".layers."));
					SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
					SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(plguinName);
					String solutionName = solutionPluginDefinition.getSolutionName();
					prefix = prefix.replace(plguinName, solutionName);
				}
			} else if(hostingLayer.equals("plg")) {
				String createdLayer = entityInfoOptional.get().get("createdLayer");
				// A plugin-hosted entity that was created in app keeps its original name
				// unchanged.
				if(createdLayer.equals("app")) {
					return typeFullyQualifiedName;
				}
			}
			// In all other cases only the layer token is swapped, e.g. modifiedLayer ext turns
			// crm.layers.app.tables.CustTable into crm.layers.ext.tables.CustTable.
			return new StringBuilder(prefix).append(hostingLayer).append(suffix).toString();
		}
	}
	
	/**
	 * 获取 GOT对象在创建时所在的业务层级对象。
	 * @param entityType	GOT实体类型对象
	 * @param entityName 	GOT实体名称
	 * @return	业务层级对象，如果找不该层级对象，则返回null。
	 */
	public static LayerDefination getEntityCreateLayerDefination(EntityType entityType, String entityName) {
		// If the located XML file does not exist, the result is null rather than an exception.
		File entityFile = getEntityXmlFile(entityType, entityName);
		
		if(entityFile.exists()) {
			VTDNav nav = VTDUtil.parse(entityFile);
			// The createdLayer attribute read through VTDUtil names the layer where the entity was
			// first created; LayerDefinationManager resolves that name.
			String createdLayer = VTDUtil.getAttributeValue(nav, "createdLayer");
			
			LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
			return layerDefinationManager.getLayer(createdLayer);
		} else {
			return null;
		}		
	}
	
	/**
	 * 获取指定GOT实体的xml文件
	 * @param entityType	GOT实体类型对象
	 * @param entityName 	GOT实体名称
	 * @return	返回xml文件对象
	 */
	private static File getEntityXmlFile(EntityType entityType, String entityName) {
		// Lookup is delegated entirely to the GOTLocator held by ObjectContainer.
		GOTLocator gotLocator = ObjectContainer.getInstance(GOTLocator.class);
		return gotLocator.getEntityFile(entityType, entityName);
	}
	
	/*
	 * [Util]
	 * public static xxx newInstance() {}
	 */
	public static String getInstanceMthodName() {
		return METHOD_NEWINSTANCE;
	}
	
	/*
	 * [Utils]
	 * public static xxx util() {}
	 */
	public static String getUtilsMethodName() {
		return METHOD_UTIL;
	}
	
	/**
	 * 返回Util annation的简单名称，不包含包名。
	 * @return	Util注解的简单名称
	 */
	public static String getUtilAnnotationName() {
		return "Util";
	}
	
	/**
	 * 判断是否是有[Util]注解的方法
	 * @param method	方法对象
	 * @return	如果是[Util]注解的方法，则返回true，否则返回false
	 * @throws JavaModelException 
	 */
	public static boolean isUtilMethod(IMethod method) throws JavaModelException {
		// IAnnotation names come from the source as written, so both the fully qualified name and
		// the simple name Util are accepted; getAnnotations may throw JavaModelException, which
		// propagates.
		for(IAnnotation annotation : method.getAnnotations()) {
			if("dravedor.erp.framework.core.Util".equals(annotation.getElementName()) || annotation.getElementName().equals(getUtilAnnotationName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断是否是有[Util]注解的方法
	 * @param methodBinding
	 * @return	如果是[Util]注解的方法，则返回true，否则返回false
	 */
	public static boolean isUtilMethod(IMethodBinding methodBinding) {
		// A null binding or annotation array means no [Util] annotation; bindings are resolved, so
		// only the qualified type name is compared.
		if(methodBinding == null || methodBinding.getAnnotations() == null) {
			return false;
		}
		for(IAnnotationBinding annotationBinding : methodBinding.getAnnotations()) {
			if("dravedor.erp.framework.core.Util".equals(annotationBinding.getAnnotationType().getQualifiedName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the chain from getRootLayer upward through getUpperLayer until the sentinel name,
	 * then returns layerName's position: 0 for the root, -1 if it is not in the chain. Example:
	 * chain a, b, c gives 1 for b.
	 */
	public static int getLayerLevel(String layerName) {
		List<String> layers = new ArrayList<>();
		
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDefination = layerDefinationManager.getRootLayer();
		
		while(true) {
			layers.add(layerDefination.getLayerName());
			String upperLayer = layerDefination.getUpperLayer();
			if(upperLayer.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			} else {
				layerDefination = layerDefinationManager.getLayer(upperLayer);
			}			
		}
		
		return layers.indexOf(layerName);
	}
	
	/**
	 * The trailing dot means dravedor.erp.layers by itself fails startsWith; as a compile-time
	 * constant, its place at the end of the class does not affect the methods above.
	 */
	public static final String BASEPACKAGE	= "dravedor.erp.layers.";
}
