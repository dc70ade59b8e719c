/*
 * Holds a java.sql.Date reduced to its day. Null and SysDateHelper.dateNull() both map to
 * dateNull(); any other value is rebuilt from toLocalDate(), which drops the time of day.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.gotmodel.util.SysDateHelper;

import java.sql.Date;

/**
 * 日期值：只保留日期部分，空值为SysDateHelper.dateNull()
 */
public class DravedorDate {

    private Date value;

    public DravedorDate(Date value)
    {
        if (value == null || SysDateHelper.dateNull().equals(value))
            this.value = SysDateHelper.dateNull();
        else
            this.value = Date.valueOf(value.toLocalDate());
    }

    public Date getValue()
    {
        return value;
    }
}
