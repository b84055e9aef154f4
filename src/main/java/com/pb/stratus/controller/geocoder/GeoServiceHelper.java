package com.pb.stratus.controller.geocoder;

import com.pb.gazetteer.webservice.Address;
import com.pb.gazetteer.webservice.SearchParameters;

import java.util.List;

import org.json.JSONObject;

/**
 * Builds the URL of a geocode request and turns its response into addresses.
 */
public interface GeoServiceHelper {

    String buildURL(GeoSearchParams params, SearchParameters searchParameters);

    List<Address> parseResult(JSONObject json);
}
