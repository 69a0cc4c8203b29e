package com.caldario.epaper.modules.me.ui;

import com.google.gson.Gson;

/**
 * Turns an evaluation result into JSON for the error log.
 */
public class ResultHelper {

    /**
     * The result as Gson JSON, or null when there is no result or it cannot be serialized.
     */
    public static String toJson(Object result) {
        if (result == null) {
            return null;
        }
        try {
            return new Gson().toJson(result);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
