package com.pb.stratus.controller.service;

import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;

public class ServletFileUploadFactory {

    private static final String UPLOAD_TEMP_DIR = "proxy_upload_";

    // Maximum file size in megabytes that can be uploaded to app
    private static final String MAX_FILE_SIZE_PROPERTY = "upload.max.file.size";
    private static String maxFileSize = System.getProperty(MAX_FILE_SIZE_PROPERTY);
    /**
     * Read once when the class loads. An unset or empty property falls back to 512 MB, and a
     * non-numeric value makes Integer.parseInt throw during class initialisation.
     */
    private static int MAX_FILE_SIZE_IN_MB = (maxFileSize == null || maxFileSize.isEmpty()) ? 512 : Integer.parseInt(maxFileSize);

    // Maximum file size in bytes that can be uploaded to app, assuming 1 MB = 1024 * 1024 bytes
    private static final int MAX_FILE_SIZE_IN_BYTE = 1024 * 1024 * MAX_FILE_SIZE_IN_MB;

    // Maximum request size in bytes. The extra 10 MB for other parameters that are not file content
    private static final int MAX_REQUEST_SIZE_IN_BYTE = 1024 * 1024 * (MAX_FILE_SIZE_IN_MB + 10);

    // Upload memory threshold
    private static final int MEMORY_THRESHOLD = 1024 * 1024 * 5;  // 5 MB

    private static final DiskFileItemFactory factory = initDiskFileItemFactory();
    private static JakartaServletFileUpload instance;

    private static DiskFileItemFactory initDiskFileItemFactory() {
        return DiskFileItemFactory.builder().get();
    }

    /**
     * The upload object is built on the first call and reused afterwards, so its limits are the
     * ones read when the class loaded.
     */
    public static synchronized JakartaServletFileUpload getInstance() {

        if (instance == null) {
            instance = new JakartaServletFileUpload(factory);

            // sets maximum size of upload file
            instance.setFileSizeMax(ServletFileUploadFactory.MAX_FILE_SIZE_IN_BYTE);

            // sets maximum size of request (include file + form data)
            instance.setSizeMax(ServletFileUploadFactory.MAX_REQUEST_SIZE_IN_BYTE);
        }

        return instance;
    }

}
