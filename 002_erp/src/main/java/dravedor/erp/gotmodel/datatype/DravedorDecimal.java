/*
 * Wraps a BigDecimal whose scale and rounding mode come from a decimal data type in the GOT
 * metadata. The no-argument constructor looks up the data type by the entity id of the runtime
 * class, rejects any type that is not decimal, and copies its decimal count and rounding-mode name
 * into string fields. setValue then rescales each assigned value with those two settings, so the
 * constructor must fill them before setValue runs. The two-argument constructor takes the decimal
 * count directly and leaves the rounding mode unset.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeDecimal;

import java.math.BigDecimal;

public class DravedorDecimal {

    /**
     * 根据数据类型标识创建数据类型对象
     * 子类创建调用GongqiDecimal()
     */
    public DravedorDecimal()
    {
        // The runtime class is passed, so a subclass resolves its own data type rather than this
        // class's.
        String dataTypeId = GOTHelper.getEntityId(getClass());
        GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
        GOT_DataType dataType = manager.getDataType(dataTypeId);

        if (dataType.getDravedorDataType() != DravedorDataType.TypeDecimal)
        {
            throw new ERPException(ERPExceptionType.ERROR, String.format("%s类数据类型与GOT DataType【%s】数据类型不一致",
                    this.getClass().getName(), dataTypeId));
        }

        // The cast relies on the type check above, which throws ERPException first for any
        // non-decimal type.
        GOT_DataTypeDecimal dataTypeDecimal = (GOT_DataTypeDecimal) dataType;
        // Kept as a string and parsed back to an int on every setValue call.
        this.NumOfDecimals = Integer.toString(dataTypeDecimal.getNumOfDecimals());
        this.RoundOff = dataTypeDecimal.getRoundOff().name();
    }

    /**
     * 设置数据类型对象值
     * @param value 数据有效值
     */
    public DravedorDecimal(BigDecimal value)
    {
        // Chaining to the no-argument constructor fills NumOfDecimals and RoundOff before setValue
        // needs them.
        this();
        setValue(value);
    }

    /**
     * 获取数据类型对象值
     * @return 数据类型显示值
     */
    public BigDecimal getValue()
    {
        return value;
    }

    public void setValue(BigDecimal value)
    {
        if (value == null)
        {
            // A null value becomes zero at the configured scale, e.g. 0.00 when NumOfDecimals is
            // "2", which is also the count used when none was set.
            if (NumOfDecimals == null)
            	NumOfDecimals = "2";
            this.value = BigDecimal.ZERO.setScale(Integer.parseInt(NumOfDecimals), BigDecimal.ROUND_HALF_UP);
            return;
        }
        // HALF_UP is used when RoundOff is null or matches none of the names below, as after the
        // two-argument constructor.
        int intRoundOff = BigDecimal.ROUND_HALF_UP;
        if ("HalfUp".equals(RoundOff)) {
            intRoundOff = BigDecimal.ROUND_HALF_UP;
        } else if ("HalfDown".equals(RoundOff)) {
            intRoundOff = BigDecimal.ROUND_HALF_DOWN;
        } else if ("HalfEven".equals(RoundOff)) {
            intRoundOff = BigDecimal.ROUND_HALF_EVEN;
        } else if ("Ceiling".equals(RoundOff)) {
            intRoundOff = BigDecimal.ROUND_CEILING;
        } else if ("Floor".equals(RoundOff)) {
            intRoundOff = BigDecimal.ROUND_FLOOR;
        } else if ("Up".equals(RoundOff)) {
            intRoundOff = BigDecimal.ROUND_UP;
        } else if ("Down".equals(RoundOff)) {
            intRoundOff = BigDecimal.ROUND_DOWN;
        } else if ("UnNecessary".equals(RoundOff)) {
            intRoundOff = BigDecimal.ROUND_UNNECESSARY;
        }
        this.value = value;
        // NumOfDecimals must hold an integer string here; e.g. 1.235 with "2" and HalfUp becomes
        // 1.24, while UnNecessary throws ArithmeticException if digits would be dropped.
        this.value = this.value.setScale(Integer.parseInt(NumOfDecimals), intRoundOff);
    }

    /**
     * 数据类型对象有效值
     */
    private BigDecimal value;
    /**
     * 小数位数
     */
    protected String NumOfDecimals;
    /**
     * 舍入方式
     */
    protected String RoundOff;

	/**
	 * Skips the metadata lookup, so RoundOff stays null and setValue rounds HALF_UP.
	 */
	public DravedorDecimal(BigDecimal value, String numOfDecimals) {
		this.NumOfDecimals = numOfDecimals;
        setValue(value);
	}
}
