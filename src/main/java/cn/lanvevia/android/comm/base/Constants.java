package cn.lanvevia.android.comm.base;

import com.squareup.okhttp.OkHttpClient;

/**
 * Values shared by the art-circle and video screens: the app token sent as "token", the shared
 * HTTP client and the server addresses, each YXLibConf.SERVER + "/comm/" + its own name.
 */
public class Constants {
    public static final String TOKEN = "lanvevia_app_token";

    public static final OkHttpClient OK_HTTP_CLIENT = new OkHttpClient();

    public static final int FULL_SCREEN_ID = YXLibConf.FULL_SCREEN_ID;

    /** The kind of app this build is, sent with video uploads. */
    public static final ClientType CLIENT_TYPE = ClientType.ORG;

    private static final String COMM = YXLibConf.SERVER + "/comm/";

    /** 艺术圈首页信息（未读消息数、动态数、关注数） */
    public static final String URL_SNS_TRENDS_HOMEPAGE = COMM + "URL_SNS_TRENDS_HOMEPAGE";
    /** 动态列表：isType 0 附近，1 关注的人，2 某人的动态 */
    public static final String URL_SNS_NEIGHBOUR_TRENDS = COMM + "URL_SNS_NEIGHBOUR_TRENDS";
    /** 动态详情及评论 */
    public static final String URL_SNS_TRENDS_TRENDSDETA = COMM + "URL_SNS_TRENDS_TRENDSDETA";
    /** 点赞 / 取消点赞 */
    public static final String URL_SNS_TRENDS_ADDZAN = COMM + "URL_SNS_TRENDS_ADDZAN";
    /** 发布动态（文字、图片、视频）或转发 */
    public static final String URL_SNS_TRENDS_ADD = COMM + "URL_SNS_TRENDS_ADD";
    /** 删除动态 */
    public static final String URL_SNS_TRENDS_DEL = COMM + "URL_SNS_TRENDS_DEL";
    /** 发表评论 */
    public static final String URL_SNS_TRENDS_ADDCOMMENT = COMM + "URL_SNS_TRENDS_ADDCOMMENT";
    /** 删除评论 */
    public static final String URL_SNS_TRENDS_DELETECOMMENT = COMM + "URL_SNS_TRENDS_DELETECOMMENT";
    /** 关注 / 取消关注 */
    public static final String URL_SNS_FOCUS_FOCUS = COMM + "URL_SNS_FOCUS_FOCUS";
    /** 关注列表 / 粉丝列表 */
    public static final String URL_SNS_FOCUS_LIST = COMM + "URL_SNS_FOCUS_LIST";
    /** 新消息（赞、评论、关注），取后记为已读 */
    public static final String URL_SNS_TRENDS_UNREADMESSAGE = COMM + "URL_SNS_TRENDS_UNREADMESSAGE";

    public enum ClientType {
        STUDENT("stu"), TEACHER("tea"), ORG("org");

        private final String type;

        ClientType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
