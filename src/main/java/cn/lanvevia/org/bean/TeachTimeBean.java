/*
 * One day of teaching times, with a comparator that orders days by EngWeek.
 */
package cn.lanvevia.org.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TeachTimeBean implements Comparator<TeachTimeBean>,Serializable{
	public String week;
	public String date;
	public String EngWeek;
	
	@SerializedName("list")
	public List<DayTime> list= new ArrayList<DayTime>();//授课时间
	
	/**
	 * Parses EngWeek as an int on both sides and puts larger values first, so "5" sorts before
	 * "3". A null or non-numeric EngWeek throws NumberFormatException.
	 */
	@Override
	public int compare(TeachTimeBean lhs, TeachTimeBean rhs) {
		return Integer.parseInt(lhs.EngWeek)>Integer.parseInt(rhs.EngWeek)?-1:
			(Integer.parseInt(lhs.EngWeek)<Integer.parseInt(rhs.EngWeek)?1:0) ;
	}
	public static class DayTime implements Serializable{
		/**
		 * Both times default to "--:--:--" when the JSON omits the key.
		 */
		public String stime="--:--:--";
		public String etime="--:--:--";
	}
}
