/*
 * Builds a fresh GOTManager from entity XML strings, parsing and storing each in the given order,
 * then registers it as the GOTManager instance in ObjectContainer.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;

/**
 * 测试用：以给定的实体XML建立GOTManager并注册到ObjectContainer
 */
public class TestGOTModel {

	public static GOTManager register(String... entityXmls) {
		GOTManager gotManager = new GOTManager();
		for (String entityXml : entityXmls)
			gotManager.putEntity(gotManager.parseEntity(entityXml));
		ObjectContainer.registerInstance(GOTManager.class, gotManager);
		return gotManager;
	}
}
