/*
 * Shared app constants: millisecond intervals, date patterns, a course picker list,
 * private-network device hosts and ports, user role codes, and nested groups of keys and type
 * codes. The one method, address, rewrites a URL's host from a saved preference, so URLs built
 * through it pick up the override without the caller storing it.
 */
package com.zaltanix.ship.constant;

import android.text.TextUtils;

import com.zaltanix.ship.application.MyApplication;
import com.zaltanix.ship.util.SharedPreferencesUtils;

public class Constant {
    /**
     * Preference that, when set, replaces the host of every server and terminal address below.
     */
    public static final String SERVER_HOST = "server_host";

    /**
     * The SERVER_HOST preference is read on every call, so a change takes effect on the next URL
     * built. With no saved host, the address comes back unchanged.
     */
    public static String address(String address) {
        String host = SharedPreferencesUtils.getString(MyApplication.getContext(), SERVER_HOST, "");
        return TextUtils.isEmpty(host) ? address : address.replaceFirst("^(\\w+://)?[^/:]+", "$1" + host);
    }

    /**
     * The largest value, 24 × 60 × 60 × 1000 = 86,400,000, fits in an int. A span longer than
     * about 24.8 days would overflow it.
     */
    public static final int MAX_MESSAGE_SYNC_INTERVAL = 24 * 60 * 60 * 1000;
    public static final int MESSAGE_TIME_OUT = 3 * 60 * 1000;
    public static final int CHANGE_NETWORK_ALERT_INTERVAL = 10 * 60 * 1000;
    public static final int NONE_NETWORK_ALERT_INTERVAL = 10 * 60 * 1000;

    public static final String DYNAMIC_REPORT_TIME_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String SIMPLE_TIME_FORMAT = "MM-dd HH:mm";

    public static final String LOG_FILE_NAME = "loongshiplog";

    /**
     * Index 0 holds a prompt entry, not a direction. Indices 1 to 8 are the eight compass points,
     * clockwise from N.
     */
    public static final String[] COURSE = {"请选择", "N", "EN", "E", "ES","S", "WS", "W", "WN"};

    public static final String COMMON = "~";

    /**
     * These pairs are plain constants and do not pass through address().
     */
    public static final int PORT_VL200 = 8080;
    public static final String IP_ADDRESS_VL200 = "10.10.19.19";

    public static final int PORT_CONBOX = 8899;
    public static final String IP_ADDRESS_CONBOX = "10.10.100.254";

    /**
     * Role codes are strings. SHIP_USER is sent as the last field of the phone-info request in
     * HttpConstant.
     */
    public static final String SHIP_USER = "1";
    public static final String SHORE_USER = "2";

    /**
     * Nested holders group keys by use, so one name can appear in two groups, as
     * COMMUNICATION_RECEIPT does in MessageType and ConfirmationFlagType.
     */
    public static class ActivityRequestCode{
        public static final int WRITE_DYNAMIC_REPORT = 1;
        public static final int REFRESH_VOYAGE_INFO = 2;
    }

    public static class BundleKey{
        public static final String REPORT_TEMP_ID = "report_temp_id";
        public static final String REPORT_TEMP_NAME = "report_temp_name";
        public static final String REPORT_ID = "report_id";
        public static final String VOYAGE_NAME = "voyage_name";
        public static final String VOYAGE_INFO = "voyage_info";
        public static final String REPORT_INFO = "report_info";
        public static final String PUSH_FROM_USER = "push_from_user";
        public static final String PUSH_TYPE = "push_type";
        public static final String PUSH_USER_ID = "push_user_id";
        public static final String PUSH_GROUP_ID = "push_user_id";
        public static final String GROUP_CONTACTS_ID = "group_contacts_id";
        public static final String GROUP_CONTACTS_MODE = "group_contacts_mode";
        public static final String PUSH_SHIP_MMSI = "push_ship_mmsi";
        public static final String PUSH_FROM_SHIP = "push_from_ship";
        public static final String MESSAGE_TO_USER_ID = "to_user_id";
        public static final String MESSAGE_USER_ID = "user_id";
        public static final String GROUP_MSG_ID = "group_msg_id";
        public static final String MESSAGE_USER_INFO = "user_info";
        public static final String MODIFY_INFO = "modify_info";

        public static final String PHONE_NUMBER = "phone_number";
        public static final String FILE_NAME = "app_update_file_name";
        public static final String UPDATE_URL = "app_update_url";

        public static final String FORGET_PWD_ACCOUNT = "forget_pwd_account";
        public static final String FORGET_PWD_CODE = "forget_pwd_code";
    }

    public static class BroadcastAction{
        public static final String NEW_DATA_MESSAGE_BROADCAST = "new_data_message";
        public static final String INTERFACE_MESSAGE = "interface_message";
        public static final String NEW_MESSAGE = "new_message";
    }

    public static class ActivityResultKey{
        public static final String REPORT_UNION_ID = "report_union_id";
        public static final String AT_USER_LIST = "at_user_list";
    }

    public static class MessageType {
        public static final int STRING = 0;
        public static final int IMAGE = 1;
        public static final int CUSTOM = 2;
        public static final int VOICE = 3;

        public static final int BERTH = 4;
        public static final int ANCHOR = 5;
        public static final int STOP = 6;
        public static final int DEPARTURE = 7;
        public static final int LOCATION = 8;
        public static final int ALARM = 9;

        public static final int AREA_NOTIFY = 10;
        public static final int COMMUNICATION_RECEIPT = 11;
    }

    /**
     * Types 1 to 4 cover one-to-one traffic, and 5 to 7 are the group forms of message,
     * notification and confirmation.
     */
    public static class SocketPackageType {
        public static final int HEARTBEAT_PACKAGE = 1;
        public static final int MESSAGE_PACKAGE = 2;
        public static final int NOTIFICATION_PACKAGE = 3;
        public static final int CONFIRMATION = 4;

        public static final int GROUP_MESSAGE_PACKAGE = 5;
        public static final int GROUP_NOTIFICATION_PACKAGE = 6;
        public static final int GROUP_CONFIRMATION = 7;
    }

    /**
     * These flags are two-character zero-padded strings, compared with equals. Codes 04 and 05
     * mirror 01 and 02 for groups.
     */
    public static class ConfirmationFlagType {
        public static final String COMMUNICATION = "01";
        public static final String COMMUNICATION_RECEIPT = "02";
        public static final String REPORT = "03";

        public static final String GROUP_COMMUNICATION = "04";
        public static final String GROUP_COMMUNICATION_RECEIPT = "05";
    }
}
