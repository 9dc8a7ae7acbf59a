/*
 * One dynamic report that serves both as an xUtils row in ts_dynamic_report and as a Gson object
 * for server JSON. Fields with SerializedName use snake_case JSON keys, while the others use their
 * Java field names as keys. The *_str and time_* strings have no Column annotation, so xUtils
 * never stores them; they hold only what Gson reads from JSON. Boxed Integer, Float and Double
 * fields can be null, which keeps an absent value apart from zero. A subclass in model.db reuses
 * the same table.
 */
package com.zaltanix.ship.model.report;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * 动态报告（正午/航行/锚泊/靠泊/离港/位置/报警）
 */
@Table(name = "ts_dynamic_report")
public class DynamicReport implements Serializable {

    /**
     * 自增主键
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int autoId;

    /**
     * 卫星发送的报文Id
     */
    @Column(name = "union_id")
    private long unionId;

    /**
     * The server-side id, stored as text. It is not the table key, so nothing in the schema stops
     * two rows from having the same reportId, and callers must look it up before inserting a
     * server copy.
     */
    @SerializedName("report_id")
    @Column(name = "report_id")
    private String reportId;

    /**
     * 0离港 1正午 2航行 3锚泊 4靠泊 5位置 6报警
     */
    @SerializedName("report_type")
    @Column(name = "report_type")
    private Integer reportType;

    /**
     * The voyage id is stored as text, while DbVoyagePlan keys voyages by a long, so matching the
     * two needs a conversion.
     */
    @SerializedName("voyage_id")
    @Column(name = "voyage_id")
    private String voyageId;

    /**
     * 1草稿 2发送中 3已发送 4失败 5删除中 6已删除
     */
    @Column(name = "send_status")
    private int sendStatus;

    /**
     * Has a setter but no getter, and without SerializedName, Gson uses the key userId.
     */
    @Column(name = "user_id")
    private String userId;

    /**
     * 报告时间
     */
    @Column(name = "time")
    private Date time;

    /**
     * insertTime and updateTime are local Date columns that nothing here fills, so callers must
     * set them before saving.
     */
    @Column(name = "insert_time")
    private Date insertTime;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * 纬度，1/600000度
     */
    @Column(name = "lat")
    private Double lat;

    /**
     * 经度，1/600000度
     */
    @Column(name = "lon")
    private Double lon;

    /**
     * Float wrappers stay null when the JSON omits the key, so an unset course or speed can be
     * told apart from 0.
     */
    @Column(name = "course")
    private Float course;

    @Column(name = "speed")
    private Float speed;

    /**
     * voyageTime and voyageDistance arrive under voyage_time and voyage_distance and stay null if
     * the JSON omits them.
     */
    @SerializedName("voyage_time")
    @Column(name = "voyage_time")
    private Float voyageTime;

    @SerializedName("voyage_distance")
    @Column(name = "voyage_distance")
    private Float voyageDistance;

    /**
     * dayFO, dayDO and dayFW are nullable Floats keyed in snake_case JSON; the casing of the Java
     * names has no effect on the JSON key.
     */
    @SerializedName("day_fo")
    @Column(name = "day_fo")
    private Float dayFO;

    @SerializedName("day_do")
    @Column(name = "day_do")
    private Float dayDO;

    @SerializedName("day_fw")
    @Column(name = "day_fw")
    private Float dayFW;

    /**
     * A nullable Float that is null when load_unload_weight is missing from the JSON.
     */
    @SerializedName("load_unload_weight")
    @Column(name = "load_unload_weight")
    private Float loadUnloadWeight;

    /**
     * A status separate from sendStatus; it is boxed and carried in JSON under the key status.
     */
    @Column(name = "status")
    private Integer status;

    /**
     * rpm and the Integer fields after it are nullable; unboxing an unset one into an int throws a
     * NullPointerException.
     */
    @Column(name = "rpm")
    private Integer rpm;

    /**
     * maxDisplacement and minDisplacement are independent nullable columns, and nothing checks
     * that max is at least min.
     */
    @SerializedName("max_displacement")
    @Column(name = "max_displacement")
    private Integer maxDisplacement;

    @SerializedName("min_displacement")
    @Column(name = "min_displacement")
    private Integer minDisplacement;

    /**
     * pressure, windSpeed and swellHeight are nullable Integers with no unit or range check here.
     */
    @Column(name = "pressure")
    private Integer pressure;

    @SerializedName("wind_speed")
    @Column(name = "wind_speed")
    private Integer windSpeed;

    @SerializedName("swell_height")
    @Column(name = "swell_height")
    private Integer swellHeight;

    /**
     * -1表示无
     */
    @SerializedName("wind_course")
    @Column(name = "wind_course")
    private Integer windCourse;

    /**
     * -1表示无
     */
    @SerializedName("swell_course")
    @Column(name = "swell_course")
    private Integer swellCourse;

    /**
     * eap, weather, remark and enb are free-text columns stored as given.
     */
    @Column(name = "eap")
    private String eap;

    @Column(name = "weather")
    private String weather;

    @Column(name = "remark")
    private String remark;

    @SerializedName("anchor_name")
    @Column(name = "anchor_name")
    private String anchorName;

    @SerializedName("berth_name")
    @Column(name = "berth_name")
    private String berthName;

    @Column(name = "enb")
    private String enb;

    /**
     * The Date fields from here on have no SerializedName, so Gson maps them under their Java
     * field names, while server times arrive in the string fields below.
     */
    @Column(name = "eta_date")
    private Date etaDate;

    /**
     * anchorTime and the other Date columns are nullable and are not checked against each other,
     * so no ordering between them is enforced.
     */
    @Column(name = "anchor_time")
    private Date anchorTime;

    @Column(name = "etb_date")
    private Date etbDate;

    @Column(name = "berth_time")
    private Date berthTime;

    @Column(name = "load_unload_time")
    private Date loadUnloadTime;

    @Column(name = "ect")
    private Date ect;

    @Column(name = "etdb")
    private Date etdb;

    @Column(name = "cargo_time")
    private Date cargoTime;

    @Column(name = "un_berthing_time")
    private Date unBerthingTime;

    /**
     * 服务器返回的时间（秒）
     */
    @SerializedName("eta_str")
    private String etaStr;

    /**
     * Like etaStr, these string fields lack Column, so xUtils never stores them, and a report read
     * from the database has them set to null.
     */
    @SerializedName("anchor_time_str")
    private String anchorTimeStr;

    @SerializedName("etb_str")
    private String etbStr;

    @SerializedName("berth_time_str")
    private String berthTimeStr;

    @SerializedName("ect_str")
    private String ectStr;

    @SerializedName("etdb_str")
    private String etdbStr;

    @SerializedName("cargo_time_str")
    private String cargoTimeStr;

    @SerializedName("un_berth_time_str")
    private String unBerthTimeStr;

    /**
     * The time_* strings are likewise JSON-only and can be read only through their getters.
     */
    @SerializedName("time_noon")
    private String timeNoon;

    @SerializedName("time_voyage")
    private String timeVoyage;

    @SerializedName("time_anchor")
    private String timeAnchor;

    @SerializedName("time_berth")
    private String timeBerth;

    @SerializedName("time_depart")
    private String timeDepart;

    /**
     * 0 on a new object until the database assigns the id on insert, since autoGen is true.
     */
    public int getAutoId() {
        return autoId;
    }

    public void setAutoId(int autoId) {
        this.autoId = autoId;
    }

    public long getUnionId() {
        return unionId;
    }

    /**
     * Set separately from reportId; the two ids are unrelated columns.
     */
    public void setUnionId(long unionId) {
        this.unionId = unionId;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    /**
     * May return null, for example when the JSON lacks report_type, and unboxing the result to an
     * int would then throw a NullPointerException.
     */
    public Integer getReportType() {
        return reportType;
    }

    public void setReportType(Integer reportType) {
        this.reportType = reportType;
    }

    public String getVoyageId() {
        return voyageId;
    }

    public void setVoyageId(String voyageId) {
        this.voyageId = voyageId;
    }

    /**
     * Primitive, so a new report reads 0, which is not one of the listed codes 1 to 6, until it is
     * set.
     */
    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Independent of insertTime and updateTime; nothing here copies one into another.
     */
    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(Date insertTime) {
        this.insertTime = insertTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * A raw value in units of 1/600000 degree, so 18000000.0 is 30 degrees; check for null, then
     * divide by 600000.0.
     */
    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * Uses the same scaling as lat, so 72000000.0 / 600000.0 = 120 degrees.
     */
    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public Float getCourse() {
        return course;
    }

    public void setCourse(Float course) {
        this.course = course;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public Float getVoyageTime() {
        return voyageTime;
    }

    public void setVoyageTime(Float voyageTime) {
        this.voyageTime = voyageTime;
    }

    public Float getVoyageDistance() {
        return voyageDistance;
    }

    public void setVoyageDistance(Float voyageDistance) {
        this.voyageDistance = voyageDistance;
    }

    public Float getDayFO() {
        return dayFO;
    }

    public void setDayFO(Float dayFO) {
        this.dayFO = dayFO;
    }

    public Float getDayDO() {
        return dayDO;
    }

    public void setDayDO(Float dayDO) {
        this.dayDO = dayDO;
    }

    public Float getDayFW() {
        return dayFW;
    }

    public void setDayFW(Float dayFW) {
        this.dayFW = dayFW;
    }

    public Float getLoadUnloadWeight() {
        return loadUnloadWeight;
    }

    public void setLoadUnloadWeight(Float loadUnloadWeight) {
        this.loadUnloadWeight = loadUnloadWeight;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getRpm() {
        return rpm;
    }

    public void setRpm(Integer rpm) {
        this.rpm = rpm;
    }

    public Integer getMaxDisplacement() {
        return maxDisplacement;
    }

    public void setMaxDisplacement(Integer maxDisplacement) {
        this.maxDisplacement = maxDisplacement;
    }

    public Integer getMinDisplacement() {
        return minDisplacement;
    }

    public void setMinDisplacement(Integer minDisplacement) {
        this.minDisplacement = minDisplacement;
    }

    public Integer getPressure() {
        return pressure;
    }

    public void setPressure(Integer pressure) {
        this.pressure = pressure;
    }

    public Integer getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(Integer windSpeed) {
        this.windSpeed = windSpeed;
    }

    public Integer getSwellHeight() {
        return swellHeight;
    }

    public void setSwellHeight(Integer swellHeight) {
        this.swellHeight = swellHeight;
    }

    /**
     * Null means the value was never set and -1 means none, so both cases must be checked before
     * treating the value as a direction.
     */
    public Integer getWindCourse() {
        return windCourse;
    }

    public void setWindCourse(Integer windCourse) {
        this.windCourse = windCourse;
    }

    /**
     * Has the same null and -1 cases as windCourse.
     */
    public Integer getSwellCourse() {
        return swellCourse;
    }

    public void setSwellCourse(Integer swellCourse) {
        this.swellCourse = swellCourse;
    }

    public String getEap() {
        return eap;
    }

    public void setEap(String eap) {
        this.eap = eap;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAnchorName() {
        return anchorName;
    }

    public void setAnchorName(String anchorName) {
        this.anchorName = anchorName;
    }

    public String getBerthName() {
        return berthName;
    }

    public void setBerthName(String berthName) {
        this.berthName = berthName;
    }

    public String getEnb() {
        return enb;
    }

    public void setEnb(String enb) {
        this.enb = enb;
    }

    public Date getEtaDate() {
        return etaDate;
    }

    public void setEtaDate(Date etaDate) {
        this.etaDate = etaDate;
    }

    public Date getAnchorTime() {
        return anchorTime;
    }

    public void setAnchorTime(Date anchorTime) {
        this.anchorTime = anchorTime;
    }

    public Date getEtbDate() {
        return etbDate;
    }

    public void setEtbDate(Date etbDate) {
        this.etbDate = etbDate;
    }

    public Date getBerthTime() {
        return berthTime;
    }

    public void setBerthTime(Date berthTime) {
        this.berthTime = berthTime;
    }

    public Date getLoadUnloadTime() {
        return loadUnloadTime;
    }

    public void setLoadUnloadTime(Date loadUnloadTime) {
        this.loadUnloadTime = loadUnloadTime;
    }

    public Date getEct() {
        return ect;
    }

    public void setEct(Date ect) {
        this.ect = ect;
    }

    public Date getEtdb() {
        return etdb;
    }

    public void setEtdb(Date etdb) {
        this.etdb = etdb;
    }

    public Date getCargoTime() {
        return cargoTime;
    }

    public void setCargoTime(Date cargoTime) {
        this.cargoTime = cargoTime;
    }

    public Date getUnBerthingTime() {
        return unBerthingTime;
    }

    public void setUnBerthingTime(Date unBerthingTime) {
        this.unBerthingTime = unBerthingTime;
    }

    /**
     * Returns the raw server text; nothing here converts it into etaDate, so callers must parse it
     * themselves.
     */
    public String getEtaStr() {
        return etaStr;
    }

    public String getAnchorTimeStr() {
        return anchorTimeStr;
    }

    public String getEtbStr() {
        return etbStr;
    }

    public String getBerthTimeStr() {
        return berthTimeStr;
    }

    public String getEctStr() {
        return ectStr;
    }

    public String getEtdbStr() {
        return etdbStr;
    }

    public String getCargoTimeStr() {
        return cargoTimeStr;
    }

    public String getUnBerthTimeStr() {
        return unBerthTimeStr;
    }

    /**
     * Raw text from the JSON key time_noon, and null on any report loaded from the database.
     */
    public String getTimeNoon() {
        return timeNoon;
    }

    public String getTimeVoyage() {
        return timeVoyage;
    }

    public String getTimeAnchor() {
        return timeAnchor;
    }

    public String getTimeBerth() {
        return timeBerth;
    }

    public String getTimeDepart() {
        return timeDepart;
    }
}
