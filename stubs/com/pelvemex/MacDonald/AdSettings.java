package com.pelvemex.MacDonald;

/**
 * Stand-in for the ad layer's settings: the places a banner may go. Plain Java, no framework class.
 */
public class AdSettings {

    public enum AdPlacement {
        CONTENT
    }
}
