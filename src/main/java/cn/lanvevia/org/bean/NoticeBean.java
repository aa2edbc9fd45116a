/*
 * Notice list response whose NoticeData list starts empty.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class NoticeBean implements Serializable {
	public String code;
	public String msg;
	public ArrayList<NoticeData> data = new ArrayList<NoticeData>();
}
