/*
 * The Class entity kind: it adds no fields and only reports EntityType.Class.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * Class实体，classes目录下的XML文件，对应层中的Java类
 */
public class GOT_Class extends GOT_Entity {

	@Override
	public EntityType getEntityType() {
		return EntityType.Class;
	}
}
