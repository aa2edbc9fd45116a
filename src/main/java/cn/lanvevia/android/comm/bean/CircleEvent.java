package cn.lanvevia.android.comm.bean;

/**
 * EventBus message about the art circle. eventStatus says what happened (1 like, 2 forward,
 * 3 comment count, 4 trend added/deleted, 5 follow, 6 refresh home header, 12 hide unread dot);
 * tag names the sender so it can skip its own events.
 */
public class CircleEvent {
    private int eventStatus;
    private String tag;
    private String TrendsID;
    private String FocusState;
    private String ZanState;
    private String ZanNum;
    private String CommentNum;
    private String AssignNum;
    private String UidHi;
    /**
     * Read together with eventStatus 4: 1 means deleted, and anything else means added, including
     * the default 0.
     */
    private int dongtaiStatus;
    private ArtTrends data;

    /**
     * Only status and tag are set here. The other fields are set per status, so getters return
     * null, or 0, for any field that status does not fill.
     */
    public CircleEvent(int eventStatus, String tag) {
        this.eventStatus = eventStatus;
        this.tag = tag;
    }

    public int getEventStatus() {
        return eventStatus;
    }

    /**
     * Compare with the receiver's own tag to ignore events it sent itself.
     */
    public String getTag() {
        return tag;
    }

    public String getTrendsID() {
        return TrendsID;
    }

    public void setTrendsID(String trendsID) {
        TrendsID = trendsID;
    }

    public String getFocusState() {
        return FocusState;
    }

    public void setFocusState(String focusState) {
        FocusState = focusState;
    }

    public String getZanState() {
        return ZanState;
    }

    public void setZanState(String zanState) {
        ZanState = zanState;
    }

    public String getZanNum() {
        return ZanNum;
    }

    public void setZanNum(String zanNum) {
        ZanNum = zanNum;
    }

    public String getCommentNum() {
        return CommentNum;
    }

    public void setCommentNum(String commentNum) {
        CommentNum = commentNum;
    }

    public String getAssignNum() {
        return AssignNum;
    }

    public void setUidHi(String uidHi) {
        UidHi = uidHi;
    }

    /** 1 when a trend was deleted, otherwise one was added. */
    public int getDongtaiStatus() {
        return dongtaiStatus;
    }

    public void setDongtaiStatus(int dongtaiStatus) {
        this.dongtaiStatus = dongtaiStatus;
    }

    public ArtTrends getData() {
        return data;
    }

    public void setData(ArtTrends data) {
        this.data = data;
    }
}
