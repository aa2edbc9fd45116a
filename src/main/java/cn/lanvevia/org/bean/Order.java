/*
 * Holds one order as Gson parses it from the server's JSON. Each private field is bound to a
 * snake_case key through @SerializedName, and every value, including amounts, counts and times, is
 * kept as a String. The public String constants give the codes that ordersState, goodsType,
 * isComment, refundState and isRefuseConfirm are checked against, so callers must compare with
 * equals, not ==. Lesson times arrive as rentTime, a nested list of DateTimeElement days, each
 * holding Hour slots. Apart from getOrdersImg, each accessor reads or writes its field unchanged,
 * and the nested types are Serializable too, so a whole order can be serialised.
 */
package cn.lanvevia.org.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Order implements Serializable {
	/**
	 * 系统关闭
	 */
	public static final String ORDER_STATE_CLOSED = "7";
	/**
	 * 订单已退款
	 */
	public static final String ORDER_STATE_REFUNDED = "10";
	/**
	 * 订单已取消
	 */
	public static final String ORDER_STATE_CANCLED = "5";
	/**
	 * 订单支付超时
	 */
	public static final String ORDER_STATE_TIMEOUT = "6";
	/**
	 * 一对一课程
	 */
	public static final String GOODS_TYPE_ONE2ONE = "1";
	/**
	 * 小组课程
	 */
	public static final String GOODS_TYPE_GROUP = "2";
	/**
	 * 大班课程
	 */
	public static final String GOODS_TYPE_CLASS = "3";

	/**
	 * 老师已评论
	 */
	public static final String IS_COMMENT_TRUE = "1";
	/**
	 * 老师未评论
	 */
	public static final String IS_COMMENT_FALSE = "0";
	/**
	 * 没有退款申请
	 */
	public static final String REFUND_STATE_NOT_APPLY = "0";
	/**
	 * 退款申请处理中
	 */
	public static final String REFUND_STATE_PROCESSING = "1";
	/**
	 * 退款申请同意
	 */
	public static final String REFUND_STATE_AGREE = "2";
	/**
	 * 退款申请拒绝
	 */
	public static final String REFUND_STATE_DISAGREE = "3";
	/**
	 * 老师不同意确认完成
	 */
	public static final String IS_REFUSE_CONFIRM_TRUE = "1";
	/**
	 * 老师同意确认完成
	 */
	public static final String IS_REFUSE_CONFIRM_FALSE = "0";

	/**
	 * 订单id
	 */
	@SerializedName("orders_id")
	private String ordersId;
	/**
	 * 订单类型
	 */
	@SerializedName("orders_type")
	private String ordersType;
	/**
	 * 订单编号
	 */
	@SerializedName("orders_sn")
	private String ordersSn;
	/**
	 * 订单名称
	 */
	@SerializedName("orders_name")
	private String ordersName;
	/**
	 * 订单图片，非必要
	 */
	@SerializedName("orders_img")
	private String ordersImg;
	/**
	 * 商品类型
	 */
	@SerializedName("goods_type")
	private String goodsType;
	/**
	 * 商品类型说明
	 */
	@SerializedName("goods_type_str")
	private String goodsTypeStr;
	/**
	 * 教室地区
	 */
	@SerializedName("classroom_area")
	private String classroomArea;
	/**
	 * 买家姓名
	 */
	@SerializedName("buyer_name")
	private String buyerName;
	/**
	 * 包月价格
	 */
	@SerializedName("old_pay")
	private String oldPay;
	/**
	 * 总共月份数
	 */
	@SerializedName("goods_num")
	private String goodsNum;
	/**
	 * 总共小时数
	 */
	@SerializedName("rent_hour")
	private String rentHour;

	/**
	 * 退款状态
	 */
	@SerializedName("refund_state")
	private String refundState;
	/**
	 * 退款拒绝原因,非必要
	 */
	@SerializedName("refund_refuse_cause")
	private String refundRefuseCause;
	/**
	 * 课程拒绝接收原因，非必要
	 */
	@SerializedName("confirm_refuse_cause")
	private String confirmRefuseCause;

	/**
	 * 订单总价
	 */
	@SerializedName("total_pay")
	private String totalPay;
	/**
	 * 老师确认上课数
	 */
	@SerializedName("confirmed_num")
	private String confirmedNum;
	/**
	 * 老师等待确认上课数
	 */
	@SerializedName("confirming_num")
	private String confirmingNum;
	/**
	 * 订单创建时间
	 */
	@SerializedName("ctime")
	private String ctime;
	/**
	 * 倒计时时间
	 */
	@SerializedName("countdown")
	private String timeLeft;
	/**
	 * 支付时间
	 */
	@SerializedName("pay_time")
	private String payTime;
	/**
	 * 取消时间
	 */
	@SerializedName("cancel_time")
	private String cancelTime;
	/**
	 * 关闭时间
	 */
	@SerializedName("close_time")
	private String closeTime;
	/**
	 * 退款申请时间
	 */
	@SerializedName("refund_apply_time")
	private String refundApplyTime;
	/**
	 * 退款时间
	 */
	@SerializedName("refund_time")
	private String refundTime;
	/**
	 * 开始上课时间
	 */
	@SerializedName("begin_time")
	private String beginTime;
	/**
	 * 完成时间
	 */
	@SerializedName("complete_time")
	private String completeTime;
	/**
	 * 第一次租教室时间
	 */
	@SerializedName("first_rent_time")
	private String firstRentTime;
	/**
	 * 老师是否评论,0未评论，1评论
	 */
	@SerializedName("is_comment")
	private String isComment;
	/**
	 * 是否拒收上课时间，1拒绝，0同意
	 */
	@SerializedName("is_refuse_confirm")
	private String isRefuseConfirm;
	/**
	 * 订单状态
	 */
	@SerializedName("orders_state")
	private String ordersState;
	/**
	 * 订单状态说明
	 */
	@SerializedName("orders_state_str")
	private String ordersStateStr;
	/**
	 * 授课方式说明
	 */
	@SerializedName("teach_way")
	private String teachWay;
	/**
	 * 卖家名称
	 */
	@SerializedName("seller_name")
	private String sellerName;
	/**
	 * 卖家id
	 */
	@SerializedName("seller_uid")
	private String sellerId;
	/**
	 * 卖家手机号
	 */
	@SerializedName("seller_mobile")
	private String sellerMoblie;
	/**
	 * 课程结束原因
	 */
	@SerializedName("over_reason")
	private String overReason;

	/**
	 * 买家id
	 */
	@SerializedName("buyer_uid")
	private String buyerId;

	/**
	 * 商品ID
	 */
	@SerializedName("goods_id")
	private String goodsId;

	/**
	 * 老师评论类型
	 */
	@SerializedName("com_type")
	private String commentType;
	
	/**
	 * 买家手机号
	 */
	@SerializedName("buyer_mobile")
	private String buyerMobile;
	
	/**
	 * 上课地址
	 */
	@SerializedName("teach_addr")
	private String teachAddr;
	
	/**
	 * 上课时间，按日期分组
	 */
	@SerializedName("rent_time")
	private List<DateTimeElement> rentTime;
	
	/**
	 * 租课时间
	 */
	@SerializedName("rent_date")
	private String rentData;

	/**
	 * Returns the total hours as the raw rent_hour string; it is not parsed here, so a null or
	 * non-numeric value reaches the caller unchanged.
	 */
	public String getRentHour() {
		return rentHour;
	}

	public void setRentHour(String rentHour) {
		this.rentHour = rentHour;
	}

	/**
	 * Backed by the JSON key countdown. The value is stored as text and nothing here counts it
	 * down, so it stays as last parsed or set.
	 */
	public String getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(String timeLeft) {
		this.timeLeft = timeLeft;
	}

	/**
	 * Reads the key rent_date as a single string, separate from the per-day slot list returned by
	 * getRentTime.
	 */
	public String getRentData() {
		return rentData;
	}

	public void setRentData(String rentData) {
		this.rentData = rentData;
	}
	

	/**
	 * Returns the server id from orders_id, which is distinct from ordersSn, the order number read
	 * from orders_sn.
	 */
	public String getOrdersId() {
		return ordersId;
	}

	public String getOrdersType() {
		return ordersType;
	}

	public void setOrdersId(String ordersId) {
		this.ordersId = ordersId;
	}

	public void setOrdersType(String ordersType) {
		this.ordersType = ordersType;
	}

	public String getOrdersSn() {
		return ordersSn;
	}

	public void setOrdersSn(String ordersSn) {
		this.ordersSn = ordersSn;
	}

	public String getOrdersName() {
		return ordersName;
	}

	public void setOrdersName(String ordersName) {
		this.ordersName = ordersName;
	}

	/**
	 * The image is optional, so an empty value is turned into null here: TextUtils.isEmpty treats
	 * both null and "" as empty, and callers then need only a null check. For example, orders_img
	 * "" yields null, while "a.png" is returned as it is. The setter does not normalise, so the
	 * field itself may still hold "".
	 */
	public String getOrdersImg() {
		return TextUtils.isEmpty(ordersImg) ? null
				: ordersImg;
	}

	public void setOrdersImg(String ordersImg) {
		this.ordersImg = ordersImg;
	}

	/**
	 * Compared against GOODS_TYPE_ONE2ONE "1", GOODS_TYPE_GROUP "2" and GOODS_TYPE_CLASS "3".
	 * goodsTypeStr carries the server's text for the type, and nothing here keeps the two
	 * consistent.
	 */
	public String getGoodsType() {
		return goodsType;
	}

	public void setGoodsType(String goodsType) {
		this.goodsType = goodsType;
	}

	public String getGoodsTypeStr() {
		return goodsTypeStr;
	}

	public void setGoodsTypeStr(String goodsTypeStr) {
		this.goodsTypeStr = goodsTypeStr;
	}

	public String getClassroomArea() {
		return classroomArea;
	}

	public void setClassroomArea(String classroomArea) {
		this.classroomArea = classroomArea;
	}

	public String getBuyerName() {
		return buyerName;
	}

	public void setBuyerName(String buyerName) {
		this.buyerName = buyerName;
	}
	
	public String getBuyerMobile() {
		return buyerMobile;
	}

	public void setBuyerMobile(String buyerMobile) {
		this.buyerMobile = buyerMobile;
	}

	/**
	 * Returns the amount as text from total_pay, so any arithmetic needs parsing first. No
	 * relation between oldPay, goodsNum and totalPay is checked here.
	 */
	public String getTotalPay() {
		return totalPay;
	}

	public void setTotalPay(String totalPay) {
		this.totalPay = totalPay;
	}

	public String getOldPay() {
		return oldPay;
	}

	public void setOldPay(String oldPay) {
		this.oldPay = oldPay;
	}

	public String getGoodsNum() {
		return goodsNum;
	}

	public void setGoodsNum(String goodsNum) {
		this.goodsNum = goodsNum;
	}

	/**
	 * Compared against REFUND_STATE_NOT_APPLY through REFUND_STATE_DISAGREE, codes "0" to "3".
	 * refundRefuseCause is optional and may be null.
	 */
	public String getRefundState() {
		return refundState;
	}

	public void setRefundState(String refundState) {
		this.refundState = refundState;
	}

	public String getRefundRefuseCause() {
		return refundRefuseCause;
	}

	public void setRefundRefuseCause(String refundRefuseCause) {
		this.refundRefuseCause = refundRefuseCause;
	}

	/**
	 * Holds "1" (IS_REFUSE_CONFIRM_TRUE) when the confirmation was refused and "0" when it was
	 * accepted. The TRUE constant therefore means refused, and confirmRefuseCause is the optional
	 * text for that case.
	 */
	public String getIsRefuseConfirm() {
		return isRefuseConfirm;
	}

	public void setIsRefuseConfirm(String isRefuseConfirm) {
		this.isRefuseConfirm = isRefuseConfirm;
	}

	public String getConfirmRefuseCause() {
		return confirmRefuseCause;
	}

	public void setConfirmRefuseCause(String confirmRefuseCause) {
		this.confirmRefuseCause = confirmRefuseCause;
	}

	/**
	 * Confirmed and awaiting-confirmation lesson counts come as two separate strings; no total is
	 * derived from them here.
	 */
	public String getConfirmedNum() {
		return confirmedNum;
	}

	public void setConfirmedNum(String confirmedNum) {
		this.confirmedNum = confirmedNum;
	}

	public String getConfirmingNum() {
		return confirmingNum;
	}

	public void setConfirmingNum(String confirmingNum) {
		this.confirmingNum = confirmingNum;
	}

	/**
	 * Returns the creation time as the raw ctime string. Like the other time fields, its format is
	 * whatever the server sends, and it is never parsed in this class.
	 */
	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public String getPayTime() {
		return payTime;
	}

	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}

	public String getCancelTime() {
		return cancelTime;
	}

	public void setCancelTime(String cancelTime) {
		this.cancelTime = cancelTime;
	}

	public String getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(String closeTime) {
		this.closeTime = closeTime;
	}

	public String getRefundApplyTime() {
		return refundApplyTime;
	}

	public void setRefundApplyTime(String refundApplyTime) {
		this.refundApplyTime = refundApplyTime;
	}

	public String getRefundTime() {
		return refundTime;
	}

	public void setRefundTime(String refundTime) {
		this.refundTime = refundTime;
	}

	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getCompleteTime() {
		return completeTime;
	}

	public void setCompleteTime(String completeTime) {
		this.completeTime = completeTime;
	}

	public String getFirstRentTime() {
		return firstRentTime;
	}

	public void setFirstRentTime(String firstRentTime) {
		this.firstRentTime = firstRentTime;
	}

	/**
	 * Compared against IS_COMMENT_TRUE "1" and IS_COMMENT_FALSE "0"; any other value, including
	 * null, matches neither constant.
	 */
	public String getIsComment() {
		return isComment;
	}

	public void setIsComment(String isComment) {
		this.isComment = isComment;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this order. The list is
	 * null when rent_time is absent from the JSON.
	 */
	public List<DateTimeElement> getRentTime() {
		return rentTime;
	}

	public void setRentTime(List<DateTimeElement> rentTime) {
		this.rentTime = rentTime;
	}

	/**
	 * Matched against the ORDER_STATE constants, which cover only cancelled "5", timeout "6",
	 * closed "7" and refunded "10". Codes outside these four have no constant in this class, and
	 * ordersStateStr holds the server's label.
	 */
	public String getOrdersState() {
		return ordersState;
	}

	public void setOrdersState(String ordersState) {
		this.ordersState = ordersState;
	}

	public String getOrdersStateStr() {
		return ordersStateStr;
	}

	public void setOrdersStateStr(String ordersStateStr) {
		this.ordersStateStr = ordersStateStr;
	}

	public String getTeachWay() {
		return teachWay;
	}

	public void setTeachWay(String teachWay) {
		this.teachWay = teachWay;
	}

	public String getSellerName() {
		return sellerName;
	}

	public void setSellerName(String sellerName) {
		this.sellerName = sellerName;
	}

	/**
	 * Bound to seller_uid, as buyerId is bound to buyer_uid; both are user ids, not order ids.
	 */
	public String getSellerId() {
		return sellerId;
	}

	public void setSellerId(String sellerId) {
		this.sellerId = sellerId;
	}

	/**
	 * Reads seller_mobile; buyerMobile holds the number read from buyer_mobile.
	 */
	public String getSellerMoblie() {
		return sellerMoblie;
	}

	public void setSellerMoblie(String sellerMoblie) {
		this.sellerMoblie = sellerMoblie;
	}

	public String getOverReason() {
		return overReason;
	}

	public void setOverReason(String overReason) {
		this.overReason = overReason;
	}

	public String getBuyerId() {
		return buyerId;
	}

	public void setBuyerId(String buyerId) {
		this.buyerId = buyerId;
	}

	public String getGoodsId() {
		return goodsId;
	}

	public void setGoodsId(String goodsId) {
		this.goodsId = goodsId;
	}

	/**
	 * Bound to the JSON key com_type.
	 */
	public String getCommentType() {
		return commentType;
	}

	public void setCommentType(String commentType) {
		this.commentType = commentType;
	}

	public String getTeachAddr() {
		return teachAddr;
	}

	public void setTeachAddr(String teachAddr) {
		this.teachAddr = teachAddr;
	}

	public static class Hour implements Serializable {
		/**
		 * Start and end are longs, unlike the String times elsewhere in Order, so their JSON
		 * values must be numeric and fit a long or parsing fails; time stays a String.
		 */
		public long stime;
		public long etime;
		public String time;
	}

	/**
	 * Groups slots under one date string; rent_time is a list of these, each with its own times
	 * list.
	 */
	public static class DateTimeElement implements Serializable {
		public String date;
		/**
		 * No default list is created here, so this is null when the times key is missing.
		 */
		public List<Hour> times;
	}

}
