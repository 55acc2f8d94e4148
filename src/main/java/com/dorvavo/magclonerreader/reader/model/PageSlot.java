package com.dorvavo.magclonerreader.reader.model;

/**
 * The bitmaps a reader page holds: the left or right half of a spread, each in low or high
 * resolution. In single-page mode odd pages sit in the left slot and even pages in the right one.
 */
public enum PageSlot {
    LEFT_LOW, LEFT_HIGH, RIGHT_LOW, RIGHT_HIGH
}
