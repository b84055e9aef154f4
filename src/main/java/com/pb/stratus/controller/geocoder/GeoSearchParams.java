package com.pb.stratus.controller.geocoder;

/**
 * The geocoding parameters of a request: the API name, its end point and the geocode URL.
 */
public class GeoSearchParams {

    private final String api;
    private final String endPoint;
    private final String geocodeUrl;

    public GeoSearchParams(String api, String endPoint, String geocodeUrl)
    {
        this.api = api;
        this.endPoint = endPoint;
        this.geocodeUrl = geocodeUrl;
    }

    public String getApi() {
        return api;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getGeocodeUrl() {
        return geocodeUrl;
    }
}
