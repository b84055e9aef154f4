/*
 * Stand-in for the SearchParameters type of the gazetteer web service's client, which no registry
 * serves. GeoServiceHelper.buildURL only receives it, so it has no members.
 */
package com.pb.gazetteer.webservice;

public class SearchParameters {
}
