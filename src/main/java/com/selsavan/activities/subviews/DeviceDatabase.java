/*
 * Holds the table and column names for the device database as constants. DeviceDatabaseHelper
 * builds its CREATE TABLE statements from them, so a changed name alters the schema. Existing
 * databases only pick up that change when the version rises and onUpgrade recreates the tables.
 */
package com.selsavan.activities.subviews;

import android.provider.BaseColumns;

public final class DeviceDatabase {
	
	private DeviceDatabase() {
		
		/*
		 * Holds only table and column name constants, so it is never instantiated
		 */
		
	}
	
	/**
	 * Columns of the per-device usage table; BaseColumns supplies _ID, which the helper makes the
	 * autoincrement primary key.
	 */
	public static final class Devices implements BaseColumns {
		public static final String DEVICES_TABLE_NAME = "table_devices";
		public static final String DEVICE_ID = "device_id";
		public static final String DEVICE_IMAGE = "device_image";
		public static final String DEVICE_NAME = "device_name";
		public static final String DEVICE_MODEL = "device_model";
		public static final String DEVICE_PHONE_NUMBER = "device_phone_number";
		public static final String DEVICE_SUB_INDICATOR = "device_sub_indicator";
		public static final String DEVICE_SUB_UNIT = "device_sub_unit";
		public static final String MOBILE_DATA_STATE = "mobile_data_state";
		/**
		 * The constant name and the column string differ here and for MESSAGING_USED, so code must
		 * use the constant rather than spell out the column.
		 */
		public static final String MOBILE_SHARE_DATA = "mobile_data_share";
		public static final String MOBILE_SHARE_OVERAGE = "mobile_data_share_overage";
		public static final String DATA_CONNECT_USED = "data_connect_used";
		public static final String DATA_CONNECT_MAX = "data_connect_max";
		public static final String MINUTES_USED = "minutes_used";
		public static final String MINUTES_MAX = "minutes_max";
		public static final String MESSAGING_USED = "messages_used";
		public static final String MESSAGES_MAX = "messages_max";
		
		
		/**
		 * The private constructor keeps this holder of constants from being instantiated.
		 */
		private Devices() { }
	}
	
	/**
	 * Columns of the account-wide plan table, keyed by the _ID that BaseColumns supplies.
	 */
	public static final class SharedAccount implements BaseColumns {
		public static final String ACCOUNT_TABLE_NAME = "table_sharedaccount";
		public static final String ACCOUNT_INQUIRY_DATE = "account_inquiry_date";
		public static final String ACCOUNT_UNIT_OF_MEASURE = "account_unit_of_measure";
		public static final String ACCOUNT_ALLOTED_UNITS = "account_alloted_units";
		public static final String ACCOUNT_USED_UNITS = "account_used_units";
		public static final String ACCOUNT_REMAINING_UNITS = "account_remaining_units";
		public static final String ACCOUNT_OVERAGE_UNITS = "account_overage_units";
		public static final String ACCOUNT_PLAN_DESCRIPTION = "account_plan_description";
		public static final String ACCOUNT_SUBSCRIBER_COUNT = "account_subscriber_count";
		
		
		private SharedAccount() { }
	}
}
