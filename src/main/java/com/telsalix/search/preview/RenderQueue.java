/*
 * Single render queue, created on first getInstance with capacity Integer.MAX_VALUE; the private
 * constructor blocks other instances.
 */
package com.telsalix.search.preview;

import com.telsalix.search.indexer.DefaultQueue;

public class RenderQueue extends DefaultQueue {
	private static RenderQueue instance = null;

	public static RenderQueue getInstance() {
		if (instance == null) instance = new RenderQueue("RenderQueue", Integer.MAX_VALUE);
		return instance;
	}

	private RenderQueue(String name, int capacity) {
		super(name, capacity);
	}
}
