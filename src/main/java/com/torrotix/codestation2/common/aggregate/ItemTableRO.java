/*
 * Forwards size, get and iteration straight to the wrapped table, so each call sees the delegate's
 * current contents. The only behavior it adds is on iterators: they walk the delegate's items one
 * for one but refuse removal. Callers holding this view therefore cannot change the table through
 * it.
 */
package com.torrotix.codestation2.common.aggregate;

import java.util.Iterator;

/**
 * Read-only view around an {@link ItemTable}.
 *
 */
public class
ItemTableRO
implements ItemTable {
//##################################################################################################
// INSTANCE
//##################################################################################################

// Data ===========================================================================================
ItemTable delegate;

// Constructors ===================================================================================
public
ItemTableRO(ItemTable delegate) {
    this.delegate = delegate;
}   // ItemTableRO()

// Methods ========================================================================================
@Override
public int
size() {
    return this.delegate.size();
}   // size()


@Override
public AggregateItem
get(String path) {
    return this.delegate.get(path);
}   // get()


@Override
public Iterator<AggregateItem>
iterator() {
    // Each call takes a fresh delegate iterator, so the returned iterators advance independently.
    final Iterator<AggregateItem> itr = this.delegate.iterator();

    return new Iterator<AggregateItem>() {
        @Override
        public void
        remove() {
            // Always throws, so the delegate's own remove is never reached through this view.
            throw new UnsupportedOperationException();
        }   // remove()


        @Override
        public AggregateItem
        next() {
            AggregateItem result = itr.next();

            return result;
        }   // next()


        @Override
        public boolean
        hasNext() {
            boolean result = itr.hasNext();

            return result;
        }   // hasNext()


    };
}   // iterator()

}   // ItemTableRO
