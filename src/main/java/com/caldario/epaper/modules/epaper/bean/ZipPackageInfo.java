/*
 * Serializable description of a package repo: its numeric id, its name, a digest string and a url,
 * all read through getters with no setters or checks here.
 */
package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * A hybrid H5 package (repo) and its zip.
 */
public class ZipPackageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int repoId;
    private String repoName;
    private String digest;
    private String url;

    public int getRepoId() {
        return repoId;
    }

    public String getRepoName() {
        return repoName;
    }

    public String getDigest() {
        return digest;
    }

    public String getUrl() {
        return url;
    }
}
