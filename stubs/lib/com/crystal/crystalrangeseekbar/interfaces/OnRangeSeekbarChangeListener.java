package com.crystal.crystalrangeseekbar.interfaces;

/** Part of the CrystalRangeSeekbar stand-in. */
public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
