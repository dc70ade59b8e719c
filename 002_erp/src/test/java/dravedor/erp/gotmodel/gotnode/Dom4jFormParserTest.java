/*
 * Builds a customer form as GOT XML and parses its root element with Dom4jFormParser. The form has
 * a CustTable data source, a CustTrans data source joined to it by a normal and a fixed relation
 * item, and a tab holding an editor and a button. The first test checks the parsed form, its data
 * sources, joins and item tree; the second removes the editor's DropDownMode and expects parsing
 * to fail. Only the editor properties vary between the tests, passed in as the argument of
 * custForm.
 */
package dravedor.erp.gotmodel.gotnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItem;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemFixed;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDataSourceRoot;
import dravedor.erp.gotmodel.gotnode.GOT_Form.FormDesign;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

class Dom4jFormParserTest {

	static String p(String name, String value) {
		return "<Property><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	/**
	 * Adds attributes such as refentityid, refinnerid or innerid, which tie the property to
	 * another GOT entity or to a node inside one.
	 */
	static String p(String name, String value, String refAttributes) {
		return "<Property " + refAttributes + "><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	/**
	 * The type attribute is written only when type is not null; data sources and the form pass
	 * null.
	 */
	static String node(String tag, String id, String name, String type, String properties, String children) {
		return "<" + tag + " id=\"" + id + "\" name=\"" + name + "\" createdLayer=\"sys\" modifiedLayer=\"sys\""
				+ (type == null ? "" : " type=\"" + type + "\"") + "><Properties>" + properties + "</Properties>" + children + "</" + tag + ">";
	}

	/** 客户Form：CustTable数据源，CustTrans数据源延迟关联CustTable，一个页签下有编辑框和按钮 */
	static String custForm(String editorProperties) {
		// Both fields point at table 30000001 through refentityid, and at its fields tf1 and tf2
		// through refinnerid.
		String custFields = node("FormDataSourceField", "f1", "AccountNum", "String",
				p("Field", "AccountNum", "refentityid=\"30000001\" refinnerid=\"tf1\"") + p("NotNull", "true"), "")
				+ node("FormDataSourceField", "f2", "CreditMax", "Decimal", p("Field", "CreditMax", "refentityid=\"30000001\" refinnerid=\"tf2\""), "");
		String cust = node("FormDataSource", "ds1", "CustTable", null,
				p("Table", "CustTable", "refentityid=\"30000001\"") + p("StartPosition", "First") + p("InsertAt", "End") + p("AllowEdit", "true"),
				"<FormDataSourceFields>" + custFields + "</FormDataSourceFields><FormDataSourceRelation/>");
		// The Normal item links CustTrans.AccountNum (tt1) to the parent's AccountNum (tf1); the
		// Fixed item ties Posted to the value 1.
		String relation = node("FormDataSourceRelationItem", "r1", "r1", "Normal",
				p("Field", "AccountNum", "refentityid=\"30000002\" refinnerid=\"tt1\"") + p("ParentField", "AccountNum", "refentityid=\"30000001\" refinnerid=\"tf1\""), "")
				+ node("FormDataSourceRelationItem", "r2", "r2", "Fixed", p("Field", "Posted", "refentityid=\"30000002\" refinnerid=\"tt2\"") + p("Value", "1"), "");
		// JoinSource names CustTable and refers to it by innerid ds1, and JoinType Delayed sets
		// the relation type.
		String trans = node("FormDataSource", "ds2", "CustTrans", null,
				p("Table", "CustTrans", "refentityid=\"30000002\"") + p("JoinSource", "CustTable", "innerid=\"ds1\"") + p("JoinType", "Delayed")
						+ p("StartPosition", "First") + p("InsertAt", "End"),
				"<FormDataSourceFields>" + node("FormDataSourceField", "f3", "AccountNum", "String", p("Field", "AccountNum", "refentityid=\"30000002\" refinnerid=\"tt1\""), "")
						+ "</FormDataSourceFields><FormDataSourceRelation>" + relation + "</FormDataSourceRelation>");
		// Item tree: Tab i1 holds TabPage General i2, which holds the AccountNum editor i3 and the
		// Save button i4.
		String items = node("FormItem", "i1", "Tab", "Tab", "",
				node("FormItem", "i2", "General", "TabPage", p("Layout", "Vertical") + p("Label", "概要"),
						node("FormItem", "i3", "AccountNum", "StringEditor", editorProperties, "")
								+ node("FormItem", "i4", "Save", "Button", p("AuthorityLevel", "Edit") + p("ButtonType", "Submit"), "")));
		return node("Form", "40000001", "CustForm", null, p("Title", "客户") + p("FormType", "Main"),
				"<FormDataSources name=\"FormDataSources\">" + cust + trans + "</FormDataSources>"
						+ "<FormDesign name=\"Design\"><Properties>" + p("Width", "800") + p("Layout", "Vertical") + "</Properties>" + items + "</FormDesign>");
	}

	/**
	 * The editor's data source is ds1 and it extends table field tf1; DropDownMode is the property
	 * that the second test removes.
	 */
	static final String EDITOR = p("DataSource", "CustTable", "innerid=\"ds1\"") + p("Extends", "AccountNum", "refentityid=\"30000001\" refinnerid=\"tf1\"")
			+ p("DropDownMode", "Normal") + p("ReturnLookup", "Value") + p("SearchMode", "Contains");

	static GOT_Form parse(String xml) throws Exception {
		// The parser is handed the document's root element, so the text must have the Form element
		// as its root.
		return new Dom4jFormParser().parser(DocumentHelper.parseText(xml).getRootElement());
	}

	@Test
	void parsesDataSourcesRelationsAndFormItems() throws Exception {
		GOT_Form form = parse(custForm(EDITOR));

		assertEquals("40000001", form.getId());
		assertEquals(GOT_Property_FormType.Main, form.getFormType());
		assertEquals("客户", form.getFormTitle());
		// The parsed form keeps its XML text, which starts at the Form element.
		assertTrue(form.getEntityXml().startsWith("<Form"));

		List<FormDataSource> dataSources = form.getFormDataSources();
		assertEquals(2, dataSources.size());
		FormDataSourceRoot cust = (FormDataSourceRoot) form.getFormDataSourceByName("CustTable");
		// A data source without JoinSource gets relation type None.
		assertEquals(GOT_Property_RelationType.None, cust.getRelationType());
		assertTrue(cust.isAllowEdit());
		// A data source field of type Decimal is built as the Decimal field subclass.
		assertTrue(cust.getDataSourceFieldByName("CreditMax") instanceof FormDataSource.FormDataSourceFieldDecimal);
		// Fields can also be found by the table field id taken from refinnerid.
		assertEquals("AccountNum", cust.getDataSourceFieldByTableFieldId("tf1").getName());

		FormDataSourceRoot trans = (FormDataSourceRoot) form.getFormDataSource("ds2");
		assertEquals(GOT_Property_RelationType.Delayed, trans.getRelationType());
		// The innerid ds1 resolves to the very object parsed for the CustTable data source.
		assertSame(cust, trans.getRelationSource());
		List<FormDataSourceRelationItem> relationItems = trans.getFormDataSourceRelationItems();
		// Relation items keep document order: the Normal item first, the Fixed item second.
		assertEquals("AccountNum", ((FormDataSourceRelationItemNormal) relationItems.get(0)).getParentFieldName());
		assertEquals("1", ((FormDataSourceRelationItemFixed) relationItems.get(1)).getValue());

		FormDesign design = form.getFormDesign();
		// getFormItems lists all four items across every level, while i1 has just one direct
		// child.
		assertEquals(4, design.getFormItems().size());
		FormDesign.FormItem_EditorString editor = (FormDesign.FormItem_EditorString) design.getFormItemByName("AccountNum");
		assertEquals("General", editor.getParentFormItem().getName());
		assertEquals(GOT_Property_DropDownMode.Normal, editor.dropDownMode);
		assertEquals(GOT_Property_ButtonType.QuerySubmit, ((FormDesign.FormItem_Button) design.getFormItem("i4")).getButtonType());
		assertEquals(1, design.getFormItem("i1").getChildFormItems().size());
	}

	@Test
	void editorWithoutDropDownModeIsRefused() {
		// The exact text produced by p("DropDownMode", "Normal") is cut from the editor
		// properties, and the other properties are kept.
		String editor = EDITOR.replace(p("DropDownMode", "Normal"), "");
		ERPException e = assertThrows(ERPException.class, () -> parse(custForm(editor)));
		// The message names the item by its id, i3.
		assertTrue(e.getMessage().contains("FormItem【i3】DropDownMode属性为空"), e.getMessage());
	}
}
