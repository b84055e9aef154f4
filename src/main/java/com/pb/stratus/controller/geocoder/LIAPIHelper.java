/*
 * Turns geocoding settings into a request URL and the geocoding service's JSON reply into Address
 * objects. buildURL picks the endpoint or the geocode URL by API type. parseResult reads the first
 * entry of "responses" and passes each candidate to parseAddress, which takes coordinates and the
 * coordinate system from "geometry" and builds one text line from the address fields through
 * getAddress. getInstance hands out one shared instance, and the class keeps no other state.
 */
package com.pb.stratus.controller.geocoder;

import com.pb.gazetteer.webservice.Address;
import com.pb.gazetteer.webservice.SearchParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LIAPIHelper implements GeoServiceHelper {
    private static LIAPIHelper instance = null;
    private static final Logger logger = LogManager.getLogger(LIAPIHelper.class);

    private LIAPIHelper()
    {

    }

    @Override
    public String buildURL(GeoSearchParams params, SearchParameters searchParameters)
    {
        // Only an API name equal to the GeoCode constant's name, with the same letter case, uses
        // the endpoint as is; any other value needs a non-empty geocode URL, or an
        // IllegalArgumentException is thrown after logging.
        if(params.getApi().equals(LIAPIType.GeoCode.name()))
        {
            return params.getEndPoint();
        }
        else {
            if(StringUtils.isEmpty(params.getGeocodeUrl()))
            {
                logger.error("Geocode url not found.");
                throw new IllegalArgumentException("Geocode url not found.");
            }
            return params.getGeocodeUrl();
        }
    }

    @Override
    public List<Address> parseResult(JSONObject json)
    {
        // Stays null when json is null, while an empty candidates array gives an immutable empty
        // list, so callers must handle both.
        List<Address> result = null;
        if (json != null) {
            JSONArray responses = json.getJSONArray("responses");
            if(responses != null)
            {
                // Only the first response is read and later ones are ignored; an empty responses
                // array makes getJSONObject(0) throw a JSONException.
                JSONArray candidates = responses.getJSONObject(0).getJSONArray("candidates");

                if (candidates != null && candidates.length() > 0) {
                    result = new ArrayList<>(candidates.length());
                    for (int n = 0; n < candidates.length(); n++) {

                        result.add(parseAddress(candidates.getJSONObject(n)));
                    }
                } else {
                    return Collections.emptyList();
                }
            }
        }
        return result;
    }

    public Address parseAddress(JSONObject candidate) {
        Address address = new Address();
        // A null candidate gives an Address with no fields set rather than null, but a candidate
        // without "address" or "geometry" throws a JSONException out of parseResult.
        if (candidate != null) {
            address.setAddress(getAddress(candidate.getJSONObject("address")));
            address.setX(getX(candidate));
            address.setY(getY(candidate));
            address.setSrs(getSrs(candidate));
            // getId and getScore return fixed values, so every Address gets a null id and a score
            // of 0.
            address.setId(getId());
            address.setScore(getScore());
        }
        return address;
    }

    private float getScore() {
        return 0;
    }

    private String getId() {
        return null;
    }

    private String getSrs(JSONObject candidate) {
        // Reads geometry.crs.properties.name; x comes from index 0 and y from index 1 of
        // geometry.coordinates.
        return candidate.getJSONObject("geometry").getJSONObject("crs").getJSONObject("properties").getString("name");
    }

    private double getX(JSONObject candidate) {
        return candidate.getJSONObject("geometry").getJSONArray("coordinates").getDouble(0);
    }
    private double getY(JSONObject candidate) {
        return candidate.getJSONObject("geometry").getJSONArray("coordinates").getDouble(1);
    }

    private String getAddress(JSONObject address)
    {
        // A field is used only if present and not blank; a missing key makes getString throw a
        // JSONException, which is swallowed so that field is skipped. Example: mainAddressLine "1
        // High St", no addressLastLine, areaName3 "Leeds", areaName1 "Leeds" and postCode1 "LS1"
        // give "1 High St,Leeds,LS1".
        StringBuilder addressBuilder = new StringBuilder();
        int addressLineCount = 0;
        try{
            if(address.getString("mainAddressLine") != null && !address.getString("mainAddressLine").trim().equals("")) {
                addressLineCount++;
                addressBuilder.append(address.getString("mainAddressLine"));
            }
        }catch(JSONException ignored) {}
        try{
            if(address.getString("addressLastLine") != null && !address.getString("addressLastLine").trim().equals("")) {
                addressLineCount++;
                if(addressBuilder.toString().equals(""))
                    addressBuilder.append(address.getString("addressLastLine"));
                else
                    addressBuilder.append(",").append(address.getString("addressLastLine"));
            }
        }catch(JSONException ignored) {}

        // Fall back to area names, post codes and country unless both address lines were found
        if(addressLineCount != 2) {
            // Keeps the order from areaName4 down to country and drops repeats, such as two area
            // names with the same text, so each value appears once.
            Set<String> secondaryAddress = new LinkedHashSet<>();
            try{
                if(address.getString("areaName4") != null && !address.getString("areaName4").trim().equals(""))
                    secondaryAddress.add(address.getString("areaName4"));
            } catch(JSONException ignored){}
            try {
                if (address.getString("areaName3") != null && !address.getString("areaName3").trim().equals(""))
                    secondaryAddress.add(address.getString("areaName3"));
            } catch(JSONException ignored){}
            try{
                if(address.getString("areaName2") != null && !address.getString("areaName2").trim().equals(""))
                    secondaryAddress.add(address.getString("areaName2"));
            } catch(JSONException ignored){}
            try {
                if (address.getString("areaName1") != null && !address.getString("areaName1").trim().equals(""))
                    secondaryAddress.add(address.getString("areaName1"));
            } catch(JSONException ignored){}
            try {
                if (address.getString("postCode1") != null && !address.getString("postCode1").trim().equals(""))
                    secondaryAddress.add(address.getString("postCode1"));
            } catch(JSONException ignored){}
            try{
                if(address.getString("postCode2") != null && !address.getString("postCode2").trim().equals(""))
                    secondaryAddress.add(address.getString("postCode2"));
            } catch(JSONException ignored){}
            try {
                if (address.getString("country") != null && !address.getString("country").trim().equals(""))
                    secondaryAddress.add(address.getString("country"));
            } catch(JSONException ignored){}

            // The comma between the address lines and this list is added only when both sides have
            // text, so there is no leading or doubled comma.
            if(addressBuilder.length() > 0 && (secondaryAddress.size() > 0))
                addressBuilder.append(",");
            Iterator<String> iterator = secondaryAddress.iterator();
            while (iterator.hasNext()) {
                addressBuilder.append(iterator.next());
                if(iterator.hasNext())
                    addressBuilder.append(",");
            }
        }
        return addressBuilder.toString();
    }

    /**
     * Double-checked locking creates the instance once under the class lock; later calls skip the
     * lock.
     */
    public static LIAPIHelper getInstance() {
        if (null == instance) {
            synchronized (LIAPIHelper.class) {
                if (null == instance) {
                    instance = new LIAPIHelper();
                }
            }
        }
        return instance;
    }
}
