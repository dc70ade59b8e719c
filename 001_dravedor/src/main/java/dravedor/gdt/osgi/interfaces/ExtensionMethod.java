package dravedor.gdt.osgi.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Reads and edits a class's methods. Overloads are told apart by the params array, and by
 * methodSign where a method takes one.
 */
public interface ExtensionMethod {
	
	/**
	 * 获取某类已通过override实现功能的方法 
	 * @param className类名
	 * @param methodPrefix 方法前缀，在不知道方法名的情况下，通过前缀来智能的搜索方法
	 * @param methodSign 方法签名
	 * @return
	 * @throws Exception
	 */
	List<Map<String, Object>> getTypeImplementMethods(String className, String methodPrefix, String methodSign) throws Exception;
	
	/**
	 * 获取某类未通过override实现功能的方法
	 * 例如： 一个类继承自Composite类，Composite有3个方法a,b,c，如果在这个类中有a和c的override方法，
	 *        那么Composite中b方法就是一个未实现的方法，而a,c就是实现的方法
	 * @param className
	 * @param methodPrefix
	 * @param methodSign
	 * @return
	 * @throws Exception
	 */
	List<Map<String, Object>> getTypeUnImplementMethods(String className, String methodPrefix, String methodSign) throws Exception;
	
	/**
	 * 根据方法签名，在类中复写方法
	 * @param className 类名
	 * @param methodName 方法名
	 * @param methodSign 方法签名
	 * @param params 参数类型的简单名称
	 * @param returnType 返回值类型的简单名称
	 * @return
	 * @throws Exception
	 */
	boolean overrideMethod(String className, String methodName, String methodSign, String[] params, String returnType) throws Exception;
	
	/**
	 *  打开某方法对应的编辑器，并打开到该方法
	 * @param className
	 * @param methodName
	 * @param params
	 * @return
	 * @throws Exception
	 */
	boolean openMethodInEditor(String className, String methodName, String[] params) throws Exception;
	/**
	 * The method is picked by class, name and parameter types, as in openMethodInEditor, so only
	 * the matching overload is targeted.
	 */
	boolean deleteMethod(String className, String methodName, String[] params) throws Exception;
	
}
