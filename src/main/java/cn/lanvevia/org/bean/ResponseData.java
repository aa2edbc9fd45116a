/*
 * Generic reply pairing a description with a list of B items; toString renders both fields.
 */
package cn.lanvevia.org.bean;

import java.io.Serializable;
import java.util.List;

public class ResponseData<B> implements Serializable {

	public String desc;

	public List<B> list;
	
	@Override
	public String toString() {
		return "ResponseData [desc=" + desc + ", list=" + list + "]";
	}

}
