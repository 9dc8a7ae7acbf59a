/*
 * xUtils entity for one field of a report template in ts_report_temp_item, keyed by a
 * caller-assigned id and linked to its template by tempId. Each row describes one field: its name,
 * unit, required flag, value type, options and input limits such as regex and length.
 */
package com.zaltanix.ship.model.db;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 报告模板项
 */
@Table(name = "ts_report_temp_item")
public class DbReportTempItem {

    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    /**
     * tempId, order, catalog, regex and length have setters but no getters, so they are stored but
     * cannot be read back through this class.
     */
    @Column(name = "temp_id")
    private int tempId;

    /**
     * order is an SQL keyword, so hand-written queries must quote this column name.
     */
    @Column(name = "order")
    private int order;

    @Column(name = "name")
    private String name;

    @Column(name = "unit")
    private String unit;

    /**
     * A new item defaults to not required.
     */
    @Column(name = "required")
    private boolean required;

    /**
     * coordinate/float/integer/text/datetime/option/textarea
     */
    @Column(name = "type")
    private String type;

    @Column(name = "code")
    private String code;

    /**
     * An int whatever type says, so a text or datetime item cannot hold a non-numeric default
     * here.
     */
    @Column(name = "default_value")
    private int defaultValue;

    /**
     * 选项JSON数组
     */
    @Column(name = "options")
    private String options;

    @Column(name = "hint")
    private String hint;

    @Column(name = "catalog")
    private String catalog;

    /**
     * Stored only as a pattern string; nothing here compiles or applies it.
     */
    @Column(name = "regex")
    private String regex;

    @Column(name = "length")
    private int length;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTempId(int tempId) {
        this.tempId = tempId;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getHint() {
        return hint;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
