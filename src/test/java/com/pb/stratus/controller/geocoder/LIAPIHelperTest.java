/*
 * Checks the helper from LIAPIHelper.getInstance. For buildURL, it expects the end point when the
 * API name is GeoCode and the geocode URL for any other name, and an error on an empty one. For
 * parseResult, it expects every candidate to become an Address carrying a joined address line, x
 * and y from the coordinates, and the coordinate system name. The candidate method builds one
 * candidate's JSON, so each case states only the parts that vary.
 */
package com.pb.stratus.controller.geocoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.gazetteer.webservice.Address;
import com.pb.gazetteer.webservice.SearchParameters;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class LIAPIHelperTest {

    private final LIAPIHelper helper = LIAPIHelper.getInstance();

    @Test
    public void buildURLPicksEndPointForGeoCodeAndGeocodeUrlOtherwise() {
        SearchParameters search = new SearchParameters();

        assertEquals("http://end/point", helper.buildURL(
                new GeoSearchParams("GeoCode", "http://end/point", "http://geocode"), search));
        assertEquals("http://geocode", helper.buildURL(
                new GeoSearchParams("Other", "http://end/point", "http://geocode"), search));
        // An empty geocode URL for a non-GeoCode API must raise IllegalArgumentException instead
        // of coming back as an empty string.
        assertThrows(IllegalArgumentException.class, () -> helper.buildURL(
                new GeoSearchParams("Other", "http://end/point", ""), search));
    }

    /**
     * The address object is pasted in as given; coordinates are written x first, then y; the
     * system name sits under crs.properties.name.
     */
    private static String candidate(String address, String x, String y, String srs) {
        return "{\"address\":" + address + ",\"geometry\":{\"coordinates\":[" + x + "," + y
                + "],\"crs\":{\"properties\":{\"name\":\"" + srs + "\"}}}}";
    }

    @Test
    public void parseResultBuildsAddressesFromCandidates() {
        // The three candidates fix the joining rules. When addressLastLine is present, areaName3
        // is left out. Without it, areaName3 and postCode1 follow mainAddressLine. A blank
        // mainAddressLine is dropped, and areaName1, here equal to areaName3, does not appear
        // again.
        JSONObject json = new JSONObject("{\"responses\":[{\"candidates\":["
                + candidate("{\"mainAddressLine\":\"1 High St\",\"addressLastLine\":\"Leeds LS1\","
                        + "\"areaName3\":\"Ignored\"}", "-1.5", "53.8", "epsg:4326") + ","
                + candidate("{\"mainAddressLine\":\"2 Low St\",\"areaName3\":\"Leeds\",\"postCode1\":\"LS2\"}",
                        "3", "4", "epsg:4326") + ","
                + candidate("{\"mainAddressLine\":\" \",\"areaName3\":\"Leeds\",\"areaName2\":\"West Yorkshire\","
                        + "\"areaName1\":\"Leeds\",\"postCode1\":\"LS1\",\"country\":\"GBR\"}",
                        "430000", "433000", "epsg:27700")
                + "]}]}");

        List<Address> addresses = helper.parseResult(json);

        assertEquals(3, addresses.size());
        assertEquals("1 High St,Leeds LS1", addresses.get(0).getAddress());
        assertEquals(-1.5, addresses.get(0).getX());
        assertEquals(53.8, addresses.get(0).getY());
        assertEquals("2 Low St,Leeds,LS2", addresses.get(1).getAddress());
        assertEquals("Leeds,West Yorkshire,LS1,GBR", addresses.get(2).getAddress());
        // Whole-number coordinates are compared as doubles, 430000.0 and 433000.0.
        assertEquals(430000, addresses.get(2).getX());
        assertEquals(433000, addresses.get(2).getY());
        assertEquals("epsg:27700", addresses.get(2).getSrs());
    }

    @Test
    public void parseResultWithNoCandidatesIsEmpty() {
        // An empty candidates array must give an empty list, not null or an exception.
        assertTrue(helper.parseResult(new JSONObject("{\"responses\":[{\"candidates\":[]}]}")).isEmpty());
    }
}
