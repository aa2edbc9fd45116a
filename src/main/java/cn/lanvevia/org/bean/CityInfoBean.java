package cn.lanvevia.org.bean;

import java.io.Serializable;

/**
 * Text fields start empty, so they can be joined into an address without a null check.
 */
public class CityInfoBean implements Serializable {
	public String city_province = ""; // 省
	public String city_city = ""; // 市
	public String city_county = ""; // 区
	public String city_place = ""; // 具体地址
	public double latitude; // 纬度
	public double longitude; // 经度
	public String keyname; // 关键字
	public String descrip; // 地点
}
