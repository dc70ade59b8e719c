package dravedor.erp.gotmodel.cls;

import dravedor.erp.framework.core.LayeredObject;

/**
 * Class实体在层中生成的Java类的基类，其对象由LayeredObjectFactory以CGLIB子类创建，以便方案插件织入方法
 */
public abstract class DravedorClass implements LayeredObject {

}
