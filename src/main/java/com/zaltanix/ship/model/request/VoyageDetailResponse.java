/*
 * Reply for one voyage: Gson reads the object under "r" into VoyageDetail. Its fields are mostly
 * strings taken as sent, so callers convert times, status and amounts themselves. The times are in
 * seconds, unlike the millisecond strings used by the message classes.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

public class VoyageDetailResponse extends BaseResponse {

    /**
     * Null when the reply has no "r" key, so check it before reading any detail.
     */
    @SerializedName("r")
    private VoyageDetail voyageDetail;

    public VoyageDetail getVoyageDetail() {
        return voyageDetail;
    }

    public void setVoyageDetail(VoyageDetail voyageDetail) {
        this.voyageDetail = voyageDetail;
    }

    /**
     * 航次详情，时间为秒
     */
    public static class VoyageDetail {
        @SerializedName("name")
        private String name;
        @SerializedName("departure")
        private String departure;
        @SerializedName("arrival")
        private String arrival;
        /**
         * Seconds as a string; multiply by 1000 for a Java Date, so "60" becomes 60000 ms. The
         * voyage list reads the keys start_time and end_time instead, so a key change in one class
         * does not carry over to the other.
         */
        @SerializedName("start")
        private String start;
        @SerializedName("stop")
        private String stop;
        @SerializedName("status")
        private String status;
        @SerializedName("cargo")
        private String cargo;
        @SerializedName("cargo_type")
        private String cargoType;
        /**
         * 货物数量
         */
        @SerializedName("mount")
        private String mount;
        @SerializedName("reviewer")
        private String reviewer;
        /**
         * Kept as a string here, while CheckVoyage stores its review result as an int, so moving a
         * value between them needs Integer.parseInt.
         */
        @SerializedName("review_result")
        private String reviewResult;
        @SerializedName("review_opinion")
        private String reviewOpinion;
        /**
         * 是否有航线计划
         */
        @SerializedName("map_flag")
        private boolean mapFlag;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDeparture() {
            return departure;
        }

        public void setDeparture(String departure) {
            this.departure = departure;
        }

        public String getArrival() {
            return arrival;
        }

        public void setArrival(String arrival) {
            this.arrival = arrival;
        }

        public String getStart() {
            return start;
        }

        public void setStart(String start) {
            this.start = start;
        }

        public String getStop() {
            return stop;
        }

        public void setStop(String stop) {
            this.stop = stop;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getCargo() {
            return cargo;
        }

        public void setCargo(String cargo) {
            this.cargo = cargo;
        }

        public String getCargoType() {
            return cargoType;
        }

        public void setCargoType(String cargoType) {
            this.cargoType = cargoType;
        }

        public String getMount() {
            return mount;
        }

        public void setMount(String mount) {
            this.mount = mount;
        }

        public String getReviewer() {
            return reviewer;
        }

        public void setReviewer(String reviewer) {
            this.reviewer = reviewer;
        }

        public String getReviewResult() {
            return reviewResult;
        }

        public void setReviewResult(String reviewResult) {
            this.reviewResult = reviewResult;
        }

        public String getReviewOpinion() {
            return reviewOpinion;
        }

        public void setReviewOpinion(String reviewOpinion) {
            this.reviewOpinion = reviewOpinion;
        }

        /**
         * This is the only boolean in the model. A missing key leaves it false, and Gson reads a
         * JSON string with Boolean.parseBoolean, so only "true", in any case, sets it.
         */
        public boolean isMapFlag() {
            return mapFlag;
        }

        public void setMapFlag(boolean mapFlag) {
            this.mapFlag = mapFlag;
        }
    }
}
