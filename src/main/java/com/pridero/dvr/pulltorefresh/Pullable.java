/*
 * Declares two checks a pull-to-refresh container can ask its content: whether it may be pulled
 * down, and whether it may be pulled up.
 */
package com.pridero.dvr.pulltorefresh;

public interface Pullable {

	boolean canPullDown();

	boolean canPullUp();

}
