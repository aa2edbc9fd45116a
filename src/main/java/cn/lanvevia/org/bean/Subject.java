/*
 * Subject node in a tree parsed by Gson: data holds the children, pid refers to a parent id, and
 * type and parent are extra links for app code.
 */
package cn.lanvevia.org.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Subject implements Serializable, Cloneable {
	@SerializedName("id")
	public String id;
	@SerializedName("cname")
	public String name;
	@SerializedName("icon")
	public String icon;
	@SerializedName("level")
	public String level;
	@SerializedName("pid")
	public String pid;
	@Expose(serialize = false, deserialize = false)
	public Type type;
	@Expose(serialize = false, deserialize = false)
	public Subject parent;

	@SerializedName("data")
	public List<Subject> data;

	/**
	 * Two subjects are equal when id, pid, name and level all match, with null equal only to null.
	 * icon, type, parent and data are ignored, so a clone equals its source.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Subject subject = (Subject) o;

		if (id != null ? !id.equals(subject.id) : subject.id != null)
			return false;
		if (pid != null ? !pid.equals(subject.pid) : subject.pid != null)
			return false;
		if (name != null ? !name.equals(subject.name) : subject.name != null)
			return false;
		return !(level != null ? !level.equals(subject.level) : subject.level != null);

	}

	/**
	 * Hashes the same four fields as equals, in the same order, so equal subjects get equal
	 * hashes; with all four null the result is 0.
	 */
	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (pid != null ? pid.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (level != null ? level.hashCode() : 0);
		return result;
	}

	/**
	 * Builds a new Subject field by field instead of calling super.clone, so no
	 * CloneNotSupportedException can arise. parent and data are not copied and stay null in the
	 * copy.
	 */
	@Override
	public Subject clone() {
		Subject subject = new Subject();
		subject.id = id;
		subject.name = name;
		subject.icon = icon;
		subject.level = level;
		subject.pid = pid;
		subject.type = type;
		return subject;
	}

	/**
	 * Kind carried in type, which clone copies across.
	 */
	public static enum Type {
		NORMAL, NO_LIMIT, OTHER
	}

}
