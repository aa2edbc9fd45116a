/*
 * The reply of a trend's detail screen: info is the trend itself and comment is one page of its
 * comments, with dataNum as the total count of comments.
 */
package cn.lanvevia.android.comm.bean;

import java.util.List;

/**
 * A trend with its comments.
 */
public class TrendsDetailData {
    public ArtTrends info;
    public Comment comment;

    public static class Comment {
        public List<CommentItem> list;
        public String dataNum;
    }

    public static class CommentItem {
        public String id;
        public String uid;
        public String role;
        public String headimg;
        public String nickname;
        public String ctime;
        public String info;
    }
}
