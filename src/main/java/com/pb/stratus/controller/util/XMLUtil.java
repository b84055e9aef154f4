/*
 * Turns XML configuration streams into JSON with org.json's XML.toJSONObject and reshapes the
 * result for callers. That conversion yields a single object for a lone element and an array for
 * repeated ones, so helpers normalize mapping lists to arrays before use. toJSONObject picks a
 * reshaper by file name. getTableTemplateMapping resolves one table's template, trying
 * map-config-specific mappings, then general mappings, then the default template. Streams are read
 * with the platform default charset and are not closed here, so callers keep ownership of them.
 */
package com.pb.stratus.controller.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class XMLUtil {
  private static final String FEATURE_EDIT_TEMPLATE_ROOT_ELEM = "FeatureEditingTemplateDefinition";
  private static final String CALLOUT_TEMPLATE_ROOT_ELEM = "CalloutInfoTemplateDefinition";

  private static final String MAP_CFG_TABLE_TEMPLATE_MAPPINGS = "MapConfigTableTemplateMappings";
  private static final String MAP_CFG_TABLE_TEMPLATE_MAPPING = "MapConfigTableTemplateMapping";
  private static final String MAP_CFG = "MapConfig";
  private static final String MAPPINGS = "Mappings";
  private static final String MAPPING = "Mapping";
  private static final String TABLE_TEMPLATE_MAPPINGS = "TableTemplateMappings";
  private static final String DEFAULT_TEMPLATE = "DefaultTemplate";
  private static final String TABLE_TEMPLATE = "TableTemplateMappings";

  /**
   * fileName must be non-null. Any name starting with "/theme/featureEditTemplates", such as
   * "/theme/featureEditTemplates/parcels.xml", goes to getFeatureEditTemplate. The two exact
   * definition names get the template-config reshapers, and any other name returns the unmodified
   * conversion.
   */
  public static JSONObject toJSONObject(InputStream inputStream, String fileName){
    if(fileName.startsWith("/theme/featureEditTemplates")){
      fileName = "featureEditTemplates";
    }
    switch(fileName) {
      case "FeatureEditTemplateDefinitions":
        return getFeatureEditTemplateConfig(inputStream);
      case "CalloutInfoTemplateDefinitions":
        return getCalloutInfoTemplateConfig(inputStream);
      case "featureEditTemplates":
        return getFeatureEditTemplate(inputStream);
      default:
        return XML.toJSONObject(new BufferedReader(new InputStreamReader(inputStream)));
    }
  }


  /**
   * Expects the root CalloutInfoTemplateDefinition holding MapConfigTableTemplateMappings,
   * TableTemplateMappings and DefaultTemplate; if any is missing, getJSONObject, get or getString
   * throws JSONException. Returns {MapConfigTableTemplateMappings: [{MapConfig, Mappings: [...]}],
   * TableTemplateMappings: [...], DefaultTemplate: name}, with each list an array even when the
   * XML held one entry.
   */
  public static JSONObject getCalloutInfoTemplateConfig(InputStream inputStream) {
    JSONObject templateMappingConfig = XML.toJSONObject(new BufferedReader(new InputStreamReader(inputStream)));

    templateMappingConfig = templateMappingConfig.getJSONObject(CALLOUT_TEMPLATE_ROOT_ELEM);

    JSONObject templateMappings = new JSONObject();
    JSONArray mapConfigTableTemplateMappings = getMapConfigTableTemplateMappings(templateMappingConfig);
    templateMappings.put(MAP_CFG_TABLE_TEMPLATE_MAPPINGS,mapConfigTableTemplateMappings);

    JSONArray tableTemplateMappings = getTableTemplateMappings(templateMappingConfig);
    templateMappings.put(TABLE_TEMPLATE_MAPPINGS,tableTemplateMappings);

    String defaultTemplateName = templateMappingConfig.getString(DEFAULT_TEMPLATE);
    templateMappings.put(DEFAULT_TEMPLATE, defaultTemplateName);

    return templateMappings;
  }


  /**
   * Same reshaping and requirements as getCalloutInfoTemplateConfig, but for a
   * FeatureEditingTemplateDefinition root.
   */
  public static JSONObject getFeatureEditTemplateConfig(InputStream inputStream) {
    JSONObject templateMappingConfig = XML.toJSONObject(new BufferedReader(new InputStreamReader(inputStream)));

    templateMappingConfig = templateMappingConfig.getJSONObject(FEATURE_EDIT_TEMPLATE_ROOT_ELEM);

    JSONObject templateMappings = new JSONObject();
    JSONArray mapConfigTableTemplateMappings = getMapConfigTableTemplateMappings(templateMappingConfig);
    templateMappings.put(MAP_CFG_TABLE_TEMPLATE_MAPPINGS,mapConfigTableTemplateMappings);

    JSONArray tableTemplateMappings = getTableTemplateMappings(templateMappingConfig);
    templateMappings.put(TABLE_TEMPLATE_MAPPINGS,tableTemplateMappings);

    String defaultTemplateName = templateMappingConfig.getString(DEFAULT_TEMPLATE);
    templateMappings.put(DEFAULT_TEMPLATE, defaultTemplateName);

    return templateMappings;
  }

  /*
    The <pickList> element has a single sub-element <Option>. Remove this level of hierarchy,
    so <pickList><Option/></pickList> becomes the value of Option.
  */
  public static JSONObject getFeatureEditTemplate(InputStream inputStream){
    JSONObject featureEditJson = XML.toJSONObject(new BufferedReader(new InputStreamReader(inputStream)));

    // The root must be FeatureEditing with a table child, or getJSONObject throws JSONException.
    // columns is optional, and without it the object is returned unchanged.
    featureEditJson = featureEditJson.getJSONObject("FeatureEditing");
    JSONObject tableJsonObj = featureEditJson.getJSONObject("table");

    JSONObject columnsObj = tableJsonObj.optJSONObject("columns");
    if (columnsObj != null) {
      Object columnObj = columnsObj.opt("column");
      if(columnObj != null) {
          /*
            columns is a JSONObject with one property "column". column is a JSONArray if there are multiple of them, and
            a JSONObject if there is only one (this conversion is done by XML.toJSONObject). If the value of columns is
            a JSONArray, we can just move it up one level. If it's a JSONObject, it was just one "column", so we need
            to add it to an array.
         */
          JSONArray columns;
          // E.g. one column element gives columns {column: {...}}, which becomes [{...}]; two give
          // {column: [{...},{...}]}, whose array is used directly.
          if (columnObj instanceof JSONArray) {
            columns = columnsObj.getJSONArray("column");
          } else {
            columns = new JSONArray();
            columns.put(columnObj);
          }
          handlePickList(columns);
          // Replaces the wrapper object, so table.columns becomes the array itself and the column
          // key disappears.
          tableJsonObj.put("columns", columns);
      }
    }

    return featureEditJson;
  }

  /*
    Replaces the value of each column's "pickList" with the value of its sub-element "Option".
    Used by getFeatureEditTemplate, which serves /theme/featureEditTemplates.
  */
  private static void handlePickList(JSONArray columns) {

    // Each column must have converted to a JSONObject, meaning it carried child elements or
    // attributes; a text-only column would fail the cast with ClassCastException.
    Iterator iter = columns.iterator();
    while (iter.hasNext()) {
      JSONObject columnObj = (JSONObject) iter.next();

      Object pickList = columnObj.opt("pickList");
      if(pickList != null) {
          // Option can either be a single value or a JSONArray of values.
          pickList = ((JSONObject)pickList).opt("Option");
          // E.g. a pickList with Options A and B becomes pickList ["A","B"], and a single Option
          // becomes "A". With no Option, opt returns null, and put with null removes the pickList
          // key.
          columnObj.put("pickList", pickList);
      }
    }
  }


  /**
   * Normalizes MapConfigTableTemplateMappings into an array of {MapConfig, Mappings: [...]}. The
   * container and its MapConfigTableTemplateMapping child must exist or JSONException is thrown. A
   * child that is neither object nor array, such as text, yields an empty array.
   */
  private static JSONArray getMapConfigTableTemplateMappings(JSONObject templateMappingConfig) {
    JSONArray jsonArray = new JSONArray();
    Object mappingsObj = templateMappingConfig.getJSONObject(MAP_CFG_TABLE_TEMPLATE_MAPPINGS).get(MAP_CFG_TABLE_TEMPLATE_MAPPING);
    if (mappingsObj instanceof JSONArray){
      JSONArray mapConfigTableTemplateMappingArray = (JSONArray)mappingsObj;
      for(int i=0;i<mapConfigTableTemplateMappingArray.length();i++){
        JSONObject obj = mapConfigTableTemplateMappingArray.getJSONObject(i);
        //obj:{MapConfig:val, Mappings:{Mapping:obj or jsonArray}
        jsonArray.put(processMappingObject(obj));
      }
    } else if(mappingsObj instanceof JSONObject) {
      JSONObject obj = (JSONObject)mappingsObj;
      jsonArray.put(processMappingObject(obj));
    }
    return jsonArray;
  }

  /**
   * Each entry needs MapConfig and Mappings.Mapping. A lone Mapping object is wrapped in a new
   * array, so Mappings is always a JSONArray.
   */
  private static JSONObject processMappingObject(JSONObject obj) {
      String mapCfgVal = obj.getString(MAP_CFG);
      JSONObject mappingsJsonObject = obj.getJSONObject(MAPPINGS);
      Object mappings = mappingsJsonObject.get(MAPPING);
      JSONArray mappingArray = new JSONArray();
      if (mappings instanceof JSONArray){
        mappingArray = (JSONArray)mappings;
      }else{
        mappingArray.put(mappings);
      }
      JSONObject mapConfigTableTemplateMapping = new JSONObject();
      mapConfigTableTemplateMapping.put(MAP_CFG,mapCfgVal);
      mapConfigTableTemplateMapping.put(MAPPINGS,mappingArray);
      return mapConfigTableTemplateMapping;
  }

  /**
   * Returns the general Mapping entries under TableTemplateMappings as an array, wrapping a single
   * object and giving an empty array for any other value.
   */
  private static JSONArray getTableTemplateMappings(JSONObject templateMappingConfig) {
    JSONArray jsonArray = new JSONArray();
    Object mappingsObj = templateMappingConfig.getJSONObject(TABLE_TEMPLATE_MAPPINGS).get(MAPPING);
    if (mappingsObj instanceof JSONArray){
      jsonArray = (JSONArray)mappingsObj;
    } else if(mappingsObj instanceof JSONObject) {
      jsonArray.put(mappingsObj);
    }
    return jsonArray;
  }

  /**
   * A single MapConfigTableTemplateMapping is searched as a one-element array, and the first entry
   * whose MapConfig matches wins. "mappings" is left out when nothing was found. defaultTemplateName is
   * always present.
   */
  public static JSONObject getAllTableTemplateMapping(
      String mapConfig, InputStream is) {
    // Only the entries of the first matching MapConfig are used, and the general
    // TableTemplateMappings are not consulted here. Comparison is exact and case-sensitive, and
    // mapConfig must be non-null.
    JSONObject templateMappingConfig = XML.toJSONObject(new BufferedReader(new InputStreamReader(is)));

    templateMappingConfig = templateMappingConfig.getJSONObject(FEATURE_EDIT_TEMPLATE_ROOT_ELEM);
    JSONArray tableTemplateMappingArrayForSelectedConfig = new JSONArray();

    Object mappingsObj = templateMappingConfig.getJSONObject(MAP_CFG_TABLE_TEMPLATE_MAPPINGS).get(MAP_CFG_TABLE_TEMPLATE_MAPPING);
    if (mappingsObj instanceof JSONObject){
      mappingsObj = new JSONArray().put(mappingsObj);
    }
    if (mappingsObj instanceof JSONArray){
      JSONArray mapConfigTableTemplateMappingArray = (JSONArray)mappingsObj;
      for(int i=0;i<mapConfigTableTemplateMappingArray.length();i++){
        JSONObject obj = mapConfigTableTemplateMappingArray.getJSONObject(i);
        //obj:{MapConfig:val, Mappings:{Mapping:obj or jsonArray}
        String mapCfgVal = obj.getString(MAP_CFG);
        if(mapConfig.equals(mapCfgVal)){
          JSONObject mappingsJsonObject = obj.getJSONObject(MAPPINGS);
          Object mappings = mappingsJsonObject.get(MAPPING);
          if (mappings instanceof JSONArray){
            tableTemplateMappingArrayForSelectedConfig = (JSONArray)mappings;
          }else{
            tableTemplateMappingArrayForSelectedConfig.put(mappings);
          }
          break;
        }
      }
    }

    String defaultTemplateName = templateMappingConfig.getString(DEFAULT_TEMPLATE);
    JSONObject templateMappings = new JSONObject();
    // Keys here are lower-case "defaultTemplateName" and "mappings", unlike the other reshapers.
    // E.g. MapConfig "roads" with one Mapping {Table:"A",Template:"T"} yields
    // {defaultTemplateName: ..., mappings: [{Table:"A",Template:"T"}]}.
    templateMappings.put("defaultTemplateName",defaultTemplateName);
    if(!tableTemplateMappingArrayForSelectedConfig.isEmpty()){
      templateMappings.put("mappings", tableTemplateMappingArrayForSelectedConfig);
    }
    return templateMappings;
  }

  /**
   * Returns a one-entry map from table to template name. E.g. for mapConfig "m1" and table
   * "Parcels", a Parcels mapping under m1 wins; otherwise the first Parcels entry in the general
   * list is used; otherwise DefaultTemplate is used, so the map is never empty.
   */
  public static Map<String,Object> getTableTemplateMapping(String mapConfig, String table, InputStream is) throws IOException {

    Map<String, Object> tableTemplateMapping = new HashMap<>();
    JSONObject featureEditTemplateDefinition = XML.toJSONObject(new BufferedReader(new InputStreamReader(is)));

    featureEditTemplateDefinition = featureEditTemplateDefinition.getJSONObject(FEATURE_EDIT_TEMPLATE_ROOT_ELEM);

    //first lookup in mapConfigSpecific mappings
    JSONArray mapConfigTableTemplateMappings = getMapConfigTableTemplateMappings(featureEditTemplateDefinition);
    for (int i = 0; i < mapConfigTableTemplateMappings.length(); i++) {
      JSONObject mapConfigObj = mapConfigTableTemplateMappings.getJSONObject(i);
      // A matching MapConfig that lacks the table does not end the search: later entries with the
      // same MapConfig are also checked before the general list is tried.
      if(mapConfig.equals(mapConfigObj.getString(MAP_CFG))){
        JSONArray mappingsArray = mapConfigObj.getJSONArray(MAPPINGS);
        for(int j=0;j<mappingsArray.length();j++) {
          JSONObject mappingObj = mappingsArray.getJSONObject(j);
          // Each mapping entry must have Table and Template strings, or getString throws
          // JSONException.
          if(table.equals(mappingObj.getString("Table"))){
            tableTemplateMapping.put(table, mappingObj.getString("Template"));
            return tableTemplateMapping;
          }
        }
        //looped through mapping for all tables for selected mapConfig, table not found
      }
    }

    //second try with general mappings
    JSONArray tableTemplateMappings = getTableTemplateMappings(featureEditTemplateDefinition);

    for(int i=0;i<tableTemplateMappings.length();i++){
      JSONObject mappingObj = tableTemplateMappings.getJSONObject(i);
      if(table.equals(mappingObj.getString("Table"))){
        tableTemplateMapping.put(table, mappingObj.getString("Template"));
        return tableTemplateMapping;
      }
    }

    String defaultTemplate = featureEditTemplateDefinition.getString(DEFAULT_TEMPLATE);
    tableTemplateMapping.put(table,defaultTemplate);
    return tableTemplateMapping;
  }

}
