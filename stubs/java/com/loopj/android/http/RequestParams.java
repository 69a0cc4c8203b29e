package com.loopj.android.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the unserved loopj async-http library: only the members this app calls.
 * The text parameters and the files of a multipart upload; the uploader reads them back with
 * getUrlParams and getFileParams.
 */
public class RequestParams {

    /**
     * A file part: the file and its content type.
     */
    public static class FileParam {
        public final File file;
        public final String contentType;

        FileParam(File file, String contentType) {
            this.file = file;
            this.contentType = contentType;
        }
    }

    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    private final Map<String, FileParam> fileParams = new LinkedHashMap<String, FileParam>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, Object value) {
        if (value != null) {
            put(key, String.valueOf(value));
        }
    }

    public void put(String key, File file, String contentType) throws FileNotFoundException {
        if (file == null || !file.exists()) {
            throw new FileNotFoundException(file == null ? null : file.getPath());
        }
        if (key != null) {
            fileParams.put(key, new FileParam(file, contentType));
        }
    }

    public Map<String, String> getUrlParams() {
        return urlParams;
    }

    public Map<String, FileParam> getFileParams() {
        return fileParams;
    }
}
