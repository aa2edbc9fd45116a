package cn.lanvevia.org.util;

/**
 * setListViewHeightBasedOnChildren(listView), the same as comm's.
 */
public class ListViewAutoHight extends cn.lanvevia.android.comm.utils.ListViewAutoHight {
}
