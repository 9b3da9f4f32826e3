/*
 * Wraps another item table and exposes only the items whose path the path filter accepts; a null
 * filter, or one that accepts all, lets every item through. The item count is computed on the
 * first size call by walking the whole delegate, and is then cached. get checks the path, then
 * asks the delegate only for accepted paths. Iteration uses a look-ahead iterator that skips
 * rejected items.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Provides a filtered view over an item table.
 *
 */
public class
ItemTableFiltered
implements ItemTable {
//##################################################################################################
// STATIC
//##################################################################################################

private static final Object NONE = new Object();
/**
 * NONE and END are sentinels stored in Itr.next and compared by identity, so they can never be
 * mistaken for a real item.
 */
private static final Object END = new Object();

//##################################################################################################
// INSTANCE
//##################################################################################################

ItemTable delegate;
PathFilter filter;
int size;

public
ItemTableFiltered(ItemTable delegate, PathFilter filter) {
    this.delegate = delegate;
    this.filter = filter;
    // A value of -1 means the count has not been computed yet, since a real count is never
    // negative.
    this.size = -1;
}   // ItemTableFiltered()


@Override
public int
size() {
    if (this.size == -1) setSize();

    return this.size;
}   // size()


@Override
public AggregateItem
get(String path) {
    // An invalid path throws before the filter is consulted; a rejected path returns null, just
    // like a missing one.
    path = Aggregate.sanitizePath(path);
    if (!Aggregate.isPathValid(path)) {
        throw new IllegalArgumentException("invalid path: " + path);
    }

    if (accept(path)) {
        return this.delegate.get(path);
    }
    else {
        return null;
    }
}   // get()


@Override
public Iterator<AggregateItem>
iterator() {
    return new Itr();
}   // iterator();


void
setSize() {
    int size = 0;
    for (AggregateItem i : this.delegate) {
        assert (Aggregate.isPathValid(i.path));

        if (accept(i.path)) ++size;
    }

    this.size = size;
}   // setSize()


boolean
accept(String path) {
    assert(Aggregate.isPathValid(path));

    // With a null or accept-all filter, the per-path accept call is skipped.
    if ((this.filter != null) && !this.filter.isAcceptAll()) {
        return this.filter.accept(path);
    }
    else {
        return true;
    }
}   // accept()


//##################################################################################################
// Classes
//##################################################################################################

//==================================================================================================
class
Itr
implements Iterator<AggregateItem> {

Iterator<AggregateItem> itr;
Object next;    // next accepted item, NONE if not yet read, END when exhausted

Itr() {
    this.itr = ItemTableFiltered.this.delegate.iterator();
    this.next = NONE;
}   // Itr()


@Override
public boolean
hasNext() {
    // The first accepted item is buffered in next, so repeated hasNext calls do not advance. For
    // example, if the delegate holds a, b and c and only c is accepted, hasNext consumes a and b
    // and holds c. next then returns c and resets to NONE, and the following hasNext finds the
    // delegate empty and sets END.
    if (this.next == END) return false;
    if (this.next != NONE) return true;

    do {
        if (!this.itr.hasNext()) {
            this.next = END;
            return false;
        }

        AggregateItem item = this.itr.next();

        assert (Aggregate.isPathValid(item.path));

        if (accept(item.path)) {
            this.next = item;
            return true;
        }
    }
    while (true);
}   // hasNext();


@Override
public AggregateItem
next() {
    if (this.next == END) throw new NoSuchElementException();
    // next works without a prior hasNext, because it fills the buffer itself.
    if (this.next == NONE) {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
    }

    AggregateItem result = (AggregateItem)this.next;

    // Resetting to NONE makes the following hasNext fetch a new item instead of returning this one
    // again.
    this.next = NONE;

    return result;
}   // next()


@Override
public void
remove() {
    throw new UnsupportedOperationException();
}   // remove()

}   // Itr
}   // ItemTableFiltered
