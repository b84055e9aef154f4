/*
 * Checks XMLUtil's XML-to-JSON conversion and template lookups on small in-memory documents.
 * MAPPINGS holds map config m1 with Roads and Rivers, m2 with only Roads, a general Parks mapping
 * and a default template, wrapped in a feature-edit or callout-info root element. toJSONObject is
 * expected to choose its conversion from the file name and turn repeated elements into arrays. The
 * two lookup methods take a map config name and read the feature-edit definition.
 */
package com.pb.stratus.controller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class XMLUtilTest {

    private static final String MAPPINGS = "<MapConfigTableTemplateMappings>"
            + "<MapConfigTableTemplateMapping><MapConfig>m1</MapConfig><Mappings>"
            + "<Mapping><Table>Roads</Table><Template>roadsM1</Template></Mapping>"
            + "<Mapping><Table>Rivers</Table><Template>riversM1</Template></Mapping>"
            + "</Mappings></MapConfigTableTemplateMapping>"
            + "<MapConfigTableTemplateMapping><MapConfig>m2</MapConfig><Mappings>"
            + "<Mapping><Table>Roads</Table><Template>roadsM2</Template></Mapping>"
            + "</Mappings></MapConfigTableTemplateMapping>"
            + "</MapConfigTableTemplateMappings>"
            + "<TableTemplateMappings><Mapping><Table>Parks</Table><Template>parks</Template></Mapping>"
            + "</TableTemplateMappings><DefaultTemplate>plain</DefaultTemplate>";

    private static final String FEATURE_EDIT_DEFINITIONS =
            "<FeatureEditingTemplateDefinition>" + MAPPINGS + "</FeatureEditingTemplateDefinition>";

    /**
     * A fresh stream for each call, since a stream can be read only once.
     */
    private static InputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Both definition kinds must give the same shape. MapConfigTableTemplateMappings must be an
     * array of entries. Mappings must be an array for each map config, even m2's single mapping,
     * and so must TableTemplateMappings with its one Parks entry.
     */
    private static void assertTemplateConfig(JSONObject config) {
        JSONArray mapConfigMappings = config.getJSONArray("MapConfigTableTemplateMappings");
        assertEquals(2, mapConfigMappings.length());
        assertEquals("m1", mapConfigMappings.getJSONObject(0).getString("MapConfig"));
        assertEquals(2, mapConfigMappings.getJSONObject(0).getJSONArray("Mappings").length());
        assertEquals("roadsM2", mapConfigMappings.getJSONObject(1).getJSONArray("Mappings")
                .getJSONObject(0).getString("Template"));
        assertEquals("Parks", config.getJSONArray("TableTemplateMappings").getJSONObject(0).getString("Table"));
        assertEquals("plain", config.getString("DefaultTemplate"));
    }

    @Test
    public void toJSONObjectConvertsTemplateDefinitionsByFileName() {
        // The second argument is a file name; these two names select the template-definition
        // conversion.
        assertTemplateConfig(XMLUtil.toJSONObject(stream(FEATURE_EDIT_DEFINITIONS), "FeatureEditTemplateDefinitions"));
        assertTemplateConfig(XMLUtil.toJSONObject(stream(
                "<CalloutInfoTemplateDefinition>" + MAPPINGS + "</CalloutInfoTemplateDefinition>"),
                "CalloutInfoTemplateDefinitions"));

        // A path under /theme/featureEditTemplates must give columns and pickList as arrays, even
        // with a single column.
        JSONObject template = XMLUtil.toJSONObject(stream("<FeatureEditing><table><name>Roads</name><columns>"
                + "<column><name>type</name><pickList><Option>A</Option><Option>B</Option></pickList></column>"
                + "</columns></table></FeatureEditing>"), "/theme/featureEditTemplates/roads.xml");
        JSONArray columns = template.getJSONObject("table").getJSONArray("columns");
        assertEquals(1, columns.length());
        assertEquals("[\"A\",\"B\"]", columns.getJSONObject(0).getJSONArray("pickList").toString());

        // Any other name gives the plain conversion: nested elements become nested objects and
        // text becomes a string.
        assertEquals("{\"a\":{\"b\":\"text\"}}",
                XMLUtil.toJSONObject(stream("<a><b>text</b></a>"), "other.xml").toString());
    }

    @Test
    public void getAllTableTemplateMappingListsTheMappingsOfOneMapConfig() {
        // For m1 the result holds the default template name and m1's mappings in order, with
        // Rivers second.
        JSONObject listed = XMLUtil.getAllTableTemplateMapping("m1", stream(FEATURE_EDIT_DEFINITIONS));
        assertEquals("plain", listed.getString("defaultTemplateName"));
        assertEquals("riversM1", listed.getJSONArray("mappings").getJSONObject(1).getString("Template"));

        // m2 has one mapping, yet mappings must still be an array.
        JSONObject single = XMLUtil.getAllTableTemplateMapping("m2", stream(FEATURE_EDIT_DEFINITIONS));
        assertEquals("roadsM2", single.getJSONArray("mappings").getJSONObject(0).getString("Template"));

        // An unknown map config gives only the default, with no mappings key at all.
        JSONObject unlisted = XMLUtil.getAllTableTemplateMapping("m3", stream(FEATURE_EDIT_DEFINITIONS));
        assertEquals("plain", unlisted.getString("defaultTemplateName"));
        assertFalse(unlisted.has("mappings"));

        // One map config and no general mappings must still yield a mappings array.
        JSONObject onlyEntry = XMLUtil.getAllTableTemplateMapping("m1", stream("<FeatureEditingTemplateDefinition>"
                + "<MapConfigTableTemplateMappings><MapConfigTableTemplateMapping><MapConfig>m1</MapConfig><Mappings>"
                + "<Mapping><Table>Roads</Table><Template>roadsM1</Template></Mapping>"
                + "</Mappings></MapConfigTableTemplateMapping></MapConfigTableTemplateMappings>"
                + "<DefaultTemplate>plain</DefaultTemplate></FeatureEditingTemplateDefinition>"));
        assertEquals("roadsM1", onlyEntry.getJSONArray("mappings").getJSONObject(0).getString("Template"));
    }

    @Test
    public void getTableTemplateMappingLooksUpMapConfigThenGeneralThenDefault() throws IOException {
        // The map config's own mapping wins, then the general mappings, then DefaultTemplate; each
        // result is a one-entry map from table to template.
        assertEquals(Map.of("Roads", "roadsM2"),
                XMLUtil.getTableTemplateMapping("m2", "Roads", stream(FEATURE_EDIT_DEFINITIONS)));
        assertEquals(Map.of("Parks", "parks"),
                XMLUtil.getTableTemplateMapping("m1", "Parks", stream(FEATURE_EDIT_DEFINITIONS)));
        assertEquals(Map.of("Lakes", "plain"),
                XMLUtil.getTableTemplateMapping("m1", "Lakes", stream(FEATURE_EDIT_DEFINITIONS)));
    }
}
