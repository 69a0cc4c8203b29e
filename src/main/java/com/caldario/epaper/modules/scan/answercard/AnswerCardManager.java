/*
 * Keeps, for the whole process, the answer-card images scanned in the current session and hands
 * them to AnswerManager for submission. addCard saves each bitmap as a JPEG into a per-session
 * folder, which it creates on first use, and records a card for it. commit sends clones of the
 * recorded cards and, on success, removes the committed ones. clear empties the cards and forgets
 * the folder and session id, so the next addCard starts a fresh folder. The ScanSession details
 * and the pending counter survive clear and are reset only through reset and resetCounters.
 */
package com.caldario.epaper.modules.scan.answercard;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.caldario.epaper.modules.epaper.api.AnswerManager;
import com.caldario.epaper.modules.epaper.bean.Answer;
import com.caldario.epaper.modules.me.bean.Clazz;
import com.caldario.epaper.modules.scan.bean.AnswerCard;
import com.caldario.epaper.modules.scan.bean.HomeWorkCommitInfo;
import com.caldario.epaper.util.EpaperPathUtils;
import com.caldario.libs.utils.CWLog;
import com.caldario.mobilelib.callback.RequestCallback;
import com.google.zxing.Result;
import com.zxing.util.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AnswerCardManager {
	private final String logTag = AnswerCardManager.class.getSimpleName();
	/**
	 * Counts the submissions started from the screen. Only increment and resetCounters change it,
	 * and clear leaves it alone.
	 */
	private int pendingCount = 0;
	/**
	 * Holds the paper details (code id, class, resource name, work id) that are read when the
	 * Answer is built at submit time. One instance lives as long as the manager.
	 */
	private ScanSession session = new ScanSession();

	private final ArrayList<AnswerCard> cards;
	private String folderPath;
    /**
     * Id of the current session folder. It is a random UUID, created together with folderPath
     * whenever either of them is empty.
     */
    private String sessionId;

    public ScanSession getSession() {
        return session;
    }

    public static class ScanSession {
        private long codeId;
        private Clazz clazz;
        private String resourceName="";
        private String doWorkId="";

        public long getCodeId() {
            return codeId;
        }

        public void setCodeId(long codeId) {
            this.codeId = codeId;
        }

        public String getResourceName() {
            return resourceName;
        }

        public void setResourceName(String resourceName) {
            this.resourceName = resourceName;
        }

        public Clazz getClazz() {
            return clazz;
        }

        public void setClazz(Clazz clazz) {
            this.clazz = clazz;
        }
        public String getDoWorkId() {
            return doWorkId;
        }

        public void setDoWorkId(String doWorkId) {
            this.doWorkId = doWorkId;
        }
        /**
         * Copies the paper details from an earlier answer, with the class id parsed through
         * Long.valueOf. A null answer leaves every field as it was.
         */
        public void fillFrom(Answer answer) {
            if (answer != null) {
                Clazz clazz = new Clazz();
                clazz.setClassId(Long.valueOf(answer.getClassId()));
                setClazz(clazz);
                setCodeId(answer.getCodeId());
                setDoWorkId(answer.getDoWorkId());
                setResourceName(answer.getResourceName());
            }

        }

        public void reset() {
            codeId = 0;
            clazz = null;
            resourceName = "";
            doWorkId = "";
        }

    }

    /**
     * Builds a separate list of clone() copies, so the list handed to the uploader is not the one
     * that commit later edits.
     */
    private ArrayList<AnswerCard> copyCards() {
        int count = cards.size();
        ArrayList<AnswerCard> cardList = new ArrayList<AnswerCard>();
        for (int i = 0; i < count; i++) {
            cardList.add(cards.get(i).clone());
        }
        return cardList;
    }

    private static AnswerCardManager instance;
	/**
	 * Creates the single instance on the first call under a class lock. It checks again inside the
	 * lock, so two threads that both pass the first check still create only one.
	 */
	public static AnswerCardManager getInstance(){
		if(instance == null){
			synchronized (AnswerCardManager.class) {
				if (instance == null) {
					instance = new AnswerCardManager();
				}
			}
		}
		return instance;
	}
	
	private AnswerCardManager() {
		cards = new ArrayList<AnswerCard>();
		folderPath = "";
	}

	public boolean hasCards() {
		return cards.size() > 0;
	}

	public void commit(HomeWorkCommitInfo info,final RequestCallback callback){
        // Snapshot of the list as it stands before the request. The success callback removes
        // exactly these entries, matched with equals, even if more cards were added while the
        // request ran.
        final ArrayList<AnswerCard> committedCards = new ArrayList<AnswerCard>(cards);
        ArrayList<AnswerCard> answerCardList = copyCards();
        AnswerManager.getInstance().saveWorkAnswerDefault(info.getUserId()
                , sessionId, info.getAnswer(), answerCardList, info.getmDownLoadInfo(), info.getmModule(), info.getPosition(), new RequestCallback() {

            @Override
            public void failed(Object data) {
                CWLog.d(logTag, "da bao shi bai");
                callback.failed(data);
            }

            @Override
            public void failed(int dataType, Object data) {
                CWLog.d(logTag, "da bao shi bai");
                callback.failed(dataType, data);
            }

            @Override
            public void success(Object data) {
                CWLog.d(logTag, "da bao cheng gong");
                // This removes the committed cards only. folderPath and sessionId are kept, so the next
                // addCard() keeps writing into the same session folder.
                cards.removeAll(committedCards);
                callback.success();
            }
        });
    }

	public void clear(){
		cards.clear();
		folderPath = "";
        sessionId = "";
	}

    /**
     * Zeroes only the code id and the pending counter. Resource name, class and work id stay,
     * unlike with ScanSession.reset.
     */
    public void resetCounters() {
        session.setCodeId(0);
        this.pendingCount =0;
    }

    public synchronized void increment() {
        pendingCount = pendingCount +1;
    }

	public synchronized int getCount() {
		return pendingCount;
	}

	/**
	 * 保存扫描到的答题卡图片并记录为答题卡
	 *
	 * @param cardbitmap 答题卡图片
	 * @param result 扫描结果
	 * @return 图片是否保存成功
	 */
	public boolean addCard(Bitmap cardbitmap, Result result) {
		boolean flag = false;
		if (cardbitmap != null && !cardbitmap.isRecycled()) {
            // After construction or clear both are empty, so the first saved card of a session
            // picks a new UUID and every later card goes into the same folder.
            if (TextUtils.isEmpty(folderPath) || TextUtils.isEmpty(sessionId)) {
                sessionId = UUID.randomUUID().toString();
                folderPath = EpaperPathUtils.getAnswerMediaDir(sessionId);
            }

			// Each image gets a random UUID file name, so cards never overwrite each other in the
			// folder.
			String bitmapName = UUID.randomUUID().toString() + ".jpg";
			// The card is recorded only when the save succeeded, as the return value tells.
			flag = saveBitmap(cardbitmap, folderPath, bitmapName);
			AnswerCard card = new AnswerCard();

			// Content is the path relative to the session root, for example media/<uuid>.jpg with
			// the platform separator. The location is four corner points, all at zero.
			card.setContent("media" + File.separator + bitmapName);
			card.setAnswerCardName(bitmapName);
			card.setLocation(new float[][] { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } });
			if (flag) {
				cards.add(card);
			}
		}
		return flag;
	}

    /**
     * BitmapUtils.saveBitmap reports success by returning the written path, so a null or empty
     * result counts as failure.
     */
    private boolean saveBitmap(Bitmap bitmap, String folder, String fileName) {
        String path = BitmapUtils.saveBitmap(bitmap, new File(folder, fileName).getAbsolutePath());
        return !TextUtils.isEmpty(path);
    }


    public int size() {
        return cards.size();
    }

    /**
     * Returns clones in a new list, so callers cannot change the stored cards or their order.
     */
    public List<AnswerCard> getCards() {
        List<AnswerCard> list = new ArrayList<AnswerCard>();
        for (AnswerCard card : cards) {
            list.add(card.clone());
        }
        return list;
    }

    public String getFolderPath() {
        return folderPath;
    }

}
