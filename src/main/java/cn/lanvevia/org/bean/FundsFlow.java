package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 预估收益-资金流
 *
 */
public class FundsFlow implements Serializable {

	/**
	 * {"data_num": "2","per_page": 10,"total_page": 1,"curr_page": 1,"info":
	 * [{"daybook_id": "5","sn": "4564D6E1A","trading": "1","time_day": "今天",
	 * "time_hour": "16:34:40","money": "100","daybook_type": "1","payee_ID":
	 * "BUYER_ID","goods_name":
	 * "一对一精品课程23424234234234423423423423423423342342342342423424232342343234",
	 * "pay_time": "2016-02-23 16:34:40","node": "交易成功"}]}
	 */

	/**
	 * 总记录数
	 */
	@SerializedName("data_num")
	public String dataNum;
	/**
	 * 每页有几条数据
	 */
	@SerializedName("per_page")
	public String perPage;
	/**
	 * 共几页
	 */
	@SerializedName("total_page")
	public String totalPage;
	/**
	 * 当前页数
	 */
	@SerializedName("curr_page")
	public String currPage;
	/**
	 * 数据集合
	 */
	@SerializedName("info")
	public List<InfoEntity> info;

	/**
	 * One record; trading says the kind of flow and daybookState its progress.
	 */
	public static class InfoEntity implements Serializable {
		/**
		 * 日增额表
		 */
		@SerializedName(value = "id", alternate = "daybook_id")
		public String id;
		/**
		 * 编号
		 */
		@SerializedName("sn")
		public String sn;

		/**
		 * 收支 1收入 2支出 3提现中 4提现成功 5提现失败 6提现退回
		 */
		@SerializedName("trading")
		public String trading;
		/**
		 * 天
		 */
		@SerializedName("time_day")
		public String timeDay;
		/**
		 * 小时
		 */
		@SerializedName("time_hour")
		public String timeHour;
		/**
		 * 金额
		 */
		@SerializedName("money")
		public String money;
		/**
		 * 来源 1收入 2提成 3佣金
		 */
		@SerializedName("daybook_type")
		public String daybookType;

		/**
		 * 日增额来源说明，可能是收入来源，可能是提现描述
		 */
		@SerializedName("payee_ID")
		public String payeeID;
		/**
		 * 商品名称
		 */
		@SerializedName("goods_name")
		public String goodsName;

		/**
		 * 冻结时间
		 */
		@SerializedName("pay_time")
		public String payTime;

		/**
		 * 状态 1-0状态进行中 2:交易成功 3:到账 4失败
		 */
		@SerializedName("daybook_state")
		public String daybookState;

		/**
		 * 交易节点
		 */
		public String node;

	}
}
