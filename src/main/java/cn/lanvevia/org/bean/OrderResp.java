/*
 * Pairs the parsed order list with an OrderSummary; either may be null.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.List;

public class OrderResp implements Serializable {

	public List<Order> list;
	public OrderSummary summary;
}
