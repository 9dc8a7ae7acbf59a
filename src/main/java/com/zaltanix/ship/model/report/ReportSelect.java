/*
 * Holds an icon resource id and a display name for one report choice; with no setters or
 * constructor, the fields can only be filled by reflection.
 */
package com.zaltanix.ship.model.report;

/**
 * 报告选择项
 */
public class ReportSelect {

    /**
     * 图标资源Id
     */
    private int imageSrc;

    private String name;

    public int getImageSrc() {
        return imageSrc;
    }

    public String getName() {
        return name;
    }
}
