package com.plumillonforge.android.chipview;

/**
 * Stand-in for the ChipView library's Chip (com.plumillonforge.android.chipview, published on
 * JitPack only, so not served here): one chip's data.
 */
public interface Chip {

    /** The chip's label. */
    String getText();
}
