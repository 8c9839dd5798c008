package com.selsavan.utils;

/**
 * Class helping to determine names, fields, types and config of Access Points
 */

public class AccessPointHelper {

    // Constants and Enums
    private static final String MHS_AP_OLD_SSID_NAME        = "ap_ssid";
    private static final String MHS_AP_OLD_PASSWORD_NAME    = "ap_password";
    private static final String MHS_AP_NEW_SSID_NAME        = "ap_ssid2";
    private static final String MHS_AP_NEW_PASSWORD_NAME    = "ap_password3";
    private static final String MHS_AP_INIT_PASSWORD_NAME   = "ap_initpassword";
    private static final String MHS_AP_SECURITY_NAME        = "ap_secure";
    private static final String MHS_AP_HIDEPASSWORD_NAME    = "ap_hidepassword";
    private static final String MHS_AP_BROADCAST_NAME       = "ap_broadcast";
    private static final String SCREEN_SHARE_AP_SSID_NAME         = "ss_ssid";
    private static final String SCREEN_SHARE_AP_PASSWORD_NAME     = "ss_password";
    private static final String SCREEN_SHARE_AP_INIT_PASSWORD_NAME= "ss_initpassword";
    private static final String SCREEN_SHARE_AP_SECURITY_NAME     = "ss_secure";
    private static final String SCREEN_SHARE_AP_HIDEPASSWORD_NAME = "ss_hidepassword";
    private static final String SCREEN_SHARE_AP_BROADCAST_NAME    = "ss_broadcast";

    // Support 2 AccessPoints
    public static class AccessPointConfig {
        public static final int MHS              = 1;      // Mobile Hotspot
        public static final int SCREEN_SHARE     = 2;      // Screen Share Physical AP

        private AccessPointConfig() {}
    }

    public static class AccessPointField {
        public static final String AP_SSID_NAME         = "ssid";
        public static final String AP_PASSWORD_NAME     = "password";
        public static final String AP_INIT_PASSWORD_NAME= "initpassword";
        public static final String AP_SECURITY_NAME     = "secure";
        public static final String AP_BROADCAST_NAME    = "broadcast";
        public static final String AP_HIDEPASSWORD_NAME = "hidepassword";

        private AccessPointField() {} // Private Constructor
    }


    /**
     * Return the proper field name that we will store in preferences or xml
     * @param   apConfig        Access Point Configuration
     * @param   keyName         Key name ("ssid", "password", "secure", ...)
     * @param   useNewName      TRUE to match new name. FALSE to return old name. Used only for MHS SSID and PASSWORD
     * @return  Field Name that should be stored in Settings, or an empty string for an unknown key
     */
    public static String getFieldNameFromKeyName(int apConfig, String keyName, boolean useNewName){
        String keyNameStr = "";
        if (keyName.equalsIgnoreCase(AccessPointField.AP_SSID_NAME)) {
            if (apConfig == AccessPointConfig.MHS) {
                keyNameStr = (useNewName == true) ? MHS_AP_NEW_SSID_NAME : MHS_AP_OLD_SSID_NAME;
            } else {
                keyNameStr = SCREEN_SHARE_AP_SSID_NAME;
            }

        } else if (keyName.equalsIgnoreCase(AccessPointField.AP_SECURITY_NAME)) {
            if (apConfig == AccessPointConfig.MHS) {
                keyNameStr = MHS_AP_SECURITY_NAME;
            } else {
                keyNameStr = SCREEN_SHARE_AP_SECURITY_NAME;
            }

        } else if (keyName.equalsIgnoreCase(AccessPointField.AP_PASSWORD_NAME)) {
            if (apConfig == AccessPointConfig.MHS) {
                keyNameStr = (useNewName == true) ? MHS_AP_NEW_PASSWORD_NAME : MHS_AP_OLD_PASSWORD_NAME;
            } else {
                keyNameStr = SCREEN_SHARE_AP_PASSWORD_NAME;
            }

        } else if (keyName.equalsIgnoreCase(AccessPointField.AP_HIDEPASSWORD_NAME)) {
            if (apConfig == AccessPointConfig.MHS) {
                keyNameStr = MHS_AP_HIDEPASSWORD_NAME;
            } else {
                keyNameStr = SCREEN_SHARE_AP_HIDEPASSWORD_NAME;
            }

        } else if (keyName.equalsIgnoreCase(AccessPointField.AP_BROADCAST_NAME)) {
            if (apConfig == AccessPointConfig.MHS) {
                keyNameStr = MHS_AP_BROADCAST_NAME;
            } else {
                keyNameStr = SCREEN_SHARE_AP_BROADCAST_NAME;
            }

        } else if (keyName.equalsIgnoreCase(AccessPointField.AP_INIT_PASSWORD_NAME)) {
            if (apConfig == AccessPointConfig.MHS) {
                keyNameStr = MHS_AP_INIT_PASSWORD_NAME;
            } else {
                keyNameStr = SCREEN_SHARE_AP_INIT_PASSWORD_NAME;
            }
        }

        return keyNameStr;
    }

}
