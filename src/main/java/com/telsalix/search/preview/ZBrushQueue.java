/*
 * Single ZBrush export queue, created on first getInstance with capacity Integer.MAX_VALUE; the
 * private constructor blocks other instances.
 */
package com.telsalix.search.preview;

import com.telsalix.search.indexer.DefaultQueue;

public class ZBrushQueue extends DefaultQueue {
	private static ZBrushQueue instance = null;

	public static ZBrushQueue getInstance() {
		if (instance == null) instance = new ZBrushQueue("ZBrushQueue", Integer.MAX_VALUE);
		return instance;
	}

	private ZBrushQueue(String name, int capacity) {
		super(name, capacity);
	}
}
