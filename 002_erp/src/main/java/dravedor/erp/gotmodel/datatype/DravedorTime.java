/*
 * Holds a java.sql.Time reduced to hours, minutes and seconds. Null and SysTimeHelper.timeNull()
 * map to timeNull(); other values are rebuilt through toLocalTime(), which drops milliseconds.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.sql.Time;

/**
 * 时间值：只保留时分秒，空值为SysTimeHelper.timeNull()
 */
public class DravedorTime {

    private Time value;

    public DravedorTime(Time value)
    {
        if (value == null || SysTimeHelper.timeNull().equals(value))
            this.value = SysTimeHelper.timeNull();
        else
            this.value = Time.valueOf(value.toLocalTime());
    }

    public Time getValue()
    {
        return value;
    }
}
