// Stand-in for the dcm4che library, written from this project's callers.
package org.dcm4che3.data;

import java.util.ArrayList;

/** The items of a sequence element; items added to it take their character set from the owning dataset. */
public class Sequence extends ArrayList<Attributes> {

	private final Attributes parent;

	Sequence(Attributes parent, int initialCapacity) {
		super(initialCapacity);
		this.parent = parent;
	}

	@Override
	public boolean add(Attributes item) {
		item.parent = parent;
		return super.add(item);
	}

	@Override
	public void add(int index, Attributes item) {
		item.parent = parent;
		super.add(index, item);
	}

	@Override
	public Attributes set(int index, Attributes item) {
		item.parent = parent;
		return super.set(index, item);
	}
}
