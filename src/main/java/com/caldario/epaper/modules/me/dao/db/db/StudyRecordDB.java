/*
 * Keeps a device-local log of answers in shared storage. The whole list of Record wrappers is
 * serialized under KEY_RECORDS, and the last issued id is kept under KEY_LAST_ID. Every public
 * method is synchronized and reads, changes and writes back the full list, so those calls do not
 * interleave within this class. read reports a failed load with null, and insertWorkData and
 * queryAllWorkList handle that apart from an empty store.
 */
package com.caldario.epaper.modules.me.dao.db.db;

import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.libs.utils.CWSys;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 本机的学习记录（做过的作业答案），全部序列化保存在一个键下。每条记录有递增的 id。
 * 已提交到服务器的（submitStatus 101）算在线记录，其余为本地记录。退出登录时清空。
 */
public class StudyRecordDB {

    private static final String KEY_RECORDS = "SHARE_KEY_STUDY_RECORD_LIST";
    private static final String KEY_LAST_ID = "SHARE_KEY_STUDY_RECORD_LAST_ID";

    /**
     * The fixed serialVersionUID lets records written earlier still deserialize after compatible
     * changes to this class.
     */
    private static class Record implements Serializable {
        private static final long serialVersionUID = 1L;
        long id;
        Answer answer;
    }

    /**
     * Returns a fresh ArrayList copy, which is Serializable as write's cast needs. It returns an
     * empty list when nothing List-like is stored, and null when the stored data cannot be read.
     */
    @SuppressWarnings("unchecked")
    private static List<Record> read() {
        try {
            Object data = CWSys.getSharedSerializable(KEY_RECORDS);
            if (data instanceof List) {
                return new ArrayList<Record>((List<Record>) data);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return new ArrayList<Record>();
    }

    private static void write(List<Record> records) {
        try {
            CWSys.setSharedSerializable(KEY_RECORDS, (Serializable) records);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增一条记录，返回它的 id。读不出已存记录时不覆盖它们；没存下时返回 -1，id 不前进。
     */
    public static synchronized long insertWorkData(Answer answer) {
        List<Record> records = read();
        // A null read means the stored data could not be loaded, so returning -1 here keeps a
        // one-element list from replacing it.
        if (records == null) {
            return -1;
        }
        Record record = new Record();
        // The id is the last id plus one, so a stored 41 gives 42. The counter is saved only after
        // the list is written, so a failed write leaves it at 41.
        record.id = CWSys.getSharedLong(KEY_LAST_ID, 0) + 1;
        record.answer = answer;
        records.add(record);
        try {
            CWSys.setSharedSerializable(KEY_RECORDS, (Serializable) records);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        CWSys.setSharedLong(KEY_LAST_ID, record.id);
        return record.id;
    }

    /**
     * isOnline 1：已提交的记录；否则：未提交成功的记录。新的在前。
     */
    public static synchronized List<Answer> queryAllWorkList(int isOnline) {
        List<Answer> answers = new ArrayList<Answer>();
        List<Record> records = read();
        if (records == null) {
            return answers;
        }
        // Inserts append, so walking backwards yields the newest first.
        for (int i = records.size() - 1; i >= 0; i--) {
            Answer answer = records.get(i).answer;
            // isOnline 1 keeps only status 101, and any other value keeps every non-101 status.
            // For example, isOnline 0 over statuses 101, 2 and 17 returns 2 and 17.
            if ((answer.getSubmitStatus() == 101) == (isOnline == 1)) {
                answers.add(answer);
            }
        }
        return answers;
    }

    /**
     * 退出登录：清空全部记录。
     */
    public static synchronized void logOut() {
        // KEY_LAST_ID is not reset, so ids keep rising after logout.
        write(new ArrayList<Record>());
    }
}
