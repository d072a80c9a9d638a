/*
 * Holds the SharedPreferences file name, the preference keys and the server URLs as static strings
 * shared across the app. Several keys share the same string value, so they read and write one
 * stored entry. Many fields are not final, so any code can reassign them at runtime.
 */
package com.velderix.reid.utils;

public class Constants
{
	/**
	 * Name of the preferences file that the keys below are stored in.
	 */
	public static String PREFERENCES_PREFENCE_NAME = "REID";

	/**
	 * The base URL and the domain URL for pictures hold the same value.
	 */
	public static final String MY_BASE_PIC_URL = "https://www.scooter-service.example/";
	public static final String MY_DOMAIN_PIC_URL = "https://www.scooter-service.example/";


	/**
	 * Preferences
	 */
	public static String PREFERENCES_FIRST_IN = "first_in";

	public static final String PREFERENCES_START_STYLE = "start_style";



	public static final String PREFERENCES_IN_MSG = "in_msg";

	public static String PREFERENCES_PERSONAL_MODE = "more";

	public static String PREFERENCES_PLAYERUID = "playerUid";


	public static String PREFERENCES_COLOR_RGB = "color_rgb";

	public static String PREFERENCES_COLOR_RGB_BEAM = "color_rgb_beam";


	public static String PREFERENCES_PREFERENCE_UNIT = "unit";

	public static String PREFERENCES_HEAD_LIGHT_ON = "headLightOn";

	public static String PREFERENCES_BEAM_LIGHT_ON = "beamLightOn";

	public static String PREFERENCES_INCHALLENGE = "inChallenge";

	public static String PREFERENCES_INSPORTS = "inSports";

	public static String PREFERENCES_METHOD_REGISTER = "method";

	/**
	 * Holds "method", like the register and reset-password keys, so registration, Facebook login
	 * and password reset all share one stored entry. Writing any one of them overwrites the
	 * others.
	 */
	public static String PREFERENCES_METHOD_LOGINWITHFB = "method";//login or register with FB

	public static String PREFERENCES_METHOD_RESETPASSWORD = "method";

	public static String PREFERENCES_AVG_SPEED = "avgSpeed";
	/**
	 * The key string is "reid01", which does not follow the field name.
	 */
	public static String PREFERENCES_CAR_STYLE = "reid01";
	public static String PREFERENCES_DISTANCE = "distance";
	public static String PREFERENCES_DEVICES_SIZE = "devices_size";
	public static String PREFERENCES_NAME = "name";
	/**
	 * Holds "name", the same value as PREFERENCES_NAME, so the name and the email read and write
	 * the same entry.
	 */
	public static String PREFERENCES_EMAIL = "name";
	public static String PREFERENCES_OLD_PASSWORD = "oldPassword";

	public static String PREFERENCES_ISLOGIN = "isLogin";

	public static String PREFERENCES_ISCONNECT = "isConnect";

	public static String PREFERENCES_SEARCH_FRIENDS_TYPE = "searchFriendsType";

	public static final String PREFERENCES_ADD_FRIEND_TYPE = "add_friend_type";

	/**
	 * A distinct key from PREFERENCES_ADD_FRIEND_TYPE ("add_friend_type") despite the similar
	 * name, so the two store separate values.
	 */
	public static String PREFERENCES_ADDFRIENDTYPE = "addFriendType";

	public static String PREFERENCES_PASSWORD = "password";

	public static String PREFERENCES_UIDSTRING = "uidString";

	public static String PREFERENCES_UIDADDSTRING = "uidAddString";

	public static String PREFERENCES_CIDSTRING = "cidString";

	public static String PREFERENCES_CONTACTS_STRING = "contactsString";

	public static String PREFERENCES_FACEBOOK = "facebook";

	public static String PREFERENCES_FACEBOOK_YES = "yes";

	public static String PREFERENCES_FACEBOOK_NO = "no";

	public static String PREFERENCES_PHONE = "phone";

	public static String PREFERENCES_CARNUMBER = "carNumber";

	public static String PREFERENCES_CHALLENGETYPE = "challengeType";

	public static String PREFERENCES_FIRST_CONNECT = "first_connect";

	public static String PREFERENCES_FRIEND_ID = "friendId";

	public static String PREFERENCES_COLOR_JIAODU = "color_jiaodu";

	/**
	 * These four numbered keys give one stored entry per slot, 1 to 4.
	 */
	public static String PREFERENCES_COLOR_JIAODU1 = "jiaodu1";
	public static String PREFERENCES_COLOR_JIAODU2 = "jiaodu2";
	public static String PREFERENCES_COLOR_JIAODU3 = "jiaodu3";
	public static String PREFERENCES_COLOR_JIAODU4 = "jiaodu4";

	public static String PREFERENCES_COLOR_LIANGDU = "color_liangdu";

	public static String PREFERENCES_LIANGDU_COUNT = "liangdu_count";

	public static String PREFERENCES_IN_CONTACTS = "inContacts";

	public static String PREFERENCES_MORE_DETAIL = "more_detail";

	/**
	 * Holds "topSpeed", the same value as PREFERENCES_TOP_SPEED, so both names address one entry.
	 */
	public static String PREFERENCES_MORE_TOPSPEED = "topSpeed";

	public static String PREFERENCES_MORE_TOPDISTANT = "topDistant";

	public static String PREFERENCES_TIME = "timeLong";

	/**
	 * Holds "time", which differs from PREFERENCES_TIME ("timeLong"), so the two are separate
	 * entries.
	 */
	public static String PREFERENCES_TIMEINTERVAL = "time";

	public static String PREFERENCES_AGE = "age";

	public static String PREFERENCES_IN_PROGRESS = "in_progress";

	public static String PREFERENCES_LIANGDU_BEAM = "liangdu_beam";

	public static String PREFERENCES_COLOR_DATA = "color_data";
	/**
	 * Holds "color_data", the same value as PREFERENCES_COLOR_DATA, so both names share one entry.
	 */
	public static String PREFERENCES_COLOR_DATA_QS = "color_data";

	public static String PREFERENCES_PDFSTYLE = "pdfStyle";

	public static String PREFERENCES_TOP_SPEED= "topSpeed";

	public static final String PREFERENCES_CHALLENGE_STYLE = "challenge_style";

	public static String PREFERENCES_LAST_NAME = "lastName";

	public static String PREFERENCES_FIRST_NAME = "firstName";

	public static String PREFERENCES_TOKEN = "token";

	public static final String PREFERENCES_CID = "CID";

	public static String PREFERENCES_USERNAME = "username";

	public static String PREFERENCES_IN_STYLE = "inStyle";

	public static String PREFERENCES_USERID = "userID";

	public static String PREFERENCES_BLUETOOTH_PASSWORD = "bluetooth_password";

	public static String PREFERENCES_WALK_MODE = "walk_mode";

	/**
	 * The key contains a space. The preferences store accepts this; the key only has to match
	 * exactly wherever it is read.
	 */
	public static String PREFERENCES_PICTURE_PATH = "picture path";

	public static String PREFERENCES_PICTURE_PATH_URL = "picture path_url";

	public static String PREFERENCES_SPORTS_SHOW_VALUE = "sports_show_value";

	public static String PREFERENCES_STARTUP_MODE = "startup_mode";

	public static String PREFERENCES_SEEKBAR_BEAM = "mSeekBar_beam";

	public static String PREFERENCE_IS_LIGHT_ON = "is_light_on";

	/**
	 * One key for each of four light colour slots, numbered 1 to 4.
	 */
	public static String PREFERENCE_LIGHT_RGB1 = "light_rgb1";
	public static String PREFERENCE_LIGHT_RGB2 = "light_rgb2";
	public static String PREFERENCE_LIGHT_RGB3 = "light_rgb3";
	public static String PREFERENCE_LIGHT_RGB4 = "light_rgb4";

	public static String PREFERENCES_SELECT_MODE = "select_mode";

	public static String PREFERENCES_SKIP = "skip";

	public static String PREFENCES_LIGHT_TEXT_MODE = "light_text_mode";


	//服务器
	public static String ABSOLUTE_URL = "https://www.scooter-service.example/";
	/**
	 * Each server endpoint is a PHP script under the App/Model path of the same host as
	 * ABSOLUTE_URL.
	 */
	public static String USER_URL = "https://www.scooter-service.example/App/Model/user.php";
	public static String CHALLENGE_URL = "https://www.scooter-service.example/App/Model/challenge.php";
	public static String UPLOAD_URL = "https://www.scooter-service.example/App/Model/upload.php";
	public static String SMTP_URL = "https://www.scooter-service.example/App/Model/smtp.php";
	public static String FRIEND_URL = "https://www.scooter-service.example/App/Model/friend.php";

	/**
	 * Ends with "id=", so a package name must be appended to form a store listing URL.
	 */
	public static String UPDATE_URL = "https://play.google.com/store/apps/details?id=";



}
