/*
 * Maps one MP_GIFTS row through ORMLite: the gift's id, its thumbnail and the GIF_URL column.
 */
package com.dorlaria.beans.gen;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A gift of the gift catalogue (table MP_GIFTS).
 */
@DatabaseTable(tableName = "MP_GIFTS")
public class MpGifts implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * giftId is the primary key that ORMLite reads and updates by.
     */
    @DatabaseField(columnName = "GIFT_ID", id = true)
    public long giftId;
    @DatabaseField(columnName = "GIFT_THUMBNAIL")
    public String giftThumbnail;
    @DatabaseField(columnName = "GIF_URL")
    public String gifUrl;

    public MpGifts() {
    }
}
