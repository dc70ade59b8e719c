package dravedor.erp.framework.core;

/**
 * 层控制对象工厂
 */
public interface LayeredObjectFactory {

	/**
	 * 构建层控制对象
	 * 
	 * @param modelClass {@link LayeredObject}的实现类
	 */
	Object newLayeredObject(Class<?> modelClass);
}
