package cn.lanvevia.org.bean;

/**
 * Generic response wrapper; data takes the shape given by T. code, msg, data and success() come
 * from the shared module's DataResp.
 */
public class DataResp<T> extends cn.lanvevia.android.comm.base.DataResp<T> {
	public DataResp() {
	}

	@Override
	public String toString() {
		return "DataResp [code=" + code + ", msg=" + msg + ", data=" + data + "]";
	}
	
}
