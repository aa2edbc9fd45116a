/*
 * Response envelope with code, msg and a list of time records. data starts as an empty list, but a
 * JSON null for data replaces it with null.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PreviouslyBean implements Serializable
{
	public String code;
	
	public String msg;

	public List<Data> data = new ArrayList<Data>();

	public static class Data implements Serializable
	{
		public String id;
		
		public String stime;

		public String etime;
		
		public String ctime;
		
		public String time;
		
		public String delimiter;
		
		public String info;
	}

}
