package cn.lanvevia.android.comm.bean;

/**
 * A row of the follow or fans list. ctime is the time of following; focusState "1" following,
 * "2" mutual (in the fans list "1" means not yet followed back).
 */
public class ArtUserEntity {
    public String uid;
    public String role;
    public String headimg;
    public String nickname;
    public String trendsNum;
    public String ctime;
    public String distInfo;
    /**
     * Same value, different meaning per list, so check which list the row came from before
     * labelling it.
     */
    public String focusState;
}
