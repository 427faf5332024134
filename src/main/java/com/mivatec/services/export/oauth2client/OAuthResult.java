/*
 * Holder grouping a JSON result, a Synchronizer status and an auth config string; all fields are
 * public and null until assigned.
 */
package com.mivatec.services.export.oauth2client;

import com.mivatec.services.export.Synchronizer;

import org.json.JSONObject;

public class OAuthResult {

    public JSONObject resultJson;

    public Synchronizer.Status status;

    public String authConfig;
}
