/*
 * Gives the message screens one shared entry point for message network calls, forwarding each call
 * to MsgRequest with the caller's callback. Only the message-list fetch does work of its own: it
 * wraps the callback so that a successful list is saved in SharedPrefCache before the caller sees
 * it. Failures pass straight through.
 */
package com.caldario.epaper.modules.msg.dao;

import com.caldario.epaper.modules.msg.bean.MessageInfo;
import com.caldario.epaper.util.SharedPrefCache;
import com.caldario.mobilelib.callback.RequestCallback;

import java.io.Serializable;
import java.util.List;

public class MsgDao {

    /**
     * Created on the first getInstance call and reused after that; the class keeps no other state.
     */
    private static MsgDao instance;

    private MsgDao() {
    }

    public static MsgDao getInstance() {
        if (instance == null) {
            instance = new MsgDao();
        }
        return instance;
    }

    public void getNetMsgCount(int dubId, long userId, RequestCallback callBack) {
        MsgRequest.getNoReadMsgCount(dubId, userId, callBack);
    }

    public void getMessageList(int dubId, long userId, final RequestCallback callBack) {

        // Both failed overloads forward the state and object unchanged, so a failed request leaves
        // any previously cached list as it was.
        MsgRequest.getMessageList(dubId, userId, new RequestCallback() {

            @Override
            public void failed(int state, Object obj) {
                callBack.failed(state, obj);
            }

            @Override
            public void failed(Object obj) {
                callBack.failed(obj);
            }

            @Override
            public void success(Object obj) {

                // Assumes the success result is a List of MessageInfo that is also Serializable.
                // Any other type throws ClassCastException at one of these casts, and the caller's
                // success is then never called.
                List<MessageInfo> msgList = (List<MessageInfo>) obj;
                SharedPrefCache.getInstance().saveSerializable(
                        "SHARE_KEY_MSG_LIST", (Serializable) msgList);
                // The list is cached first and then handed on, so a caller that reads
                // SHARE_KEY_MSG_LIST inside success already sees the new list.
                callBack.success(msgList);
            }

        });
    }

    public void getMsgsBySenderId(int brandId, long senderId, int messageType,
                                  int page, int pageSize, RequestCallback callBack) {
        MsgRequest.getMsgsBySenderId(brandId, senderId, messageType, page, pageSize, callBack);
    }

    public void setMsgStateRead(long userId, String msgIds,
                                RequestCallback callBack) {
        MsgRequest.setMsgStateRead(userId, msgIds, callBack);
    }

    public void setUserPushId(int dubId, long userId, String tagNo, int ptypeId,
                              String pushId, RequestCallback callBack) {
        MsgRequest.setUserPushId(dubId, userId, tagNo, ptypeId, pushId, callBack);
    }

    public void getUserWorkDetail(String workId, long userId, RequestCallback callBack) {
        MsgRequest.getUserWorkDetail(workId, userId, callBack);
    }

    public void getDoWorkInfoFromNet(String doWorkId, RequestCallback callBack) {
        MsgRequest.getDoWorkInfoFromNet(doWorkId, callBack);
    }
}
