package cn.lanvevia.android.comm.bean;

import java.util.List;

/**
 * One page of trends. dataNum is the total count, unreadMessageNum the unread messages (may be
 * null).
 */
public class ArtTrendsResp {
    public List<ArtTrends> list;
    public String dataNum;
    /**
     * Spelled unreadMessageNum here but unreadMessagesNum in ArtHomePage. The two names are not
     * interchangeable.
     */
    public String unreadMessageNum;
}
