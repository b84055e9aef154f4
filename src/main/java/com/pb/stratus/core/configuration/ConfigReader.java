package com.pb.stratus.core.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the configuration files of one tenant.
 */
public class ConfigReader {

    private final CustomerConfigDirHolder customerConfigDirHolder;
    private final String tenantName;

    public ConfigReader(CustomerConfigDirHolder customerConfigDirHolder, String tenantName)
    {
        this.customerConfigDirHolder = customerConfigDirHolder;
        this.tenantName = tenantName;
    }

    /**
     * Opens the file at the given path relative to the tenant folder; the caller closes the
     * stream.
     */
    public InputStream getConfigFile(String path) throws IOException {
        File tenantDir = new File(customerConfigDirHolder.getCustomerConfigDir(), tenantName);
        return new FileInputStream(new File(tenantDir, path));
    }
}
