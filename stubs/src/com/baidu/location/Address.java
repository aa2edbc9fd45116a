/*
 * Stand-in for the Baidu location SDK's com.baidu.location.Address: the address of a fix,
 * of which the app reads only the whole address string.
 */
package com.baidu.location;

public class Address {
    public final String address;

    Address(String address) {
        this.address = address;
    }
}
