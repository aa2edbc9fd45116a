package cn.lanvevia.org.util;

/**
 * The app's toasts: showShort(context, text) and show(context, text, duration), the same as
 * comm's.
 */
public class T extends cn.lanvevia.android.comm.utils.T {
}
