/*
 * Reply to login: r holds UserInfo, the signed-in user's profile with identity, job, company,
 * contact, ship and avatar fields, all read from snake_case keys as strings. The class only
 * carries data. Its getters and setters pass each value through without checks, so any key missing
 * from the reply leaves its field null.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse {

    /**
     * Named userInfo in Java but still bound to r like the other replies, so the profile sits
     * beside error_code at the same level.
     */
    @SerializedName("r")
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * A plain bean that Gson fills through its implicit no-argument constructor; none of its
     * fields are validated here.
     */
    public static class UserInfo {
        /**
         * A string field, so a JSON number sent as id is still accepted and stored as its text.
         */
        @SerializedName("id")
        private String id;
        @SerializedName("name")
        private String name;
        /**
         * 职位
         */
        @SerializedName("position")
        private String position;
        @SerializedName("department")
        private String department;
        /**
         * company_id and company_id_c are read from separate keys, and neither is derived from the
         * other here.
         */
        @SerializedName("company_id")
        private String companyId;
        @SerializedName("company_name")
        private String companyName;
        @SerializedName("mail")
        private String mail;
        @SerializedName("mobile")
        private String mobile;
        @SerializedName("ship_name")
        private String shipName;
        /**
         * Bound to ship_mmsi; the upper-case MMSI appears only in the Java names, not in the JSON
         * key.
         */
        @SerializedName("ship_mmsi")
        private String shipMMSI;
        /**
         * 公司标识（存为偏好 c）
         */
        @SerializedName("company_id_c")
        private String companyIdC;
        /**
         * Stored exactly as sent; nothing here loads or checks the image it refers to.
         */
        @SerializedName("head_image")
        private String headImage;

        /**
         * Returns the string unchanged, so an id sent as a number comes back as its decimal text.
         */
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

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public String getCompanyId() {
            return companyId;
        }

        public void setCompanyId(String companyId) {
            this.companyId = companyId;
        }

        public String getCompanyName() {
            return companyName;
        }

        public void setCompanyName(String companyName) {
            this.companyName = companyName;
        }

        public String getMail() {
            return mail;
        }

        public void setMail(String mail) {
            this.mail = mail;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getShipName() {
            return shipName;
        }

        public void setShipName(String shipName) {
            this.shipName = shipName;
        }

        public String getShipMMSI() {
            return shipMMSI;
        }

        public void setShipMMSI(String shipMMSI) {
            this.shipMMSI = shipMMSI;
        }

        public String getCompanyIdC() {
            return companyIdC;
        }

        public void setCompanyIdC(String companyIdC) {
            this.companyIdC = companyIdC;
        }

        public String getHeadImage() {
            return headImage;
        }

        public void setHeadImage(String headImage) {
            this.headImage = headImage;
        }
    }
}
