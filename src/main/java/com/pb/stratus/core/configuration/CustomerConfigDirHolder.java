package com.pb.stratus.core.configuration;

import java.io.File;

/**
 * Holds the customer configuration folder, which has a folder for each tenant.
 */
public class CustomerConfigDirHolder {

    private final File customerConfigDir;

    public CustomerConfigDirHolder(File customerConfigDir)
    {
        this.customerConfigDir = customerConfigDir;
    }

    public File getCustomerConfigDir() {
        return customerConfigDir;
    }
}
