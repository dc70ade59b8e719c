package dravedor.erp.gotmodel.core;

/**
 * GOT模型对象（层中由GOT实体生成的表记录等类）的标记接口
 */
public interface GOTModel {

}
