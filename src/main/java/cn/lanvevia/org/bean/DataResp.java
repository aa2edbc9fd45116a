package cn.lanvevia.org.bean;

/**
 * Generic response wrapper; data takes the shape given by T.
 */
public class DataResp<T> {
	public String code;
	public String msg;
	public T data;
	public DataResp() {
	}
	
	public boolean success(){
		// Only the code "0" counts as success; a null code is a failure.
		return "0".equals(code);
	}

	@Override
	public String toString() {
		return "DataResp [code=" + code + ", msg=" + msg + ", data=" + data + "]";
	}
	
}
