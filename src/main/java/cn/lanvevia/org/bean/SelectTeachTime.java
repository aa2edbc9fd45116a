/*
 * Weekly teaching-time reply: code and msg, then one Data per weekday, each holding Times slots
 * with start, end and creation strings.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectTeachTime implements Serializable
{
	public String code;
	
	public String msg;

	public List<Data> data = new ArrayList<Data>();

	public static class Data implements Serializable
	{
		public String weekday;

		public String weekday_str;
		
		public String Engweek;

		/**
		 * Starts empty, so a weekday with no slots iterates cleanly unless the JSON sets list to
		 * null.
		 */
		public List<Times> list = new ArrayList<Times>();
	}
	
	public static class Times implements Serializable
	{
		public String id;
		
		public String stime;
		
		public String etime;
		
		public String ctime;
	}
}
