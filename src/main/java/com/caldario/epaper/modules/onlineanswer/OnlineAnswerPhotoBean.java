package com.caldario.epaper.modules.onlineanswer;

import java.io.Serializable;

/**
 * A photo taken as an answer on an H5 paper: the local file, the address it got after upload
 * (empty until the upload succeeds) and the page callback that asked for it. Kept in
 * SharedPrefCache when the paper is left, so it must stay Serializable.
 */
public class OnlineAnswerPhotoBean implements Serializable {
    private static final long serialVersionUID = 1L;

    public String photoPath;
    public String photoUrl;
    public String callbackId;
}
