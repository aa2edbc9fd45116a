package cn.lanvevia.org.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One notice of the home screen's ticker. Serializable as part of NoticeBean, Parcelable for the
 * intent that opens the notice list.
 */
public class NoticeData implements Serializable, Parcelable {
	public String title;
	public String ctime;
	public String info;

	public NoticeData() {
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; change both together.
	 */
	protected NoticeData(Parcel in) {
		title = in.readString();
		ctime = in.readString();
		info = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(ctime);
		dest.writeString(info);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	public static final Creator<NoticeData> CREATOR = new Creator<NoticeData>() {
		@Override
		public NoticeData createFromParcel(Parcel in) {
			return new NoticeData(in);
		}

		@Override
		public NoticeData[] newArray(int size) {
			return new NoticeData[size];
		}
	};
}
