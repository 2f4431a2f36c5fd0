package vulture.module.call;

/**
 * Tells whether the current thread is the wrong one for call control (true: wrong).
 */
public interface ThreadValidator {
    boolean invalidate();
}
