package cn.lanvevia.org.core;

import android.app.Application;
import android.content.Context;

import cn.lanvevia.android.comm.utils.Location;
import cn.lanvevia.android.comm.utils.NetWorkHelper;

import com.baidu.location.LocationClient;

/**
 * The app's process-wide state; set up once in onCreate.
 */
public class YXApplication extends Application {

	/**
	 * Null until onCreate runs.
	 */
	public static Context applicationContext;
	private static YXApplication instance;

	/**
	 * Nickname handed to the chat service after login; never null.
	 */
	public static String currentUserNick = "";

	/**
	 * The location client made by comm Location.init.
	 */
	public static LocationClient mLocationClient;

	private String userName;
	private String password;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the init calls, so code they run can already use getAppContext.
		applicationContext = this;
		instance = this;
		// Both must run once before any screen: NetWorkHelper keeps the connectivity flag that
		// every request checks, Location holds the client every address lookup uses.
		NetWorkHelper.init(this);
		Location.getInstance().init(this);
		// Read only after init, since Location.init makes the client.
		mLocationClient = Location.getInstance().getLocationClient();
	}

	public static YXApplication getInstance() {
		return instance;
	}

	public static Context getAppContext() {
		return applicationContext;
	}

	/**
	 * The chat user name of the logged-in account.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * The chat password of the logged-in account.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
