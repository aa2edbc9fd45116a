package cn.lanvevia.android.comm.base;

/**
 * Reply of the server: code "0" is success, msg the message to show otherwise, data the payload
 * in the shape T.
 */
public class DataResp<T> {
    /**
     * A string, not a number: success() tests equality with the text "0".
     */
    public String code;
    public String msg;
    public T data;

    public boolean success() {
        // Only the code "0" counts as success; a null code is a failure.
        return "0".equals(code);
    }
}
