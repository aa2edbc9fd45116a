/*
 * Schedule response: each Data entry is one date with its morning, afternoon and evening slots,
 * and each Times slot carries its id, a state code and the period it falls in.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CourseSheetBean implements Serializable {
	public String code;
	public String msg;
	public List<Data> data = new ArrayList<Data>();

	// 上午下午晚上排课
	public static class Data implements Serializable {
		public String date;
		public String weekday;
		public List<Times> am;
		public List<Times> pm;
		public List<Times> evening;
	}

	// 具体时间排课
	public static class Times implements Serializable {
		public String time;
		public String time_id;
		public String state; // 1-当天已经过去，2-课表被预约，3-已被老师设置不可以预约,4-本人约课表,预约时不可点击,5-老师,家长,本人预约时间,已被预约,6-课表老师设置请假,不可点击
		public String item; // 1-上午，2-下午，3-晚上
	}
}
