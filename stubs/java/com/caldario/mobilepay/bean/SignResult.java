package com.caldario.mobilepay.bean;

import java.io.Serializable;

/**
 * Stand-in for the maker's unserved payment library (com.caldario.mobilepay): only the members
 * this app calls. The server's answer to an order: flag tells whether the order was accepted,
 * bugmsg is the payment message (empty when nothing is left to pay).
 */
public class SignResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean flag;
    private String bugmsg;

    public boolean isFlag() {
        return flag;
    }

    public String getBugmsg() {
        return bugmsg;
    }
}
