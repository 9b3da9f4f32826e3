package com.torrotix.codestation2.common.aggregate;

import java.io.InputStream;

/**
 * The data of one item of an aggregate, with the item it belongs to.
 */
public abstract class AggregateInputStream
extends InputStream
{
    /**
     * The item whose data this stream reads.
     */
    public abstract AggregateItem getItem();
}
