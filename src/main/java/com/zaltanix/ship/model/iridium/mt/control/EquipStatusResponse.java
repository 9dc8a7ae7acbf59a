/*
 * Holds a device status reply decoded through ParseByte tags. Six single-value status fields sit
 * at consecutive starts, 8 through 13, and are followed by two IMEI strings of length 15 each.
 * Every field is read and written only through its plain getter and setter.
 */
package com.zaltanix.ship.model.iridium.mt.control;

import com.zaltanix.ship.annotation.ParseByte;

public class EquipStatusResponse extends BaseMtControlResponse {


    /**
     * 设备安防状态
     * 0--opened(打开状态)
     * 1--closed(闭合状态)
     * */
    @ParseByte(start = 8)
    private int equipStatus;

    /**
     * 无线网络状态
     *0--offline(不可用)
     * 1--online(可用),
     * */
    @ParseByte(start = 9)
    private int netStatus;

    /**
     * 无线信号强度
     * 0--level_0
     * 1--level_1
     * 2--level_2
     * 3--level_3
     * 4--level_4
     * */
    @ParseByte(start = 10)
    private int signalIntensity;


    /**
     * GPS 信号强度
     * 0--level_0(无信号)
     * 1--level_1(信号差)
     * 2--level_2(信号弱)
     * 3--level_3(信号不强)
     * 4--level_4(信号强)
     * */
    @ParseByte(start = 11)
    private int gpsStatus;

    /**
     * int=4 电池电压* 10（小数保留一位）
     * */
    @ParseByte(start = 12)
    private int voltage;


    /**
     *
     * 4 供电状态：
     * 0：充电状态
     * 其他：未充电状态
     * */
    @ParseByte(start = 13)
    private int powerSupplyState;


    /**
     * 15位Byte IMEI1
     * */
    @ParseByte(start = 14,length = 15)
    private String imei1;

    /**
     * 15位Byte IMEI2
     * */
    @ParseByte(start = 29,length = 15)
    private String imei2;


    public int getEquipStatus() {
        return equipStatus;
    }

    public void setEquipStatus(int equipStatus) {
        this.equipStatus = equipStatus;
    }

    public int getNetStatus() {
        return netStatus;
    }

    public void setNetStatus(int netStatus) {
        this.netStatus = netStatus;
    }

    public int getSignalIntensity() {
        return signalIntensity;
    }

    public void setSignalIntensity(int signalIntensity) {
        this.signalIntensity = signalIntensity;
    }

    public int getGpsStatus() {
        return gpsStatus;
    }

    public void setGpsStatus(int gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    /**
     * Returns the raw scaled number, not volts. Going by the field's note, a stored 37 would read
     * as 3.7, so divide by 10 before display.
     */
    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }

    /**
     * Only 0 means charging. Any other value, not just 1, means not charging, so test for equality
     * with 0.
     */
    public int getPowerSupplyState() {
        return powerSupplyState;
    }

    public void setPowerSupplyState(int powerSupplyState) {
        this.powerSupplyState = powerSupplyState;
    }

    /**
     * The IMEI fields sit back to back: imei1 starts at 14 and spans 15, so it ends at 28, and
     * imei2 begins at 29 (14 + 15).
     */
    public String getImei1() {
        return imei1;
    }

    public void setImei1(String imei1) {
        this.imei1 = imei1;
    }

    public String getImei2() {
        return imei2;
    }

    public void setImei2(String imei2) {
        this.imei2 = imei2;
    }
}
