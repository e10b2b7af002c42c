package app.sheet;

/**
 * Something whose minimized state can be toggled.
 */
public interface Minimizable {

    /**
     * Each call switches between the minimized and the normal state.
     */
    void toggleMinimized();

}
