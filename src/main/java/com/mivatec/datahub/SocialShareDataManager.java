/*
 * Keeps a two-way index between SocialShareListener objects and the DataHubType values each one
 * asked for, so callers can look up types by listener or listeners by type. registerListener and
 * unregisterListener update both maps together.
 */
package com.mivatec.datahub;

import com.mivatec.services.socialshare.SocialShareListener;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SocialShareDataManager {

	@SuppressWarnings("unused")
	private static final String TAG = "SozialNetworkDataManager";

	private final Map<SocialShareListener, EnumSet<DataHubType>> listenerToTypesMap;
	private final Map<DataHubType, Set<SocialShareListener>> typeToListenersMap;

	public SocialShareDataManager() {
		listenerToTypesMap = new HashMap<SocialShareListener, EnumSet<DataHubType>>();
		typeToListenersMap = new EnumMap<DataHubType, Set<SocialShareListener>>(DataHubType.class);
		// Every type gets an empty set up front, so a lookup by type never returns null;
		// LinkedHashSet keeps registration order.
		for (final DataHubType type : DataHubType.values()) {
			typeToListenersMap.put(type, new LinkedHashSet<SocialShareListener>());
		}
	}

	/**
	 * A listener that is already present is ignored, so its first type set stays; the set is
	 * stored as passed, not copied.
	 */
	public void registerListener(final SocialShareListener listener, final EnumSet<DataHubType> types) {
		if (!listenerToTypesMap.containsKey(listener)) {
			listenerToTypesMap.put(listener, types);
			for (final DataHubType type : types) {
				typeToListenersMap.get(type).add(listener);
			}
		}
	}

	public void unregisterListener(final SocialShareListener listener) {
		final EnumSet<DataHubType> removedTypesSet = listenerToTypesMap.remove(listener);
		if (removedTypesSet != null) {
			for (final DataHubType elem : removedTypesSet) {
				typeToListenersMap.get(elem).remove(listener);
			}
		}
	}

	public int getNumberOfListeners() {
		return listenerToTypesMap.size();
	}

	public EnumSet<DataHubType> getDataHubTypes(final SocialShareListener listener) {
		return listenerToTypesMap.get(listener);
	}

	public Set<SocialShareListener> getListeners(final DataHubType type) {
		return typeToListenersMap.get(type);
	}

	/**
	 * PREFERENCE is always included, so with no listeners the result is just {PREFERENCE}.
	 */
	public EnumSet<DataHubType> getRegisteredDataTypes() {
		final EnumSet<DataHubType> registeredTypes = EnumSet.noneOf(DataHubType.class);
		for (final EnumSet<DataHubType> types : listenerToTypesMap.values()) {
			registeredTypes.addAll(types);
		}
		registeredTypes.add(DataHubType.PREFERENCE);
		return registeredTypes;
	}

}
