// Stand-in for the Mixpanel type (served as an AAR only) that util.g's b(Context, f) takes as its
// reason; none of its members is called.
package com.mixpanel.android.util;

public interface f {
}
