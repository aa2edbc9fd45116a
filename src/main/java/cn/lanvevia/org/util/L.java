package cn.lanvevia.org.util;

/**
 * The app's log: d(msg) and i(msg), the same as comm's.
 */
public class L extends cn.lanvevia.android.comm.utils.L {
}
