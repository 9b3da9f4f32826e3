package com.torrotix.codestation2.common.aggregate;

import java.io.Serializable;

/**
 * Header of the item table file: the number of records that follow it.
 */
class ItemTableHeader
implements Serializable
{
    private static final long serialVersionUID = 1L;

    int recordCount;

    int getRecordCount() {
        return recordCount;
    }

    void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
