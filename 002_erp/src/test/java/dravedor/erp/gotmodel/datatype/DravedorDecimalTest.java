/*
 * Registers three sys data types, two decimals with precision and rounding mode and one string.
 * Checks that DataType_ classes round values according to their GOT definition, and that a class
 * whose kind differs from its GOT data type is refused when constructed.
 */
package dravedor.erp.gotmodel.datatype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.TestGOTModel;
import dravedor.erp.layers.sys.datatypes.DataType_AccountNum;
import dravedor.erp.layers.sys.datatypes.DataType_Amount;
import dravedor.erp.layers.sys.datatypes.DataType_Price;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DravedorDecimalTest {

	static String dataType(String id, String name, String type, String properties) {
		return "<DataType id=\"" + id + "\" name=\"" + name + "\" type=\"" + type + "\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties>"
				+ properties + "</Properties></DataType>";
	}

	static String p(String name, String value) {
		return "<Property><Name>" + name + "</Name><Value>" + value + "</Value></Property>";
	}

	/**
	 * Sets the value and reads it back, so the result shows the rounding applied along the way.
	 */
	static BigDecimal round(DravedorDecimal decimal, String value) {
		decimal.setValue(value == null ? null : new BigDecimal(value));
		return decimal.getValue();
	}

	@BeforeAll
	static void model() {
		// Registered before any DataType_ class is constructed, because construction checks the
		// class against this model.
		TestGOTModel.register(
				dataType("20000101", "Amount", "Decimal", p("NumOfDecimals", "2") + p("RoundOff", "Down")),
				dataType("20000102", "Price", "Decimal", p("NumOfDecimals", "3") + p("RoundOff", "HalfEven")),
				dataType("20000103", "AccountNum", "String", p("StringSize", "20")));
	}

	@Test
	void valueIsRoundedByItsDataType() {
		assertEquals(new BigDecimal("1.23"), round(new DataType_Amount(), "1.239"));
		// HalfEven at three decimals: 2.1245 becomes 2.124 because 4 is even, while 2.1255 becomes
		// 2.126.
		assertEquals(new BigDecimal("2.124"), round(new DataType_Price(), "2.1245"));
		assertEquals(new BigDecimal("2.126"), round(new DataType_Price(), "2.1255"));
		// A null value reads back as zero with the type's two decimals; BigDecimal equals compares
		// scale, so the expected value must be 0.00 rather than 0.
		assertEquals(new BigDecimal("0.00"), round(new DataType_Amount(), null));
	}

	@Test
	void classOfAnotherDataTypeIsRefused() {
		// The model declares 20000103 as String, which the class does not match, so its
		// constructor throws with the data type id in the message.
		ERPException e = assertThrows(ERPException.class, DataType_AccountNum::new);
		assertTrue(e.getMessage().contains("数据类型与GOT DataType【20000103】数据类型不一致"), e.getMessage());
	}
}
