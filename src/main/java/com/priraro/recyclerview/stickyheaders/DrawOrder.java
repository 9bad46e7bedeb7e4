package com.priraro.recyclerview.stickyheaders;

/**
 * The order in which the sticky header should be drawn in relation to the items it is sticking.
 */
public enum DrawOrder {
	/** Draw on top of the items. */
	OverItems,

	/** Draw under the items. */
	UnderItems
}
