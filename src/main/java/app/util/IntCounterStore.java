/*
 * Keeps string-keyed int counts in memory, loaded once from a JSON object file when the single
 * instance is created, and written back only when saveToFile is called. getInstance builds that
 * instance with the first context it receives and returns it for every later call. getCount and
 * setCount touch only the map.
 */
package app.util;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class IntCounterStore {
	private static IntCounterStore myInstance;

	private Context context = null;
	private Map counts = new HashMap();
	private String storeFileId = "8735d11b-6cb2-47f9-88e1-88e76e88efd7";
	private String filePath = "";

	private IntCounterStore(Context context) {
		this.context = context;
		this.loadFromFile();
	}

	public static IntCounterStore getInstance(Context context) {
		if (myInstance == null) {
			myInstance = new IntCounterStore(context);
		}
		return myInstance;
	}

	private void loadFromFile() {
		try {
			this.filePath = AppUtility.getPuzzleListDataDir(context) + "/" + storeFileId + ".data";

			if (AppUtility.assetOrFileExists(context, filePath)) {
				String content = AppUtility.readAssetText(context, filePath);
				if (content != null && content.length() > 0) {
					JSONObject object = new JSONObject(content);
					Iterator keys = object.keys();

					while(keys.hasNext()) {
						String key = (String) keys.next();
						// Each value must be an Integer. Any other value throws, is logged, and
						// leaves the keys read before it loaded.
						int value = (int) object.get(key);
						counts.put(key, value);
					}
				}
			}
		} catch (Exception e) {
			AppUtility.logException(e);
		}
	}

	public int getCount(String key) {
		if (key != null && key.length() > 0) {
			if (counts.containsKey(key)) {
				return (int) counts.get(key);
			}
		}
		return 0;
	}

	public void saveToFile() {
		try {
			JSONObject object = new JSONObject(counts);
			String data = object.toString();

			AppUtility.writeTextFile(filePath, data);

		} catch (Exception e) {
			AppUtility.logException(e);
		}
	}

	public void setCount(String key, int count) {
		// Zero counts and empty keys are ignored, so setting 0 keeps any earlier value.
		if (count != 0 && key != null && key.length() > 0) {
			counts.put(key, count);
		}
	}
}
