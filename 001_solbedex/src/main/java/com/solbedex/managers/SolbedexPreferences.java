package com.solbedex.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.utils.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides interface access to application preferences which are saved locally.<p/>
 * Prohibited to initialize this class directly.
 */
public final class SolbedexPreferences {

	private final String appKeyKey = "app_key_property";
	private final String uuidKey = "uuid_property";
	private final String devModeKey = "dev_mode_property";
	private final String tagsKey = "tags_property";
	private final String silenceStartKey = "silence_start_property";
	private final String silenceStopKey = "silence_stop_property";
	private final String installIdKey = "install_id_property";
	private final String instanceIdKey = "instance_id_property";
	private final String gpsPriorityKey = "gps_priority_property";
	private final String foregroundForcedKey = "foreground_forced_property";
	private final String notificationTitleKey = "notification_title_property";
	private final String notificationTextKey = "notification_text_property";
	private final String notificationSmallIconKey = "notification_small_icon_property";
	private final boolean devModeDefault = false;
	private final int defaultSilenceStart = 23;
	private final int defaultSilenceStop = 5;
	private final int defaultGpsPriority = 1;

	private static SolbedexPreferences instance;
	private Context context;
	private SolbedexServiceCallback serviceCallback;

	/**
	 * Keeps the first context passed to getInstance for the lifetime of the process.
	 */
	private SolbedexPreferences(Context appContext) {
		context = appContext;
		serviceCallback = null;
	}

	/**
	 * <p>Method used to access the instance of the {@link SolbedexPreferences}</p>
	 *
	 * @param context Context object
	 * @return instance of the {@link SolbedexPreferences} object
	 */
	public static SolbedexPreferences getInstance(Context context) {

		if (instance == null) {
			instance = new SolbedexPreferences(context);
		}

		return instance;
	}

	/**
	 * Sets the app key
	 *
	 * @param key SDK app key
	 */
	public void setAppKey(String key) {
		PreferenceUtils.putString(context, appKeyKey, key);
	}

	/**
	 * Sets the application UUID
	 *
	 * @param uuid application UUID
	 */
	public void setUuid(String uuid) {
		PreferenceUtils.putString(context, uuidKey, uuid);
	}

	/**
	 * Sets the development mode value
	 *
	 * @param devMode true if dev mode is enabled. False otherwise
	 */
	public void setDevMode(boolean devMode) {
		SharedPreferences.Editor editor = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean(devModeKey, devMode);
		editor.apply();
	}

	/**
	 * Sets the tags info
	 *
	 * @param tags tags list
	 */
	public void setTags(Map<String, String> tags) {
		SharedPreferences.Editor editor = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
		String keys = "";
		String values = "";
		// keys and values are stored as two "----" separated strings
		for (String key : tags.keySet()) {
			// A null value is concatenated as the text "null".
			String value = tags.get(key);
			keys = keys + key + "----";
			values = values + value + "----";
		}
		editor.putString(tagsKey + "_KEYS", keys);
		editor.putString(tagsKey + "_VALUES", values);
		editor.apply();
	}

	/**
	 * Sets the do not disturb window
	 */
	public void setSilenceWindow(int silenceStart, int silenceStop) {
		if (silenceStart < 0 || silenceStart >= 24)
			PreferenceUtils.putInt(context, silenceStartKey, defaultSilenceStart);
		else
			PreferenceUtils.putInt(context, silenceStartKey, silenceStart);
		if (silenceStop < 0 || silenceStop >= 24)
			PreferenceUtils.putInt(context, silenceStopKey, defaultSilenceStop);
		else
			PreferenceUtils.putInt(context, silenceStopKey, silenceStop);
	}

	/**
	 * Sets the application install ID
	 *
	 * @param id current app install ID
	 */
	public void setInstallId(long id) {
		SharedPreferences.Editor editor = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
		editor.putLong(installIdKey, id);
		editor.apply();
	}
	
	/**
	 * Sets the app instance ID
	 *
	 * @param instanceId current app instance ID
	 */
	public void setInstanceId(String instanceId) {
		PreferenceUtils.putString(context, instanceIdKey, instanceId);
	}

	/**
	 * Sets the preferred GPS priority.<p/>
	 *
	 * Possible values:
	 * <ul>
	 *     <li>0 - Low power</li>
	 *     <li>1 - Balanced (default)</li>
	 *     <li>2 - High accuracy</li>
	 * </ul>
	 *
	 * @param gpsPriority GPS priority
	 */
	public void setGpsPriority(int gpsPriority) {
		// No range check is done. Values other than 0, 1 or 2 are treated as balanced by
		// SolbedexGPSManager.
		PreferenceUtils.putInt(context, gpsPriorityKey, gpsPriority);
	}

	/**
	 * Sets {@link SolbedexServiceCallback} callback
	 *
	 * @param callback {@link SolbedexServiceCallback} callback
	 */
	public void setServiceCallback(SolbedexServiceCallback callback) {
		// Kept only in memory, never written to preferences.
		serviceCallback = callback;
	}

	/**
	 * Returns the app key
	 *
	 * @return SDK app key
	 */
	public String getAppKey() {
		return PreferenceUtils.getString(context, appKeyKey);
	}

	/**
	 * Returns the UUID
	 *
	 * @return application UUID
	 */
	public String getUuid() {
		return PreferenceUtils.getString(context, uuidKey);
	}

	/**
	 * Returns the development mode value
	 *
	 * @return true if dev mode is enabled. False otherwise
	 */
	public boolean isDevMode() {
		return context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).getBoolean(devModeKey, devModeDefault);
	}

	/**
	 * Returns the tags info
	 *
	 * @return tags list
	 */
	public Map<String, String> getTags() {
		Map<String, String> tags = new HashMap<>();
		SharedPreferences preferences = context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE);
		String keysString = preferences.getString(tagsKey + "_KEYS", "");
		String valuesString = preferences.getString(tagsKey + "_VALUES", "");
		// split drops trailing empty strings, so the final separator does not create an extra
		// key. Values keep theirs (limit -1), so a tag with an empty value keeps its place.
		String[] keys = keysString.split("----");
		String[] values = valuesString.split("----", -1);
		// The two arrays are paired by index. An empty first key makes the whole stored set read
		// as empty.
		if (keys.length > 0 && !keys[0].equals("")) {
			for (int i = 0; i < keys.length; i++) {
				tags.put(keys[i], values[i]);
			}
		}
		return tags;
	}

	/**
	 * Returns the do not disturb start time
	 *
	 * @return do not disturb window start time
	 */
	public int getSilenceStart() {
		return PreferenceUtils.getInt(context, silenceStartKey, defaultSilenceStart);
	}

	/**
	 * Returns the do not disturb stop time
	 *
	 * @return do not disturb window stop time
	 */
	public int getSilenceStop() {
		return PreferenceUtils.getInt(context, silenceStopKey, defaultSilenceStop);
	}

	/**
	 * Returns the application install ID
	 *
	 * @return current app install ID
	 */
	public long getInstallId() {
		// Returns -1 when no install ID has been stored.
		return context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).getLong(installIdKey, -1);
	}
	
	/**
	 * Returns the app instance ID
	 *
	 * @return current app instance ID
	 */
	public String getInstanceId() {
		return PreferenceUtils.getString(context, instanceIdKey);
	}

	/**
	 * Returns the preferred GPS priority.<p/>
	 *
	 * Possible values:
	 * <ul>
	 *     <li>0 - Low power</li>
	 *     <li>1 - Balanced (default)</li>
	 *     <li>2 - High accuracy</li>
	 * </ul>
	 *
	 * @return preferred GPS priority
	 */
	public int getGpsPriority() {
		return PreferenceUtils.getInt(context, gpsPriorityKey, defaultGpsPriority);
	}

	/**
	 * Returns the {@link SolbedexServiceCallback} callback
	 *
	 * @return service callback
	 */
	public SolbedexServiceCallback getServiceCallback() {
		return serviceCallback;
	}
}
