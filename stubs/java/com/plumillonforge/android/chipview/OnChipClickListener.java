package com.plumillonforge.android.chipview;

/**
 * Stand-in for the ChipView library's OnChipClickListener (JitPack only, not served here): told
 * which chip was tapped.
 */
public interface OnChipClickListener {

    void onChipClick(Chip chip);
}
