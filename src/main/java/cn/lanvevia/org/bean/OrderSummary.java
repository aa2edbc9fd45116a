package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Paging state of one order tab, as the server echoes it with each page of orders. Counts and
 * pages are kept as Strings, as in the rest of the beans.
 */
public class OrderSummary implements Serializable {

	/**
	 * 订单类型（1 待付款, 2 未开课, 3 已开课, 4 已完成, 5 已取消）
	 */
	@SerializedName("type")
	private String type;
	/**
	 * 搜索关键字
	 */
	@SerializedName("keyword")
	private String keyword;
	/**
	 * 当前页数
	 */
	@SerializedName("page")
	private String page;
	/**
	 * 共几页
	 */
	@SerializedName("total_page")
	private String totalPage;
	/**
	 * 总记录数
	 */
	@SerializedName("data_num")
	private String dataNum;

	/**
	 * Holds "1" to "5" as in the list above, kept as text.
	 */
	public String getType() {
		return type;
	}

	/**
	 * The only setter. The other fields come from JSON through the names in SerializedName and
	 * stay null when a key is missing.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getPage() {
		return page;
	}

	public String getTotalPage() {
		return totalPage;
	}

	public String getDataNum() {
		return dataNum;
	}
}
