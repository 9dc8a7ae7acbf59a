/*
 * Holds one binary payload with a timestamp, a priority and an optional list of expected
 * responses. Priority starts at 10. The response list stays null unless the three-argument
 * constructor or the setter provides one.
 */
package com.zaltanix.ship.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ByteMessage {

    /**
     * Every constructor keeps the default of 10 until setPriority is called.
     */
    private long priority = 10;
    private byte[] payLoad;

    private Date time;

    private List<ByteMessageResponse> responseList;

    public ByteMessage() {
    }

    public ByteMessage(Date time, byte[] data) {
        this.time = time;
        this.payLoad = data;
    }

    public ByteMessage(Date time, byte[] data, ByteMessageResponse response) {
        this.time = time;
        this.payLoad = data;
        // Wraps the single response in a new mutable list, so more responses can be added later.
        List<ByteMessageResponse> responses = new ArrayList<>();
        responses.add(response);
        this.responseList = responses;
    }

    public ByteMessage(byte[] data) {
        this.payLoad = data;
    }

    /**
     * Returns the stored array itself, so changes to it affect this message.
     */
    public byte[] getPayLoad() {
        return payLoad;
    }

    public void setPayLoad(byte[] payLoad) {
        this.payLoad = payLoad;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public List<ByteMessageResponse> getResponseList() {
        return responseList;
    }

    public void setResponseList(List<ByteMessageResponse> responseList) {
        this.responseList = responseList;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }
}
