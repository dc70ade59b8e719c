package dravedor.erp.layers.sys.datatypes;

import dravedor.erp.gotmodel.datatype.DravedorDecimal;

/** 类型不一致：GOT中AccountNum为字符串DataType */
public class DataType_AccountNum extends DravedorDecimal {
}
