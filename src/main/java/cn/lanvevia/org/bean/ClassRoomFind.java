package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassRoomFind implements Serializable {
	// "classroom_id": 18,
	// "uid": 39,
	// "rent_type": 4,
	// "rent_type_str": "包年",
	// "volume": "10",
	// "area": "12",
	// "price": 1000,
	// "publish_state": 1,
	// "publish_state_str": "已发布",
	// "info": "啊啊啊啊啊啊啊啊啊啊啊",
	// "ctime": "2016-01-20 17:36:45",
	// "imgs": [],
	// "rent_time": [],
	// "rent_time_str": [],
	// "fn_android": [],
	// "fn_str": ""

	public String classroom_id;
	public String uid;
	@SerializedName("rent_type")
	public String rentType;
	@SerializedName("rent_type_str")
	public String rentTypeStr;
	public String volume; // 教室容量
	public String area;
	public String price;// 价格
	@SerializedName("price_str")
	public String priceStr;
	@SerializedName("publish_state")
	public String publishState;// 发布状态 1已发布 2待审核 3已禁用 4已驳回
	@SerializedName("publish_state_str")
	public String publishStateStr;// 描述
	public String info; // 简介
	public String ctime;// 创建时间

	public List<Photo> imgs;// 图片列表
	@SerializedName("rent_time")
	public List<TeachTimeBean> rentTimes; // 上课时间
	@SerializedName("rent_time_str")
	public String rentTimeStr;
	public List<Subject> fn_android;// 辅导科目
	public String fn_str;// 科目描述
	public List<String> device;// 设备列表


	/**
	 * Copies only the fields that ClassRoom also has; volume, state and the display strings are
	 * dropped.
	 */
	public ClassRoom toClassRoom() {
		ClassRoom data = new ClassRoom();
		// A null classroom_id is copied as null, not as the "0" default.
		data.id = classroom_id;
		data.area = area;
		data.fn_android = fn_android;
		// A fresh list, so a null imgs gives an empty pics list and never null.
		data.pics = new ArrayList<String>();
		if (imgs != null) {
			for (Photo temp : imgs) {

				data.pics.add(temp.path);
			}
		}
		// The lists for times, subjects and devices are shared with this object, not copied, and
		// may be null.
		data.rentTime = rentTimes;
		data.detail = info;
		data.price = price;
		data.rentType = rentType;
		data.devices = device;
		return data;
	}
}
