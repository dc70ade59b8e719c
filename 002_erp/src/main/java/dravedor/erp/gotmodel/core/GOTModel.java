package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayeredObject;

/**
 * GOT模型对象（层中由GOT实体生成的表记录等类）的标记接口
 */
public interface GOTModel extends LayeredObject {

}
