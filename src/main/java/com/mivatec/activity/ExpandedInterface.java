/*
 * Single callback that passes an expand or collapse flag.
 */
package com.mivatec.activity;

public interface ExpandedInterface {
	public void onExpand(boolean expand);
}
