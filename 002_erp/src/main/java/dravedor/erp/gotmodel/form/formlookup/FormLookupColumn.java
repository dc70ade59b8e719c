package dravedor.erp.gotmodel.form.formlookup;

import java.io.Serializable;

/**
 * 表单级弹出窗体列配置对象
 */
public class FormLookupColumn implements Serializable {
    /**
     * Each setter returns this, so a column is built in one chained expression, such as new
     * FormLookupColumn("code").setLabel("Code").setWidth(80).
     */
    private static final long serialVersionUID = 1L;

    public String dataField;                                                            //数据字段名称
    public String label;                                                                //标题
    public int displayLength;                                                           //标题字符长度
    public int width;                                                                   //列宽
    public String alignment;                                                            //对齐方式
    
    /**
     * 构造子
     * @param dataField 数据字段名称
     */
    public FormLookupColumn(String dataField) {
        // Only the data field is set here. label and alignment stay null, and width and
        // displayLength stay 0 until their setters are called.
        this.dataField = dataField;
    }

    /**
     * 设置标题
     * @param label 标题
     * @return 列配置对象
     */
    public FormLookupColumn setLabel(String label) {
        this.label = label;
        return this;
    }

    /**
     * 设置列宽
     * @param width 列宽
     * @return 列配置对象
     */
    public FormLookupColumn setWidth(int width) {
        this.width = width;
        return this;
    }

    /**
     * 设置标题字符长度
     * @param displayLength 字符长度
     * @return 列配置对象
     */
    public FormLookupColumn setDisplayLength(int displayLength) {
        this.displayLength = displayLength;
        return this;
    }

    /**
     * 设置是否关联取数
     * @param joinQuery 是否关联取数
     * @return 列配置对象
     */
    public FormLookupColumn joinQuery(boolean joinQuery) {
        this.joinQuery = joinQuery;
        return this;
    }

    /**
     * 设置对齐方式
     * @param alignment 对齐方式
     * @return 列配置对象
     */
    public FormLookupColumn setAlignment(String alignment) {
        this.alignment = alignment;
        return this;
    }

    /**
     * A column is not fetched through a join unless joinQuery(true) is called.
     */
    public boolean joinQuery = false;
}
