// Stand-in for jcardsim's minified com.licel.jcardsim.base.a, which no served jcardsim has: an
// applet that the card layer installs; a(bArray, bOffset, bLength) is its install call.
package com.licel.jcardsim.base;

public abstract class a {
    public abstract void a(byte[] bArray, short bOffset, byte bLength);
}
