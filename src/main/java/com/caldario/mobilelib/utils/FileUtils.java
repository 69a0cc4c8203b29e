package com.caldario.mobilelib.utils;

import java.io.File;

/**
 * File helpers of the mobile library (deleting files is com.caldario.libs.utils.FileUtils).
 */
public class FileUtils {

    /**
     * Size in bytes of a file or of a whole folder.
     */
    public static long getSize(File file) {
        return FileSizeUtils.getFileSize(file);
    }
}
