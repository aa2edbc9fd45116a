/*
 * Builds each server address by appending a fixed path segment to YXLibConf.SERVER + "/api/"
 * through the private helper api, so every address follows that one setting. CHAT_USER_INFO_URL is
 * computed once when the class loads, while the methods build their string on each call; the two
 * differ only if SERVER changes after loading. A few methods are instance methods and need a
 * CompressUrl object, but the class holds no instance state, so any instance gives the same
 * result; the rest are static. getToken only hands on Constants.TOKEN.
 */
package cn.lanvevia.org.core;

import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.YXLibConf;

/**
 * Addresses of the server's interfaces. Every address is YXLibConf.SERVER + "/api/" + the
 * member's name.
 */
public class CompressUrl {

	/**
	 * The service phone line, dialled with ACTION_CALL.
	 */
	public static final String phoneNum = "tel:4000000000";

	/**
	 * Chat user's profile (realname) by mobile.
	 */
	public static final String CHAT_USER_INFO_URL = api("CHAT_USER_INFO_URL");

	/**
	 * Private, so every address gets the same prefix and callers only ever see whole addresses.
	 */
	private static String api(String name) {
		// SERVER is joined without a separator of its own: with SERVER "S" and name "Login" the
		// result is "S/api/Login", so SERVER must not end in a slash.
		return YXLibConf.SERVER + "/api/" + name;
	}

	/**
	 * The app token sent as "token" with every request; the same one comm sends.
	 */
	public static String getToken() {
		return Constants.TOKEN;
	}

	// Used on an instance by the home, register, lost-password and change-phone screens.

	public String indexUrl() {
		// An instance method: callers create a CompressUrl first, though the result depends only
		// on SERVER and the segment.
		return api("indexUrl");
	}

	public String sendVcode() {
		// sendVcode, lPW_sendcode and cPN_sendcode are three separate segments, so the register,
		// lost-password and change-phone screens each reach their own interface.
		return api("sendVcode");
	}

	public String loadRegist() {
		return api("loadRegist");
	}

	public String lPW_sendcode() {
		return api("lPW_sendcode");
	}

	public String lostPassWord() {
		return api("lostPassWord");
	}

	public String cPN_sendcode() {
		return api("cPN_sendcode");
	}

	public String changePhoneNum() {
		return api("changePhoneNum");
	}

	/**
	 * From here on every method is static. Each string passed to api is the path segment the
	 * server expects, so it has to keep its exact spelling and case even if the method is renamed.
	 */
	public static String Login() {
		return api("Login");
	}

	public static String getAddCourse() {
		return api("getAddCourse");
	}

	public static String getAddExper() {
		return api("getAddExper");
	}

	public static String getAlbumAddUrl() {
		return api("getAlbumAddUrl");
	}

	public static String getAlbumDeleteUrl() {
		return api("getAlbumDeleteUrl");
	}

	public static String getAlbumSelectUrl() {
		return api("getAlbumSelectUrl");
	}

	public static String getAuthAuditUrl() {
		return api("getAuthAuditUrl");
	}

	public static String getAuthorUrl() {
		return api("getAuthorUrl");
	}

	public static String getClassRoomDeleteUrl() {
		return api("getClassRoomDeleteUrl");
	}

	public static String getClassRoomFind() {
		return api("getClassRoomFind");
	}

	public static String getClassRoomList() {
		return api("getClassRoomList");
	}

	public static String getClassRoomSheet() {
		return api("getClassRoomSheet");
	}

	public static String getClassRoomSheetList() {
		return api("getClassRoomSheetList");
	}

	public static String getClassroomAdd() {
		return api("getClassroomAdd");
	}

	public static String getClassroomUpdate() {
		return api("getClassroomUpdate");
	}

	public static String getCommentAddUrl() {
		return api("getCommentAddUrl");
	}

	public static String getCommentPeddingUrl() {
		return api("getCommentPeddingUrl");
	}

	public static String getCommentSelectUrl() {
		return api("getCommentSelectUrl");
	}

	public static String getCommentUpdateUrl() {
		return api("getCommentUpdateUrl");
	}

	public static String getCourseDeleteUrl() {
		return api("getCourseDeleteUrl");
	}

	public static String getCourseListUrl() {
		return api("getCourseListUrl");
	}

	public static String getDeleteExper() {
		return api("getDeleteExper");
	}

	/**
	 * The six getDoc addresses differ only in their last segment.
	 */
	public static String getDocAgreement() {
		return api("getDocAgreement");
	}

	public static String getDocAq() {
		return api("getDocAq");
	}

	public static String getDocComment() {
		return api("getDocComment");
	}

	public static String getDocNorm() {
		return api("getDocNorm");
	}

	public static String getDocPay() {
		return api("getDocPay");
	}

	public static String getDocRights() {
		return api("getDocRights");
	}

	public static String getExper() {
		return api("getExper");
	}

	public static String getExperUpDate() {
		return api("getExperUpDate");
	}

	public static String getFindCourse() {
		return api("getFindCourse");
	}

	public static String getLessonSheet() {
		return api("getLessonSheet");
	}

	public static String getLessonSheetList() {
		return api("getLessonSheetList");
	}

	public static String getLessonUpDate() {
		return api("getLessonUpDate");
	}

	public static String getList_one2one() {
		return api("getList_one2one");
	}

	public static String getNoticeUrl() {
		return api("getNoticeUrl");
	}

	/**
	 * The order addresses share the prefix too; the server tells them apart by segment alone.
	 */
	public static String getOrderCloseUrl() {
		return api("getOrderCloseUrl");
	}

	public static String getOrderCourseConfirmUrl() {
		return api("getOrderCourseConfirmUrl");
	}

	public static String getOrderMidifyPriceUrl() {
		return api("getOrderMidifyPriceUrl");
	}

	public static String getOrderSelectUrl() {
		return api("getOrderSelectUrl");
	}

	/**
	 * The seller's answer to a buyer's refund request (OrderMoreShenqingTuikuanFloatFragment).
	 */
	public static String getOrderRefundUrl() {
		return api("getOrderRefundUrl");
	}

	public static String getOrgStudent() {
		return api("getOrgStudent");
	}

	/**
	 * A visitor's home (FragmentMoreStudentHome) by id and role: name, sex, major, head picture,
	 * chat user, whether uid follows them, and their posts.
	 */
	public static String getPersonHome() {
		return api("getPersonHome");
	}

	public static String getSelectedShouKeTime() {
		return api("getSelectedShouKeTime");
	}

	public static String getSendVertifyCodeUrl4BindCard() {
		return api("getSendVertifyCodeUrl4BindCard");
	}

	public static String getShouKeTime() {
		return api("getShouKeTime");
	}

	public static String getSystemMessage() {
		return api("getSystemMessage");
	}

	public static String getSystemMessageVisited() {
		return api("getSystemMessageVisited");
	}

	/**
	 * The institution's teachers (TeacherResourceFragment), answered as TeacherResourceBean.
	 */
	public static String getTeacherResource() {
		return api("getTeacherResource");
	}

	public static String getUpDateOrg() {
		return api("getUpDateOrg");
	}

	public static String getUpdataArea() {
		return api("getUpdataArea");
	}

	public static String getUserMajorAdd() {
		return api("getUserMajorAdd");
	}

	public static String getUserMajorCategory() {
		return api("getUserMajorCategory");
	}

	public static String getUserMajorCategorySelected() {
		return api("getUserMajorCategorySelected");
	}

	public static String getVersion() {
		return api("getVersion");
	}

	public static String getVisitorsList() {
		return api("getVisitorsList");
	}

	/**
	 * The six wallet addresses follow the same pattern; a new one needs only a method with its own
	 * segment.
	 */
	public static String getWalletAddaccountUrl() {
		return api("getWalletAddaccountUrl");
	}

	public static String getWalletCashInfoUrl() {
		return api("getWalletCashInfoUrl");
	}

	public static String getWalletDelaccountUrl() {
		return api("getWalletDelaccountUrl");
	}

	public static String getWalletFundsFlowDaozhangUrl() {
		return api("getWalletFundsFlowDaozhangUrl");
	}

	public static String getWalletFundsFlowMingXiUrl() {
		return api("getWalletFundsFlowMingXiUrl");
	}

	public static String getWalletUpdateaccountUrl() {
		return api("getWalletUpdateaccountUrl");
	}

	public static String getYIJian() {
		return api("getYIJian");
	}

	/**
	 * Built fresh on each call like the rest, so callers may keep the result or ask again; both
	 * are equal while SERVER is unchanged.
	 */
	public static String orgEditUrl() {
		return api("orgEditUrl");
	}
}
