/*
 * Notifies of changed user settings: gender, sport type, the length, temperature and energy units,
 * the signed-in user's email and uid with a flag for a changed id, and whether the energy manager
 * warning is shown.
 */
package com.mivatec.services;

import com.jalsarix.global.types.Gender;
import com.jalsarix.global.types.UnitEnergy;
import com.jalsarix.global.types.UnitLength;
import com.jalsarix.global.types.UnitTemperature;

public interface BroadcastCommunicatorSettingsCallback {

	public void onGenderChanged(Gender gender);

	public void onSportChanged(int sportType);

	public void onUnitLengthChanged(UnitLength unitLength);

	public void onUnitTemperatureChanged(UnitTemperature unitTemperature);

	public void onUnitEnergyChanged(UnitEnergy unitEnergy);

	public void onUserChanged(boolean userIdChanged, String email, String uid);

	public void onShowEnergyManagerWarning(boolean showEnergyManagerWarning);

}
