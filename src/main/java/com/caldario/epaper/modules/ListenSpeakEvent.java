package com.caldario.epaper.modules;

import com.caldario.epaper.modules.dbbean.LswAnswer;

import java.util.ArrayList;

/**
 * Posted on the EventBus when a redo run of the listen-speak exam ends: the answers, the done flag
 * of each part and the total time, for the redo page to take over.
 */
public class ListenSpeakEvent {
    private ArrayList<LswAnswer> lswAnswerList;
    private ArrayList<Boolean> doRecordFlags;
    private int workTime;

    public ArrayList<LswAnswer> getLswAnswerList() {
        return lswAnswerList;
    }

    public void setLswAnswerList(ArrayList<LswAnswer> lswAnswerList) {
        this.lswAnswerList = lswAnswerList;
    }

    public ArrayList<Boolean> getDoRecordFlags() {
        return doRecordFlags;
    }

    public void setDoRecordFlags(ArrayList<Boolean> doRecordFlags) {
        this.doRecordFlags = doRecordFlags;
    }

    public int getWorkTime() {
        return workTime;
    }

    public void setWorkTime(int workTime) {
        this.workTime = workTime;
    }
}
