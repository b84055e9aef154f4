package com.pb.stratus.controller.geocoder;

/**
 * The geocoding API types; GeoSearchParams.getApi holds one of their names.
 */
public enum LIAPIType {
    GeoCode
}
