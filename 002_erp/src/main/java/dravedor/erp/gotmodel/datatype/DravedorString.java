/*
 * Holds a string normalised by the rules of a GOT String DataType. The no-arg constructor finds
 * the DataType whose id matches the runtime class and copies its size, trim, case and regex
 * settings into the protected fields. Every setValue then runs format with those settings.
 * formatValue applies the same steps to a table field's own settings, with no regex check. An
 * invalid value throws a WARN ERPException, so value keeps what it held before.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Property_ChangeCase;
import dravedor.erp.gotmodel.gotnode.GOT_Property_Trim;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import org.apache.commons.lang.StringUtils;

public class DravedorString {

    /**
     * 根据数据类型标识创建数据类型对象
     * 子类（层中的DataType类）创建时读取其GOT DataType的字符串属性
     */
    public DravedorString()
    {
        String dataTypeId = GOTHelper.getEntityId(getClass());
        GOT_DataType dataType = ObjectContainer.getInstance(GOTManager.class).getDataType(dataTypeId);
        // Throws ERROR when the class has no DataType or its DataType is not String, because the
        // cast below needs a GOT_DataTypeString.
        if (dataType == null || dataType.getDravedorDataType() != DravedorDataType.TypeString)
        {
            throw new ERPException(ERPExceptionType.ERROR, String.format("%s类数据类型与GOT DataType【%s】数据类型不一致",
                    this.getClass().getName(), dataTypeId));
        }
        GOT_DataTypeString dataTypeString = (GOT_DataTypeString) dataType;
        this.StringSize = dataTypeString.getStringSize();
        this.Trim = dataTypeString.getTrim();
        this.ChangeCase = dataTypeString.getChangeCase();
        this.Regular = dataTypeString.getRegular();
    }

    public DravedorString(String value)
    {
        // Runs the lookup first so the settings are loaded before setValue formats the input.
        this();
        setValue(value);
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = format(value, StringSize, Trim, ChangeCase, Regular);
    }

    /**
     * 按未继承DataType的表字段自身的属性格式化字段值
     */
    public static String formatValue(GOT_Table.TableFieldString tableField, String value)
    {
        return format(value, tableField.getStringSize(), tableField.getTrim(), tableField.getChangeCase(), null);
    }

    private static String format(String value, int stringSize, GOT_Property_Trim trim, GOT_Property_ChangeCase changeCase, String regular)
    {
        // Null becomes the empty string and skips every later step.
        if (value == null)
            return "";
        // A missing Trim setting, Empty and LeftRight all strip both ends. Left and Right strip
        // one side through StringUtils with a null strip set, which means whitespace. Any other
        // value keeps the spaces.
        if (trim == null || trim == GOT_Property_Trim.Empty || trim == GOT_Property_Trim.LeftRight)
            value = value.trim();
        else if (trim == GOT_Property_Trim.Left)
            value = StringUtils.stripStart(value, null);
        else if (trim == GOT_Property_Trim.Right)
            value = StringUtils.stripEnd(value, null);

        if (changeCase == GOT_Property_ChangeCase.UpperCase)
            value = value.toUpperCase();
        else if (changeCase == GOT_Property_ChangeCase.LowerCase)
            value = value.toLowerCase();

        // Size is checked after trimming and case change. With StringSize 5, "  abcde " passes as
        // "abcde" and "abcdef" throws. A size of 0 or less means no limit.
        if (stringSize > 0 && value.length() > stringSize)
            throw new ERPException(ERPExceptionType.WARN, String.format("字符串【%s】长度%d超过最大长度%d", value, value.length(), stringSize));
        // String.matches must match the whole value, and an empty value is not tested. With
        // Regular "[0-9]+", "" passes and "12a" throws.
        if (StringUtils.isNotBlank(regular) && value.length() > 0 && !value.matches(regular))
            throw new ERPException(ERPExceptionType.WARN, String.format("字符串【%s】不符合格式%s", value, regular));
        return value;
    }

    /**
     * 数据类型对象有效值
     */
    private String value = "";
    /**
     * 最大长度
     */
    protected int StringSize;
    /**
     * 去掉空格方式
     */
    protected GOT_Property_Trim Trim;
    /**
     * 大小写转换方式
     */
    protected GOT_Property_ChangeCase ChangeCase;
    /**
     * 正则表达式
     */
    protected String Regular;
}
