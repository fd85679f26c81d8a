/*
 * Callbacks that a grid's owner implements; isPremium tells which grid the tap came from.
 */
package com.valrarix.livewallpaper.Interfaces;

/**
 * Taps from a clip grid, reported by GridViewAdapter. id is the cell's position in its grid.
 */
public interface mainInterface {
    void OnCheck(int id, boolean isCheck, boolean isPremium);

    void OnPreview(int id, boolean isPremium);
}
