/*
 * Classroom form data with defaults for a new entry: id "0", zero area and price, an empty detail
 * and empty lists, and rent type "1".
 */
package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ClassRoom implements Serializable {

	public String id = "0"; // 教室id，添加教室时为0
	/**
	 * Unlike the other lists, devices starts null.
	 */
	public List<String> devices;// 设备
	public String area = "0"; // 面积
	public String price = "0"; // 价格
	public List<String> pics = new ArrayList<String>(); // 图片
	public String detail = ""; // 详情
	public List<Subject> fn_android = new ArrayList<Subject>();
	public List<TeachTimeBean> rentTime = new ArrayList<TeachTimeBean>(); // 互动时间

	@SerializedName("rent_type")
	public String rentType = "1"; // 1.按小时 2.按天 3.按月 4.按年
}
