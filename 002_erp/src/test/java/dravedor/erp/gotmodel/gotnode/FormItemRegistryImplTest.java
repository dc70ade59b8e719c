/*
 * Tests registering plugin form items with FormItemRegistryImpl. Each test parses the customer
 * editor form from Dom4jFormParserTest into a new GOTManager and registers that manager in
 * ObjectContainer for the registry to use. One test checks that a button is injected into the form
 * design under the General group, between the AccountNum editor and Save, with its declared and
 * default properties. The other checks that an item whose id already exists in the form is refused
 * and not recorded.
 */
package dravedor.erp.gotmodel.gotnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition.FormItemType;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FormItemRegistryImplTest {

	GOT_Form form;

	@BeforeEach
	void loadForm() {
		GOTManager gotManager = new GOTManager();
		form = (GOT_Form) gotManager.parseEntity(Dom4jFormParserTest.custForm(Dom4jFormParserTest.EDITOR));
		gotManager.putEntity(form);
		ObjectContainer.registerInstance(GOTManager.class, gotManager);
	}

	/**
	 * The button declares Label and AuthorityLevel Edit but no ButtonType, so the test below sees
	 * the default Normal.
	 */
	static FormItemDefinition approveButton(String id, String name) {
		return new FormItemDefinition("acme.crm", "40000001", FormItemType.Button, id, name, "i2", "i3")
				.addProperty(new GOTProperty("Label", "审批"))
				.addProperty(new GOTProperty("AuthorityLevel", "Edit"));
	}

	@Test
	void pluginButtonIsInjectedAfterItsSibling() {
		FormItemRegistryImpl registry = new FormItemRegistryImpl();
		registry.registerFormItem(approveButton("p1", "Approve"));

		FormDesign.FormItem_Button button = (FormDesign.FormItem_Button) form.getFormDesign().getFormItemByName("Approve");
		assertEquals("General", button.getParentFormItem().getName());
		assertEquals(GOT_Property_AuthorityLevel.Edit, button.getAuthorityLevel());
		assertEquals(GOT_Property_ButtonType.Normal, button.getButtonType());
		String xml = form.getEntityXml();
		// Comparing positions in the form XML shows Approve placed after the AccountNum editor and
		// before Save.
		assertTrue(xml.indexOf("name=\"Approve\"") > xml.indexOf("name=\"AccountNum\" createdLayer=\"sys\" modifiedLayer=\"sys\" type=\"StringEditor\""));
		assertTrue(xml.indexOf("name=\"Approve\"") < xml.indexOf("name=\"Save\""));
		assertEquals(1, registry.getFormItems("40000001").size());
	}

	@Test
	void itemWithAnExistingIdIsRefused() {
		FormItemRegistryImpl registry = new FormItemRegistryImpl();
		// The id i4 already exists in the parsed form, so registration throws and the registry
		// keeps no item for form 40000001.
		ERPException e = assertThrows(ERPException.class, () -> registry.registerFormItem(approveButton("i4", "Approve")));
		assertTrue(e.getMessage().contains("存在相同@id的FormItem"), e.getMessage());
		assertEquals(0, registry.getFormItems("40000001").size());
	}
}
