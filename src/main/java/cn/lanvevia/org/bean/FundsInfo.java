/*
 * Balance summary with funds awaiting release, the total released, and the linked CashCard.
 */
package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FundsInfo implements Serializable {

	/**
	 * "fund_release_wait": "0", "fund_release_all": "0", "cash_card": null
	 */

	/**
	 * 待释放余额
	 */
	@SerializedName("fund_release_wait")
	public String fundsWaitingRelease;

	/**
	 * 累计已释放余额
	 */
	@SerializedName("fund_release_all")
	public String fundsReleased;

	/**
	 * Null when the server sends cash_card as null, so check it before reading any card fields.
	 */
	@SerializedName("cash_card")
	public CashCard cashCard;
}
