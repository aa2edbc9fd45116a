/*
 * Response splitting rows into valid and over lists; each row gives the buyer, image, goods name,
 * total and passed count.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListOne2OneBean implements Serializable {

	public String msg;
	public String code;
	public One2OneBeanData data;

	public static class One2OneBeanData implements Serializable {

		/**
		 * Both lists start empty, but data itself has no default and may be null.
		 */
		public List<ValidAndOver> valid = new ArrayList<ValidAndOver>();
		public List<ValidAndOver> over = new ArrayList<ValidAndOver>();
	}

	public static class ValidAndOver implements Serializable {
		public String buyer;
		public String img;
		public String goods_name;
		public String total;
		public String passed;
	}

}
