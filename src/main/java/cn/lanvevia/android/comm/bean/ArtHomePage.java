package cn.lanvevia.android.comm.bean;

/**
 * Counts shown on the art-circle home page.
 */
public class ArtHomePage {
    /**
     * Only this count goes through a getter; the other two are read as fields.
     */
    private String unreadMessagesNum;
    public String trendsNum;
    public String focusNum;

    public String getUnreadMessagesNum() {
        return unreadMessagesNum;
    }
}
