package cn.lanvevia.android.comm.bean;

import java.util.List;

/**
 * One trend (动态) of the art circle. Counts and states are strings as the server sends them:
 * isAssign "0" original, else a forward; focusState "0" not following, "1" following, "2" mutual;
 * zanState "1" liked; role "1" student, "2" teacher, else institution.
 */
public class ArtTrends {
    public String id;
    public String uid;
    public String role;
    public String headimg;
    public String nickname;
    public String ctime;
    /**
     * Decides which of assignInfo, assignList, parentInfo and fanartInfo apply. Only "0" means
     * original, and any other value, null included, means a forward.
     */
    public String isAssign;
    public String trends;
    /** Text of the forward, set when isAssign is not "0". */
    public String assignInfo;
    /** The forwards in between, shown as "@nickname : assignInfo". */
    public List<AssignInfo> assignList;
    /** Author of the forwarded trend. */
    public NameInfo parentInfo;
    /** Author of the original trend. */
    public NameInfo fanartInfo;
    public String focusState;
    public String distInfo;
    /**
     * Counts stay strings as sent, so parse them before doing arithmetic.
     */
    public String assignNum;
    public String commentNum;
    public String zanNum;
    public String zanState;
    public String videoThumb;
    public String videoPath;
    /**
     * Picture thumbnails; the video is described apart, by videoThumb and videoPath.
     */
    public List<Img> imgs;

    public static class AssignInfo {
        public String nickname;
        public String assignInfo;
    }

    public static class NameInfo {
        public String name;
    }

    public static class Img {
        public String thumb;
    }
}
