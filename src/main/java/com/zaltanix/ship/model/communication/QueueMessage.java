/*
 * Holds one entry for the send queue. The constructor fixes priority, time and receipt data, and
 * the content to send is attached afterwards through setters. respType and respStr have no
 * setters, so they keep their constructor values, while priority and time can still be changed
 * later.
 */
package com.zaltanix.ship.model.communication;

import java.util.List;
import java.util.Map;

/**
 * 发送队列消息，按str、stringList、url+map、bytes的顺序选择发送内容
 */
public class QueueMessage {

    /**
     * 优先级，见SendMessageQueue.Type
     */
    private int priorityType;

    /**
     * Set at construction and replaceable through setTime; its unit is whatever the creating code
     * passes in.
     */
    private long time;

    /**
     * 回执类型，见QueueMessageDispatch
     */
    private int respType;

    /**
     * 回执标识
     */
    private String respStr;

    private byte[] bytes;

    private String str;

    private List<String> stringList;

    private String url;

    private Map<String, String> map;

    /**
     * All content fields start null here; str, bytes, url and map are filled in later through
     * their setters.
     */
    public QueueMessage(int priorityType, long time, int respType, String respStr) {
        this.priorityType = priorityType;
        this.time = time;
        this.respType = respType;
        this.respStr = respStr;
    }

    public int getPriorityType() {
        return priorityType;
    }

    public void setPriorityType(int priorityType) {
        this.priorityType = priorityType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getRespType() {
        return respType;
    }

    public String getRespStr() {
        return respStr;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public String getStr() {
        return str;
    }

    public void setStr(String str) {
        this.str = str;
    }

    public List<String> getStringList() {
        return stringList;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
