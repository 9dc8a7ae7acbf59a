/*
 * Reply for the contact list. The key r holds a Result with two lists: the ship groups, each
 * carrying its own members, and the individual contacts as User entries.
 */
package com.zaltanix.ship.model.request;

import com.google.gson.annotations.SerializedName;
import com.zaltanix.ship.model.User;

import java.util.List;

public class Contacts extends BaseResponse {

    /**
     * Null when r is missing, so read getResult before reaching for groups or contacts.
     */
    @SerializedName("r")
    private Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    /**
     * Holds both lists side by side, and nothing here removes a User who appears in a group and
     * also in contacts.
     */
    public static class Result {
        /**
         * 群组列表
         */
        @SerializedName("groups")
        private List<GroupContact> groups;
        /**
         * 联系人列表
         */
        @SerializedName("contacts")
        private List<User> contacts;

        public List<GroupContact> getGroups() {
            return groups;
        }

        public void setGroups(List<GroupContact> groups) {
            this.groups = groups;
        }

        /**
         * Null when the contacts key is absent, as opposed to an empty list sent as [].
         */
        public List<User> getContacts() {
            return contacts;
        }

        public void setContacts(List<User> contacts) {
            this.contacts = contacts;
        }
    }
}
