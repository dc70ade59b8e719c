package dravedor.erp.gotmodel.gotnode;

/**
 * GOT实体内部节点（字段、索引、数据源、FormItem等）
 */
public abstract class GOT_Inner extends GOT_Node {

}
