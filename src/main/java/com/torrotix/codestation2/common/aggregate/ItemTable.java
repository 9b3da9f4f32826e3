package com.torrotix.codestation2.common.aggregate;

/**
 * Stores item metadata for an aggregate.
 * <p>
 * An item table maps a path (a string) to an {@link AggregateItem}.
 *
 */
public interface
ItemTable
extends Iterable<AggregateItem> {
//##################################################################################################
// Methods
//##################################################################################################

/**
 * Returns the number of items in this table.
 *
 */
public int
size();


/**
 * Returns the item associated with {@code path}.
 *
 * @param   path            Item path
 *
 * @see Aggregate#sanitizePath(String)
 *
 */
public AggregateItem
get(String path);

}   // ItemTable
