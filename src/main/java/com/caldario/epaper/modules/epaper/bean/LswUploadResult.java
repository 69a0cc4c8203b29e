package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the listen-speak commit: the work record id and the recordings the server still lacks.
 */
public class LswUploadResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String doworkId;
    private List<RecordSubmitPart> reSubmitParts;

    public String getDoworkId() {
        return doworkId;
    }

    public List<RecordSubmitPart> getReSubmitParts() {
        return reSubmitParts;
    }
}
