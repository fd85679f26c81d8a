/*
 * Plain mutable holder: isSelected starts false, and idResoures and idDrawable are resource ids
 * used directly by the grid and by previews.
 */
package com.valrarix.livewallpaper.Structure;

/**
 * One clip: its raw video, its picture, and whether it is ticked for the wallpaper.
 */
public class VideoInfo {
    public int idResoures;
    public int idDrawable;
    public boolean isSelected;

    public VideoInfo(int idResoures, int idDrawable) {
        this.idResoures = idResoures;
        this.idDrawable = idDrawable;
    }
}
