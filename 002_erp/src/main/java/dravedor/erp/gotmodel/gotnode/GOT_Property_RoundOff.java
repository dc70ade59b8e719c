/*
 * Decimal rounding modes; Empty marks the setting as not set.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 小数舍入方式（Empty表示未设置，取继承的设置）
 */
public enum GOT_Property_RoundOff {
	Empty,
	HalfUp,
	HalfDown,
	HalfEven,
	Ceiling,
	Floor,
	Up,
	Down,
	UnNecessary
}
