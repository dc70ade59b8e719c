/*
 * Report entity whose label is its own non-blank label, or otherwise the entity name; its entity
 * type is Report.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang.StringUtils;

/**
 * 报表实体，reports目录下的XML文件，对应层中的Report_&lt;报表名&gt;类
 */
public class GOT_Report extends GOT_Entity {
	protected String label;

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label))
			return label;
		return getName();
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Report;
	}
}
