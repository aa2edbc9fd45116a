package cn.lanvevia.android.comm.bean;

import com.ninegridlayout.Image;

/**
 * A picked picture: path is a "file://" address, id "0" for a new one.
 */
public class Photo implements Image {
    public String path;
    /**
     * A string, so compare it with "0" to spot a newly picked picture.
     */
    public String id;

    @Override
    public String getPath() {
        return path;
    }
}
