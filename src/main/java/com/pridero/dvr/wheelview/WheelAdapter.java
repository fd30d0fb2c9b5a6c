package com.pridero.dvr.wheelview;

/**
 * Text-only source of wheel items, where each item is a String fetched by index.
 */
public interface WheelAdapter {
    /**
     * Gets items count
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Gets a wheel item by index.
     *
     * @param index the item index
     * @return the wheel item text
     */
    String getItem(int index);

    /**
     * Gets maximum item length.
     */
    int getMaximumLength();
}
