package com.velteno.liboffers.gui.bubblegui.ui;

/**
 * The view that draws the offer bubbles. A layout may declare one with the id "VeltenoBubbleView";
 * otherwise the controller creates it.
 */
public interface BubbleView {
}
