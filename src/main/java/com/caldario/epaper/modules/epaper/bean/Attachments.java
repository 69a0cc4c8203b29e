package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * An attachment of a stem: fileType 1 image, 2 audio, 3 video; url relative to the package.
 */
public class Attachments implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private int fileType;

    public String getUrl() {
        return url;
    }

    public int getFileType() {
        return fileType;
    }
}
