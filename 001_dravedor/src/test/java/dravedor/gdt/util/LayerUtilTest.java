/*
 * LayerUtil.isFormBase must be true only for a "base" package directly under a form in a forms
 * package. A datasource's base or a tables base must give false.
 */
package dravedor.gdt.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LayerUtilTest {

	@Test
	void formBasePackageIsRecognised() {
		// CodeVerify: 二次开发方法不能调用FormBase类的instance方法
		assertTrue(LayerUtil.isFormBase("dravedor.erp.layers.sys.forms.CustForm.base"));
		assertFalse(LayerUtil.isFormBase("dravedor.erp.layers.sys.forms.CustForm.datasource.base"));
		assertFalse(LayerUtil.isFormBase("dravedor.erp.layers.sys.tables.base"));
	}
}
