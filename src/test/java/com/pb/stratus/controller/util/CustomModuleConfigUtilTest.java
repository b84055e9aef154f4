/*
 * Builds a tenant folder in a JUnit temporary directory. It checks that CustomModuleConfigUtil
 * joins the tenant's CustomAnalystModuleConfig.json with the one in each theme/extensions
 * subfolder, appending modules and componentsToRemove. Each file that fails to parse must be
 * listed by its tenant-relative path under errors and not stop the merge.
 */
package com.pb.stratus.controller.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pb.stratus.core.configuration.ConfigReader;
import com.pb.stratus.core.configuration.CustomerConfigDirHolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class CustomModuleConfigUtilTest {

    private static void write(Path file, String content) throws IOException {
        // Creates the missing parent folders first, since Files.writeString does not create them.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    @Test
    public void mergesTenantAndExtensionConfigsAndListsBrokenFiles(@TempDir Path customerDir) throws IOException {
        Path tenant = customerDir.resolve("acme");
        write(tenant.resolve("CustomAnalystModuleConfig.json"),
                "{\"modules\":[{\"name\":\"global\"}],\"componentsToRemove\":[\"legend\"]}");
        write(tenant.resolve("theme/extensions/good/CustomAnalystModuleConfig.json"),
                "{\"modules\":[{\"name\":\"extension\"}],\"componentsToRemove\":[\"scale\"]}");
        // A file that is not JSON, beside a good extension, shows that one broken file still lets
        // the others merge.
        write(tenant.resolve("theme/extensions/broken/CustomAnalystModuleConfig.json"), "{not json");

        CustomerConfigDirHolder holder = new CustomerConfigDirHolder(customerDir.toFile());
        JSONObject config = new CustomModuleConfigUtil(new ConfigReader(holder, "acme"), holder, "acme")
                .getCustomModuleConfig();

        JSONArray modules = config.getJSONArray("modules");
        // Tenant entries come before extension entries, so global is first and extension second.
        assertEquals(2, modules.length());
        assertEquals("global", modules.getJSONObject(0).getString("name"));
        assertEquals("extension", modules.getJSONObject(1).getString("name"));
        assertEquals(new JSONArray("[\"legend\",\"scale\"]").toString(),
                config.getJSONArray("componentsToRemove").toString());
        assertEquals("[\"theme/extensions/broken/CustomAnalystModuleConfig.json\"]",
                config.getJSONArray("errors").toString());
    }
}
