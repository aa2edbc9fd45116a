package cn.lanvevia.org.widget.time;

/**
 * The items a WheelView turns through.
 */
public interface WheelAdapter {

	/**
	 * Number of items; getItem takes indexes 0 to this count minus one.
	 */
	int getItemsCount();

	/**
	 * @return the text of item index, or null when there is none
	 */
	String getItem(int index);

	/**
	 * @return the length of the longest item, which sizes the wheel's width
	 */
	int getMaximumLength();
}
