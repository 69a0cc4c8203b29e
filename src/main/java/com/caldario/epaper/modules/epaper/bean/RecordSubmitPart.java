package com.caldario.epaper.modules.epaper.bean;

import java.io.Serializable;

/**
 * A recording part of an upload; the server names the parts to be sent again.
 */
public class RecordSubmitPart implements Serializable {
    private static final long serialVersionUID = 1L;

    private String partId;

    public String getPartId() {
        return partId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }
}
