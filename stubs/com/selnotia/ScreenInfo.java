// Stand-in for the chart renderer, which is not rebuilt: called members only.
package com.selnotia;

/**
 * Stand-in for the screen information of the renderer: a resolution of 96 pixels per inch.
 */
final class ScreenInfo {

    private ScreenInfo() {
    }

    static int getScreenResolution(Object component) {
        return 96;
    }
}
