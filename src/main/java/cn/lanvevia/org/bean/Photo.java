package cn.lanvevia.org.bean;

import com.ninegridlayout.Image;

import java.io.Serializable;

/**
 * A picture of a course, classroom or the organization: JSON {"id","path"}. A picture from the
 * server has a numeric id and an "http" path; one picked on the device has id "0" and a
 * "file://" path. An Image, so the comm picture pager shows it.
 */
public class Photo implements Serializable, Image {
	public String id;
	public String path;

	@Override
	public String getPath() {
		return path;
	}
}
