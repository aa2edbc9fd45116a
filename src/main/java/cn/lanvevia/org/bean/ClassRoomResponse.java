package cn.lanvevia.org.bean;

import java.io.Serializable;

public class ClassRoomResponse implements Serializable {
	/*
	 * { "classroom_id": 5, "rent_type": "1", "volume": "6", "area": "10",
	 * "price": "1", "publish_state": 1, "publish_state_str": "已发布",
	 * "fn": "体育,音乐", "end": "2015-01-18 16:08:36" }
	 */

	/**
	 * 教室id
	 *
	 */
	public String classroom_id;

	/**
	 * 租赁类型 1按小时 2按天 3按月 4包年
	 */
	public String rent_type;

	/**
	 * 可容纳人数
	 */
	public String volume;

	/**
	 * 面积
	 */
	public String area;
	/**
	 * 租金
	 */
	public String price;

	/**
	 * 发布状态 1已发布 2待审核 3已禁用 4已驳回
	 */
	public String publish_state;

	/**
	 * 发布状态描述
	 */
	public String publish_state_str;

	/**
	 * 图片列表
	 */
	public String imgs;

	/**
	 * 科目
	 */
	public String fn;

	/**
	 * 发布时间
	 */
	public String end;

	@Override
	public String toString() {
		// Lists every field, so log lines show the whole response.
		return "ClassRoomResponse [classroom_id=" + classroom_id + ", rent_type=" + rent_type + ", volume=" + volume
				+ ", area=" + area + ", price=" + price + ", publish_state=" + publish_state + ", publish_state_str="
				+ publish_state_str + ", imgs=" + imgs + ", fn=" + fn + ", end=" + end + "]";
	}

}
