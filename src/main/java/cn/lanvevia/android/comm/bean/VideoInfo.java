package cn.lanvevia.android.comm.bean;

import android.graphics.Bitmap;

/**
 * A video on the device: its name, file path, size in bytes and thumbnail.
 */
public class VideoInfo {
    private String name;
    private String path;
    /**
     * In bytes, held as long so sizes over 2 GB do not overflow.
     */
    private long size;
    /**
     * Held in memory with the object, so many instances hold many bitmaps.
     */
    private Bitmap thumbnail;

    public VideoInfo(String name, String path, long size, Bitmap thumbnail) {
        this.name = name;
        this.path = path;
        this.size = size;
        this.thumbnail = thumbnail;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
