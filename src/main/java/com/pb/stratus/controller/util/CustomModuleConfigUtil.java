/*
 * Collects CustomAnalystModuleConfig.json files for one tenant and merges them into one JSON
 * object. findModuleFiles lists the tenant-root file first, then one file per direct subdirectory
 * of theme/extensions, all as paths relative to the tenant folder. readConfigs loads each through
 * the ConfigReader and appends its "modules" and "componentsToRemove" arrays to shared
 * accumulators, and getCustomModuleConfig wraps the result. A file that fails to read or parse is
 * logged and recorded under "errors" instead of stopping the merge.
 */
package com.pb.stratus.controller.util;

import com.pb.stratus.core.configuration.ConfigReader;
import com.pb.stratus.core.configuration.CustomerConfigDirHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the custom analyst module configuration JSON object from the
 * CustomAnalystModuleConfig.json files that are found in the tenant folder
 * and its theme extensions folders.
 */
public class CustomModuleConfigUtil {
  private static final String CUSTOM_MODULE_CONFIG = "CustomAnalystModuleConfig.json";
  private static final String EXTENSIONS_PATH =
      File.separator + "theme" + File.separator + "extensions";
  private static final String MODULES_KEY = "modules";
  private static final String REMOVE_KEY = "componentsToRemove";
  private static final String ERRORS_KEY = "errors";

  private static final Logger logger = LogManager.getLogger(CustomModuleConfigUtil.class);

  private ConfigReader configReader;
  private CustomerConfigDirHolder customerConfigDirHolder;
  private String tenantName;

  public CustomModuleConfigUtil(ConfigReader configReader,
      CustomerConfigDirHolder customerConfigDirHolder,
      String tenantName) {
    this.configReader = configReader;
    this.customerConfigDirHolder = customerConfigDirHolder;
    this.tenantName = tenantName;
  }

  /**
   * "modules" and "componentsToRemove" are always present, as empty arrays when nothing was found;
   * "errors" appears only when at least one file failed, and lists its relative path.
   */
  public JSONObject getCustomModuleConfig() {
    ArrayList<String> configsPaths = findModuleFiles();
    CustomModuleConfig customModuleConfig = readConfigs(configsPaths);
    JSONObject mergedConfigs = new JSONObject();
    mergedConfigs.put(MODULES_KEY, customModuleConfig.customModules);
    mergedConfigs.put(REMOVE_KEY, customModuleConfig.componentsToRemove);
    if (customModuleConfig.errors.size() > 0) {
      mergedConfigs.put(ERRORS_KEY, customModuleConfig.errors);
    }
    return mergedConfigs;
  }

  /**
   * Finds globally defined module definitions as well as those defined in
   * extensions.
   */
  public ArrayList<String> findModuleFiles() {
    ArrayList<String> configsPaths = new ArrayList<>();
    File baseDir = customerConfigDirHolder.getCustomerConfigDir();
    File tenantDir = new File(baseDir, tenantName);
    String path = tenantDir.getAbsolutePath() + File.separator + EXTENSIONS_PATH;
    File extensionsDir = new File(path);
    File global = new File(tenantDir, CUSTOM_MODULE_CONFIG);
    if (global.exists() && global.isFile()) {
      // The bare file name is already a path relative to the tenant folder, in the same form used
      // for extension files.
      configsPaths.add(CUSTOM_MODULE_CONFIG);
    }
    if (extensionsDir.exists() && extensionsDir.isDirectory()) {
      // Only direct subdirectories are scanned, so a config file nested deeper, or placed directly
      // in extensions, is not picked up. Extension files follow listFiles order, which the File
      // API leaves unspecified.
      File[] directories = extensionsDir.listFiles(File::isDirectory);

      for (int i = 0; i < directories.length; i++) {
        File moduleConfigFile = new File(directories[i], CUSTOM_MODULE_CONFIG);

        if (moduleConfigFile.exists() && moduleConfigFile.isFile()) {
          // Store the path relative to the tenant folder
          String relative = tenantDir.toURI().relativize(moduleConfigFile.toURI()).getPath();

          // Relativizing URIs gives forward-slash paths such as
          // "theme/extensions/foo/CustomAnalystModuleConfig.json", whatever the platform
          // separator.
          configsPaths.add(relative);
        }
      }
    }
    return configsPaths;
  }

  private CustomModuleConfig readConfigs(ArrayList<String> configs) {
    CustomModuleConfig customModuleConfig = new CustomModuleConfig();

    for (int i = 0; i < configs.size(); i++) {
      String configPath = configs.get(i);

      // If "modules" merges and "componentsToRemove" then throws, that file's merged modules stay
      // in the result while its path is also listed in errors.
      try {
        JSONObject extraConfig = readCustomModuleConfig(configPath);

        mergeConfig(customModuleConfig, extraConfig);
      } catch (Exception error) {
        customModuleConfig.errors.add(configPath);
        logger.warn("Could not load CustomAnalystModuleConfig definition from " + configPath,
            error);
      }
    }
    return customModuleConfig;
  }

  private void mergeConfig(CustomModuleConfig customModuleConfig, JSONObject child) {
    if (child != null) {
      mergeKeyToArray(customModuleConfig.customModules, child, MODULES_KEY);
      mergeKeyToArray(customModuleConfig.componentsToRemove, child, REMOVE_KEY);
    }
  }

  private void mergeKeyToArray(ArrayList output, JSONObject objToBeMerged, String key) {
    // A file without the key adds nothing. A key whose value is not an array makes getJSONArray
    // throw, and readConfigs records that as an error for the file.
    if (objToBeMerged.has(key)) {
      JSONArray temp = objToBeMerged.getJSONArray(key);

      if (temp != null) {
        output.addAll(temp.toList());
      }
    }
  }

  /**
   * Reads the whole stream as UTF-8 and parses it as one JSON object. The finally block closes the
   * stream whether reading or parsing succeeds, and parse errors surface as JSONException.
   */
  private JSONObject readCustomModuleConfig(String customModuleConfigPath) throws IOException {
    JSONObject customModuleConfigInfo = null;
    InputStream inputStream = null;

    try {
      inputStream = configReader.getConfigFile(customModuleConfigPath);

      String customAnalystModuleConfigString = IOUtils.toString(inputStream, "UTF-8");

      customModuleConfigInfo = new JSONObject(customAnalystModuleConfigString);
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }

    return customModuleConfigInfo;
  }

  /**
   * These accumulators are shared across all files of one getCustomModuleConfig call, and a fresh
   * instance per call keeps earlier results out.
   */
  private class CustomModuleConfig {
    public ArrayList<JSONObject> customModules;
    public ArrayList<JSONObject> componentsToRemove;
    public ArrayList<String> errors;

    public CustomModuleConfig () {
      customModules = new ArrayList<>();
      componentsToRemove = new ArrayList<>();
      errors = new ArrayList<>();
    }
  }
}
