/*
 * Reminder area row in ts_user_area, with Chinese and English names and the content that is
 * announced. MainActivity looks an area up by the numeric id at the front of an event record and
 * shows its content.
 */
package com.zaltanix.ship.model.area;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 用户提醒区域
 */
@Table(name = "ts_user_area")
public class UserArea {

    /**
     * The id comes from the data rather than the database, so saving with the same id overwrites
     * the row.
     */
    @SerializedName("id")
    @Column(name = "id", isId = true, autoGen = false)
    private int id;
    @SerializedName("name_zh")
    @Column(name = "name_zh")
    private String nameZH;
    @SerializedName("name_en")
    @Column(name = "name_en")
    private String nameEN;
    /**
     * 提醒内容
     */
    @SerializedName("content")
    @Column(name = "content")
    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNameZH() {
        return nameZH;
    }

    public void setNameZH(String nameZH) {
        this.nameZH = nameZH;
    }

    public String getNameEN() {
        return nameEN;
    }

    public void setNameEN(String nameEN) {
        this.nameEN = nameEN;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
