/*
 * Message-list reply: code and msg, then data as Message entries with id, type, title, info, time
 * and a visited flag, all kept as text.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.List;

public class SystemMessage implements Serializable
{
	public String msg;
	
	public String code;
	
	public List<Message> data;

	public static class Message implements Serializable
	{
		public String id;
		
		public String type;
		
		public String title;
		
		public String info;
		
		public String time;
		
		public String visited;
		
	}
}
