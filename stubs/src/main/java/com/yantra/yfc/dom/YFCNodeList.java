// Stand-in for the host platform's typed node list.
package com.yantra.yfc.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class YFCNodeList<T> implements Iterable<T> {
	private final List<T> items = new ArrayList<T>();

	void add(T item) {
		items.add(item);
	}

	public int getLength() {
		return items.size();
	}

	public T item(int index) {
		return items.get(index);
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
