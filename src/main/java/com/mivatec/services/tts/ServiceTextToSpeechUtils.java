/*
 * Picks a TTS engine for devices whose default language is not English. gePreferredtEngine queries
 * the services that answer the TTS_SERVICE intent and returns the first package name containing
 * "pico". On English devices, or when no such package exists, it returns null and the caller uses
 * the platform default engine.
 */
package com.mivatec.services.tts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;
import java.util.Locale;

public class ServiceTextToSpeechUtils {

	public static String gePreferredtEngine(Context context) {
		if(!Locale.getDefault().getLanguage().equals(Locale.US.getLanguage())) {
			List<ResolveInfo> list = context.getPackageManager().queryIntentServices(new Intent(
					"android.intent.action.TTS_SERVICE"), PackageManager.MATCH_DEFAULT_ONLY); //$NON-NLS-1$
			if(list != null) {
				for (ResolveInfo resolveInfo : list) {
					if (resolveInfo != null) {
						ServiceInfo serviceInfo = resolveInfo.serviceInfo;
						if(serviceInfo != null) {
							String packageLabel = serviceInfo.packageName;
							if (packageLabel != null) {
								if (packageLabel.contains("pico")) //$NON-NLS-1$
									return packageLabel;
							}
						}
					}
				}
			}
		}
		return null;
	}

}
