/*
 * Adds nothing to DravedorDecimal; the class only carries the data type's name.
 */
package dravedor.erp.layers.sys.datatypes;

import dravedor.erp.gotmodel.datatype.DravedorDecimal;

public class DataType_Amount extends DravedorDecimal {
}
