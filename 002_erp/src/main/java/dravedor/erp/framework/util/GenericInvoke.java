/*
 * Builds and runs a reflective call to a method of a layered class node or table node, named by a
 * namespace and an entity name. A static factory creates the outer object, and the constructor
 * checks that the namespace is a known solution or plugin. obtainMethodInvoker then returns an
 * inner builder that collects parameter types and values in append order. Its invoke step looks up
 * the GOT entity and derives the class name from the entity's modified layer. It loads the class
 * with that layer's class loader, finds the method by name and the collected types, and gets a
 * target object from a static util or newInstance method. Finally it runs the call and turns any
 * DravedorRecord in the result into a map.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.ReflectionUtils;

/**
 * <b>功能：</b>框架内core层结点或其它应用结点的泛化调用类
 * <p><b>用法示例：</b><br>
 * <code><pre>
 *     Map<String, Object> basePageInfo = (Map<String, Object>)GenericInvoke
 * 	       .getTableInvoker("demo.app", "sample_table")                        //实例表结点对象
 *         .obtainMethodInvoker("execute")                                     //指定表结点方法
 *         .appendLongParameter(request.getPageNo())                           //传入方法参数
 *         .appendIntParameter(request.getPageSize())
 *         .appendStringParameter(request.getOrderByColumn())
 *         .appendStringParameter(request.getOrderByOrder())
 *         .invoke();
 * </pre></code>
 */

@Deprecated
public final class GenericInvoke {
	
	/**
	 * Set once by the constructor and read by every MethodInvoker made from this object, both to
	 * locate the entity and to fill error messages.
	 */
	private String namespaceId;
	private EntityType entityType;
	private String entityName;
	
	private GenericInvoke(String namespaceId, EntityType entityType, String entityName) {
		this.namespaceId = namespaceId;
		this.entityType = entityType;
		this.entityName = entityName;
		// Fails fast when namespaceId is neither a registered solution nor a registered plugin, so
		// no invoker ever exists for an unknown namespace.
		if (!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(namespaceId)
				&& !ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(namespaceId)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("应用或插件%s未找到", namespaceId));
		}
	}

	/**
	 * 指定类结点入口
	 * 
	 * @param namespaceId
	 * @param classesName
	 * @return
	 */
	public static GenericInvoke getClassesInvoker(String namespaceId, String classesName) {
		// The entity name is later joined with the namespace as namespaceId.entityName to find the
		// GOT entity.
		return new GenericInvoke(namespaceId, EntityType.Class, classesName);
	}
	
	/**
	 * 指定表结点入口
	 * 
	 * @param namespaceId
	 * @param tableName
	 * @return
	 */
	public static GenericInvoke getTableInvoker(String namespaceId, String tableName) {
		return new GenericInvoke(namespaceId, EntityType.Table, tableName);
	}
	
	/**
	 * 方法调用器
	 * 
	 */
	public class MethodInvoker {
		/**
		 * parameterTypes and parameterValues are parallel lists: index i of the types is used for
		 * the method lookup and index i of the values is the argument passed at that position.
		 */
		private String methodName;
		private List<Class<?>> parameterTypes;
		private List<Object> parameterValues; 
		
		MethodInvoker(String methodName) {
			this.methodName = methodName;
			this.parameterTypes = new ArrayList<>();
			this.parameterValues = new ArrayList<>();
		}
		
		/**
		 * 增加Class类参数
		 * 
		 * @param parameterValue
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendClassParameter(Class<?> parameterValue) {
			// Records Class.class as the declared type, so the target method must declare a Class
			// parameter at this position.
			return appendParameter(Class.class, parameterValue);
		}
		
		/**
		 * 增加Class类参数
		 * 
		 * @param className 类全名，或.classestype.classesname格式的层类名称
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendClassParameter(String className) {
			// The string is turned into a Class at append time by appendParameter(Class, Object),
			// not when invoke runs.
			return appendParameter(Class.class, className);
		}
		
		/**
		 * 增加String类参数
		 * 
		 * @param parameterValue 
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendStringParameter(String parameterValue) {
			return appendParameter(String.class, parameterValue);
		}
		
		/**
		 * 增加boolean类型参数
		 * 
		 * @param parameterValue 
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendBooleanParameter(boolean parameterValue) {
			// The primitive type is recorded rather than Boolean, so the lookup matches a method
			// declaring boolean; the value is autoboxed into the value list.
			return appendParameter(boolean.class, parameterValue);
		}
		
		/**
		 * 增加Boolean类型参数
		 * 
		 * @param parameterValue
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendBooleanParameter(Boolean parameterValue) {
			return appendParameter(Boolean.class, parameterValue);
		}
		
		/**
		 * 增加long类型参数
		 * 
		 * @param parameterValue
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendLongParameter(long parameterValue) {
			// Records long.class; use the Long overload when the target method declares the
			// wrapper type.
			return appendParameter(long.class, parameterValue);
		}
		
		/**
		 * 增加Long类型参数
		 * 
		 * @param parameterValue
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendLongParameter(Long parameterValue) {
			return appendParameter(Long.class, parameterValue);
		}
		
		/**
		 * 增加int类型参数
		 * 
		 * @param parameterValue
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendIntParameter(int parameterValue) {
			return appendParameter(int.class, parameterValue);
		}
		
		/**
		 * 增加Integer类型参数
		 * 
		 * @param parameterValue
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendIntParameter(Integer parameterValue) {
			return appendParameter(Integer.class, parameterValue);
		}

		/**
		 * <b>功能：</b>增加基本数据类型与字符串类参数
		 * @param parameterType Long、Integer、Boolean、Date、Time、String、long、int、boolean、Class等基本数据类型
		 * @param parameterValue
		 * @return 当前方法执行器实例
		 */
		public MethodInvoker appendParameter(String parameterType, Object parameterValue) {
			Objects.requireNonNull(parameterType, "方法参数类型不允许为空");
			final Class<?> parameterClass;
			// Each supported type is accepted by full name, simple name or primitive keyword:
			// "java.lang.Long" and "Long" give Long.class, while "long" gives long.class.
			if (Long.class.getName().equals(parameterType) || Long.class.getSimpleName().equals(parameterType)
					|| "long".equals(parameterType)) {
				parameterClass = "long".equals(parameterType) ? long.class : Long.class;
			} else if (Integer.class.getName().equals(parameterType) || Integer.class.getSimpleName().equals(parameterType)
					|| "int".equals(parameterType)) {
				parameterClass = "int".equals(parameterType) ? int.class : Integer.class;
			} else if (Boolean.class.getName().equals(parameterType) || Boolean.class.getSimpleName().equals(parameterType) 
					|| "boolean".equals(parameterType)) {
				parameterClass = "boolean".equals(parameterType) ? boolean.class : Boolean.class;
			} else if  (Date.class.getName().equals(parameterType) || Date.class.getSimpleName().equals(parameterType)){
				parameterClass = Date.class;
			} else if (Time.class.getName().equals(parameterType) || Time.class.getSimpleName().equals(parameterType)) {
				parameterClass = Time.class;
			} else if (String.class.getName().equals(parameterType) || String.class.getSimpleName().equals(parameterType)) {
				parameterClass = String.class;
			} else if (Class.class.getName().equals(parameterType) || Class.class.getSimpleName().equals(parameterType)) {
				parameterClass = Class.class;
			} else {
				// Any other name, for example "double" or "Map", is rejected.
				throw new ERPException(String.format("GenericInvoke调用方法参数类型不支持：%s", parameterType));
			}
			return appendParameter(parameterClass, parameterValue);
		}
		
		/**
		 * 增加方法参数
		 * 
		 * @param parameterType
		 * @param parameterValue
		 * @return
		 */
		public MethodInvoker appendParameter(Class<?> parameterType, Object parameterValue) {
			Objects.requireNonNull(parameterType, "方法参数类型不允许为空");
			// A String value with a Class type is resolved to a Class object here, so the stored
			// value is a Class.
			if (parameterType == Class.class && parameterValue instanceof String) {
				String valueText = (String)parameterValue;
				try {
					if (valueText.startsWith(".")) {
						// For a value ".A.B.C", the text between the first and second dots ("A")
						// names the LayerClassType and the rest ("B.C") is the class name given to
						// the layer class locator.
						LayerClassType classType = LayerClassType.valueOf(valueText.substring(1, valueText.indexOf(".", 1)));
						String className = valueText.substring(valueText.indexOf(".", 1) + 1);
						parameterValue = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(classType, className);
					} else {
						// Any string not starting with a dot is loaded as a full class name.
						parameterValue = ClassUtils.loadClass(valueText);
					}
				} catch (ClassNotFoundException e) {
					// parameterValue still holds the original string here, because the assignment
					// did not complete.
					throw new ERPException(String.format("调用%s应用%s方法参数类型%s不存在", namespaceId, methodName, parameterValue));
				}
			}
			// Append order defines argument order, so the append calls must follow the target
			// method's parameter order.
			parameterTypes.add(parameterType);
			parameterValues.add(parameterValue);
			return this;
		}

		/**
		 * 执行方法
		 * 
		 * <p>关于返回值：预计返回基础类型值或Map对象或List对象</p>
		 * 
		 * @return
		 */
		public Object invoke() {
			// 1.根据应用和类结点名称，查找Class节点实体
			GOT_Entity entity =  ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType,
					(namespaceId + "." + entityName));
			// An unknown entity name stops the call before any class loading.
			if (entity == null) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("GOT实体【%s  %s】未找到", entityType, (namespaceId + "." + entityName)));
			}
			String entityClassName;
			
			// 2.构建相应类的全路径（按修改层查找，因为可能会有扩展结点）
			if (entityType == EntityType.Class) {
				// The class name is namespace.layers.modifiedLayer.classes.entityName. When the
				// node was created in "plg" and modified in "ext", the prefix is the plugin's
				// solution name instead of the namespace.
				if ("plg".equals(entity.getCreatedLayer()) && "ext".equals(entity.getModifiedLayer())) {
					SolutionPluginDefinitionManager pdm = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
					SolutionPluginDefinition pluginDefinition = pdm.getSolutionPlugin(namespaceId);
					entityClassName = String.format("%s.layers.%s.classes.%s",
							pluginDefinition.getSolutionName(), entity.getModifiedLayer(), entityName);
				} else {
					entityClassName = String.format("%s.layers.%s.classes.%s",
						 namespaceId, entity.getModifiedLayer(), entityName);
				}
			} else if (entityType == EntityType.Table) {
				// Same rule for tables with a "tables" segment; for example "demo.app" modified in
				// "ext" with table "sample_table" gives demo.app.layers.ext.tables.sample_table.
				if ("plg".equals(entity.getCreatedLayer()) && "ext".equals(entity.getModifiedLayer())) {
					SolutionPluginDefinitionManager pdm = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
					SolutionPluginDefinition pluginDefinition = pdm.getSolutionPlugin(namespaceId);
					entityClassName = String.format("%s.layers.%s.tables.%s", 
							pluginDefinition.getSolutionName(), entity.getModifiedLayer(), entityName);
				} else {
					entityClassName = String.format("%s.layers.%s.tables.%s", 
						 namespaceId, entity.getModifiedLayer(), entityName);
				}
			} else {
				// Only class and table nodes can be invoked.
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("%s类型节点暂不支持泛化调用", entityType));
			}
			
			// 3.根据构建好的类全路径，利用节点的具体类加载器，加载节点类
			LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
					.getLayerClassLoader(entity.getModifiedLayer());
			// The loader is chosen by the modified layer, so an extended node's class is loaded
			// rather than the one from the creating layer.
			try {
				
				@SuppressWarnings("unchecked")
				Class<? extends DravedorClass> clazz =  (Class<? extends DravedorClass>)classLoader.loadClass(entityClassName);
				
				// 4.反射方式找到方法
				final Method method;
				try {
					// The lookup matches the collected declared types against the method's
					// parameters, and also searches superclasses.
					if (parameterTypes != null && !parameterTypes.isEmpty()) {
						method = ReflectionUtils.findMethod(clazz, methodName, parameterTypes.toArray(new Class[parameterTypes.size()]));						
					} else {
						method = ReflectionUtils.findMethod(clazz, methodName);
					}
					// Lets the call reach methods that are not public.
					method.setAccessible(true);
				} catch (Exception e) {
					// ERPException passes through unchanged; any other lookup failure is wrapped.
					if (e instanceof ERPException) {
						throw (ERPException)e;
					} else {
						throw new ERPException(ERPExceptionType.ERROR, e);
					}
				}
				
				Object entityClassObj;
				try {
					Method instanceMethod;
					// Methods marked @Util run on the object returned by the class's static
					// util(); all others run on a fresh object from the static newInstance(). Both
					// are called with a null target, so they must be static.
					if (method.isAnnotationPresent(Util.class)) {
						instanceMethod = clazz.getMethod("util", new Class[] {});
					} else {
						instanceMethod = clazz.getMethod("newInstance", new Class[] {});
					}
					entityClassObj = instanceMethod.invoke(null);
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException 
						| IllegalArgumentException | InvocationTargetException e) {
					throw new ERPException(ERPExceptionType.ERROR, 
							String.format("构造应用【%s %s %s】实例异常", namespaceId, entityType, entityName), e);
				}
		
				// 5.调用并获取返回值
				final Object[] params = convertParameters(method, parameterValues);
				
				// A null params array, returned for no-arg methods, is accepted by Method.invoke
				// as no arguments.
				Object result = method.invoke(entityClassObj, params);
				
				result = convertResult(result);
				return result;
				
			} catch (ClassNotFoundException e) {
				throw new ERPException(ERPExceptionType.ERROR, 
						String.format("应用【%s %s %s】实体类不存在", 
                        namespaceId, entityType, entityName), e);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException 
					| SecurityException e) {
				// An ERPException thrown inside the target method arrives as the cause of
				// InvocationTargetException; unwrapping it lets callers see the original error.
				if(e.getCause() != null && e.getCause() instanceof ERPException) {
					throw (ERPException)e.getCause();
				} else {
					throw new ERPException(ERPExceptionType.ERROR, e);					
				}
			}
		}
		
		/**
		 * 转换类型
		 * @param method
		 * @param parameterValues
		 * @return
		 */
		private Object[] convertParameters(Method method, List<Object> parameterValues) {
			final Class<?>[] parameterTypes = method.getParameterTypes();
			
			// Returns null only when both the method and the caller have no parameters.
			if ((parameterTypes == null || parameterTypes.length == 0) && (parameterValues == null || parameterValues.size() == 0)) {

				return null;// no-arg method

			} else {// non no-arg method.
				final Object[] args = new Object[parameterValues.size()];

				// 方法参数和client传来的参数不匹配，抛出一个参数个数异常
				if ((parameterTypes == null && parameterValues != null && parameterValues.size() > 0)
						|| 
					(parameterValues == null && parameterTypes != null && parameterTypes.length > 0)
						||
					(parameterTypes != null && parameterValues != null && 
						parameterTypes.length != parameterValues.size()))
					throw new ERPException(ERPExceptionType.ERROR, 
							String.format("应用【%s %s %s】调用方法【%s】参数数量错误", 
                                     namespaceId, entityType, entityName, method.getName()));

				for (int i = 0; i < parameterTypes.length; i++) {
					Class<?> parameterType = parameterTypes[i];
					Object value = parameterValues.get(i);
					
					// 参数类型为GongqiRecord或子类且参数值是Map时暂不转换，原样传入
					final boolean table = DravedorRecord.class.isAssignableFrom(parameterType);
					if (table) {
						boolean valueIsMap = value instanceof Map<?,?>;
					}
					
					// Each value is passed as is; Method.invoke unboxes wrapper values for
					// primitive parameters.
					args[i] = value;
				}
				return args;
			}
		}

		/**
		 * 对返回对象进行处理，转换成map或list[map]
		 * @param result
		 * @return
		 */
		private Object convertResult(Object result) {
			final Object convertedResult;
			
			// A single record becomes a map through castToMap.
			if (result instanceof DravedorRecord) {
				DravedorRecord tableResult = (DravedorRecord) result;
				convertedResult = tableResult.castToMap();
				
			} else if (result instanceof List<?>) { 
				// The list is changed in place through ListIterator.set and the same list object
				// is returned. Record elements are replaced by maps, while other elements stay as
				// they were.
				List<Object> list = (List<Object>) result;
				ListIterator<Object> iterator = list.listIterator();

				while (iterator.hasNext()) {
					Object object = iterator.next();
					if (object instanceof DravedorRecord) {

						Map<String, Object> map = ((DravedorRecord) object).castToMap();
						iterator.set(map);
					}
				}
				return result;
				
			} else {
				// Any other value, including null, is returned unchanged.
				convertedResult = result;
			}
			return convertedResult;
		}
	}
	
	/**
	 * 获取方法调用声明器
	 * 
	 * @param methodName
	 * @return
	 */
	public MethodInvoker obtainMethodInvoker(String methodName) {
		// Each call returns a new builder with empty parameter lists, bound to this object's
		// namespace and entity.
		return new MethodInvoker(methodName);
	}
}
