package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Review summary: counts per grade, an average, and the reviews grouped by grade.
 */
public class CommentResp implements Serializable {

	/**
	 * { "best_num": "3", "well_num": "2", "poor_num": "0", "stay_num": "0",
	 * "whole_avg": "5.0", "rate_best": "100", "total": "5", "comment": { "best":
	 * [ {
	 *
	 * } ], "well": [], "poor": [] } }
	 */
	@SerializedName("best_num")
	public String bestNum;
	@SerializedName("well_num")
	public String wellNum;
	@SerializedName("poor_num")
	public String poorNum;
	@SerializedName("stay_num")
	public String stayNum;

	/**
	 * A percentage as text, such as "100" in the sample.
	 */
	@SerializedName("rate_best")
	public String rateBest;

	@SerializedName("whole_avg")
	public String whole_avg;
	@SerializedName("total")
	public String total;

	@SerializedName("comment")
	public CommentPool comment;

	/**
	 * Each list may be empty, as well and poor are in the sample, or missing and so null.
	 */
	public static class CommentPool implements Serializable {

		@SerializedName("best")
		public List<Comment> best;

		@SerializedName("well")
		public List<Comment> well;

		@SerializedName("poor")
		public List<Comment> poor;
	}

	public static class Comment implements Serializable {
		/**
		 * id 否 string 评论id to_user_name 否 string 老师名称 headimg 否 string 老师头像
		 * to_user_leve 否 string 老师等级 id 否 string
		 * 评论id或教室id(根据is_room判断)[该学员是否已对该老师进行评论] overall 否 string 总体评价[50-100],忽略
		 * info 否 string 评论内容 role 否 string 该老师是否可以再评论[false-可以][true-不可以] is_com 否
		 * string 他人老师评论[true-是][false-否] for 否 string 针对哪个方面进行回复1:总体评价 2：环境 3：效率 4：服务
		 * for_name 否 string 问题or评论方面 com_one 否 string 一级评论内容 com_two 否 string
		 * 二级评论内容 com_three 否 string 三级评论内容 is_room 否 string 是否是教室评价1是0否 time 否
		 * string(Y-m-d H:i:s) 评论时间 from_user 否 string 来自用户名称 from_uid 否 string 来自用户id
		 * to_user_role 否 string是否是机构老师1否2是
		 *
		 **/

		@SerializedName("id")
		public String id;
		@SerializedName("role")
		public String role;
		/**
		 * Per the field notes, a value from 50 to 100 that the client ignores.
		 */
		@SerializedName("overall")
		public String overAll;
		@SerializedName("headimg")
		public String headImage;
		@SerializedName("to_user_name")
		public String toUserName;
		@SerializedName("to_user_leve")
		public String toUserLeve;

		@SerializedName("info")
		public String info;
		@SerializedName("time")
		public String time;
		@SerializedName("from_user")
		public String fromUser;
		@SerializedName("from_uid")
		public String fromUid;

		/**
		 * Holds the JSON is_com flag, text "true" or "false", whatever the field name says.
		 */
		@SerializedName("is_com")
		public String isEdited;
		/**
		 * The JSON key is "for", a Java keyword, so the field gets another name: 1 overall, 2
		 * environment, 3 efficiency, 4 service.
		 */
		@SerializedName("for")
		public String forX;
		@SerializedName("for_name")
		public String forName;

		@SerializedName("to_user_role")
		public String toUserRole;

		/** 综合评论 */
		@SerializedName("com")
		public String com;

		@SerializedName("com_one")
		public String comOne;
		@SerializedName("com_two")
		public String comTwo;
		@SerializedName("com_three")
		public String comThree;

		/**
		 * "1" when the review is of a classroom; it then decides whether id is a review id or a
		 * classroom id.
		 */
		@SerializedName("is_room")
		public String isRoom;

	}
}
