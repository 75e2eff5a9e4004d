/*
 * Maps server error keys to Android string resource ids, looked up by resource name at runtime.
 * getInstance must be called first, because it stores the application context that
 * getCutomizedStringId reads.
 */
package com.lorlador.android.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class StringCustomization {
	public static final String ERROR_CODE_20002 = "server_error_code_20002";
	private static Context sContext;
	private static final Map<String, CustomizationKey> sLookup = new HashMap<String, CustomizationKey>();
	private static final Object LOCK = new Object();
	private static StringCustomization sInstance = new StringCustomization();
	public static StringCustomization getInstance(Context context) {
		synchronized (LOCK) {
			sContext = context.getApplicationContext();
		}
		
		return sInstance;
	}
	
	public enum CustomizationKey {
		KEY_ERROR_CODE_2002(ERROR_CODE_20002);
		
		private final String mKey;
		CustomizationKey(String key) {
			mKey = key;
			// Each constant registers itself when the enum is initialized, so get(key) finds it;
			// get returns null for a key that has no constant.
			sLookup.put(key, this);
		}
		
		public String getKey() {
			return mKey;
		}
		
		public static CustomizationKey get(String key) {
			return sLookup.get(key);
		}
	}
	
	public int getCutomizedStringId(CustomizationKey key) {
		// getIdentifier returns 0 when no string resource has this name.
		return sContext.getResources().getIdentifier(key.getKey(), "string", sContext.getPackageName());
	}
	
}
