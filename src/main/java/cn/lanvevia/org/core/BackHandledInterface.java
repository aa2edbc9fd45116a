package cn.lanvevia.org.core;

/**
 * Implemented by the activity that hosts YXBaseFragments: each fragment registers itself here
 * when it starts, and the activity asks it first on a back press.
 */
public interface BackHandledInterface {

	/**
	 * Each fragment calls this again as it starts; only the last one is kept.
	 */
	void setSelectedFragment(YXBaseFragment selectedFragment);
}
