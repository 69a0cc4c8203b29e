package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * An audio file of a hearing item; fileUrl relative to the package.
 */
public class TestWordDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private String fileUrl;

    public String getFileUrl() {
        return fileUrl;
    }
}
