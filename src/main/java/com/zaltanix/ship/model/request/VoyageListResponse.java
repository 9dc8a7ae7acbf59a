/*
 * Reply listing voyages: Gson reads the array under "r" into Voyage entries, each holding id,
 * name, seconds-based times, ports and status, all as strings.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VoyageListResponse extends BaseResponse {

    /**
     * Null when "r" is absent; an empty array gives an empty list.
     */
    @SerializedName("r")
    private List<Voyage> result;

    public List<Voyage> getResult() {
        return result;
    }

    public void setResult(List<Voyage> result) {
        this.result = result;
    }

    /**
     * 航次，时间为秒
     */
    public static class Voyage {
        /**
         * The voyage id as text; CheckVoyage and NewPlan hold voyage ids as long, so matching them
         * needs Long.parseLong.
         */
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        /**
         * Seconds as a string; for example, "120" times 1000 gives 120000 ms for new Date(long).
         */
        @SerializedName("start_time")
        private String startTime;
        @SerializedName("end_time")
        private String endTime;
        @SerializedName("departure_port")
        private String departurePort;
        @SerializedName("arrival_port")
        private String arrivalPort;
        /**
         * Kept as a string; compare it with equals, not ==, since Gson creates new String objects.
         */
        @SerializedName("status")
        private String status;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getDeparturePort() {
            return departurePort;
        }

        public void setDeparturePort(String departurePort) {
            this.departurePort = departurePort;
        }

        public String getArrivalPort() {
            return arrivalPort;
        }

        public void setArrivalPort(String arrivalPort) {
            this.arrivalPort = arrivalPort;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }
    }
}
