/*
 * Stand-in for the ninegridlayout library's com.ninegridlayout.Image: an image known by its path
 * or URL.
 */
package com.ninegridlayout;

public interface Image {
    String getPath();
}
