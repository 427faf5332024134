/*
 * Stores localized strings per language and expands text containing @string/ tokens. put fills a
 * per-language map, creating it on first use, and setLanguage picks the map that get consults.
 */
package com.mivatec.goals;

import java.io.Serializable;
import java.util.HashMap;

@Deprecated 
public class GoalResources implements Serializable {
	private static final String TAG = "GoalResources";
	private static final long serialVersionUID = 1L;
	private HashMap<String, HashMap<String, String>> mStringList = new HashMap<String, HashMap<String, String>>();
	private String mLanguage;

	public String get(String Key) {
		String inString = Key.trim();
		String text = "";
		String[] texte = inString.split(" ");

		for (int i = 0; i < texte.length; i++) {
			String s = texte[i];
			if (s.startsWith("@string/")) {
				String tmp[] = s.split("@string/");
				String string = tmp[1];

				HashMap<String, String> tmpHashMap;
				if (mStringList.containsKey(mLanguage)) {
					tmpHashMap = mStringList.get(mLanguage);
				} else {
					tmpHashMap = mStringList.get("default");
				}

				if (tmpHashMap != null && tmpHashMap.containsKey(string)) {
					texte[i] = tmpHashMap.get(string);
				} else {
					texte[i] = "";
				}
			}
			text = text + " " + texte[i];
		}
		return text;
	}

	public void put(String key, String value, String language) {
		HashMap<String, String> tmpHashMap;
		if (mStringList.containsKey(language)) {
			tmpHashMap = mStringList.get(language);
		} else {
			mStringList.put(language, new HashMap<String, String>());
			tmpHashMap = mStringList.get(language);
		}
		tmpHashMap.put(key, value);
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}
}
