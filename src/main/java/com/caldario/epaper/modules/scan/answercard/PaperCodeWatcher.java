/*
 * Watches a text field for a paper code. Once the field holds exactly nine characters, it parses
 * them as an int and asks ScanManager to look the code up, reporting either the resource name or
 * an error through CodeCallback. Every text change bumps a sequence number, and a lookup's reply
 * is delivered only if no further change has happened since it was sent. Any other length reports
 * TYPE_INCOMPLETE at once.
 */
package com.caldario.epaper.modules.scan.answercard;

import android.text.Editable;
import android.text.TextWatcher;

import com.caldario.epaper.modules.scan.bean.PaperCodeInfo;
import com.caldario.epaper.modules.scan.request.ScanManager;
import com.caldario.mobilelib.callback.RequestCallback;

public class PaperCodeWatcher implements TextWatcher {
    public interface CodeCallback {
        void onResult(int statusCode, String message);
    }

    public static class CodeType {
        public static int TYPE_INPUT = 1;
        public static int TYPE_SUCCESS = 2;
        public static int TYPE_ERROR = 3;
        public static int TYPE_INCOMPLETE = 4;
    }

    /**
     * Nine digits always fit in an int, because the largest, 999999999, is below
     * Integer.MAX_VALUE. Parsing therefore fails only on text that is not an integer, never on
     * size.
     */
    public final int codeLength = 9;

    private CodeCallback listener;

    /**
     * Bumped on every text change and read again inside the lookup callbacks, which is why it is
     * volatile.
     */
    private volatile int requestSeq;


    public void setListener(CodeCallback listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        int length = s.length();
        // Example: typing the ninth digit sends request 5, and deleting a digit makes the sequence
        // 6, so the late reply to request 5 is dropped.
        final int request = ++requestSeq;
        if (length == codeLength) {
            try {
                int code = Integer.parseInt(s.toString());
                ScanManager.getInstance().loadPaperCode(code, new RequestCallback() {
                    @Override
                    public void failed(int dataType, Object data) {
                        if (listener != null && request == requestSeq) {
                            listener.onResult(CodeType.TYPE_ERROR, String.valueOf(data));
                        }
                    }

                    @Override
                    public void failed(Object data) {
                        if (listener != null && request == requestSeq) {
                            listener.onResult(CodeType.TYPE_ERROR, String.valueOf(data));
                        }
                    }

                    @Override
                    public void success(Object data) {
                        PaperCodeInfo info = (PaperCodeInfo) data;
                        if (listener != null && request == requestSeq) {
                            listener.onResult(CodeType.TYPE_SUCCESS, String.valueOf(info.getResourceName()));
                        }
                    }
                });
            } catch (NumberFormatException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onResult(CodeType.TYPE_ERROR, e.getMessage());
                }
            }

        } else {
            if (listener != null) {
                listener.onResult(CodeType.TYPE_INCOMPLETE, "");
            }
        }

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
