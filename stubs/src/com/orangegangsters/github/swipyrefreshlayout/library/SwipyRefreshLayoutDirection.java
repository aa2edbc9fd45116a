/*
 * Stand-in for the SwipyRefreshLayout library's
 * com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection: where a pull
 * may start (TOP, BOTTOM or BOTH) and, in OnRefreshListener.onRefresh, where it did (TOP or
 * BOTTOM).
 */
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
