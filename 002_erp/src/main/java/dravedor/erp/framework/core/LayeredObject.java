package dravedor.erp.framework.core;

/**
 * 层控制对象：由{@link LayeredObjectFactory}按所在层构建的对象（如表记录、Class实体）的标识接口
 */
public interface LayeredObject {
}
