// Stand-in for the conferencing SDK's native media sink (vulture.module.call.nativemedia.NativeDataSourceManager,
// JNI): it keeps the last camera frame put for each stream (its size, rotation and camera), which a video cell shows.
package vulture.module.call.nativemedia;

import java.util.HashMap;
import java.util.Map;

public class NativeDataSourceManager {
    private static final Map<String, Frame> frames = new HashMap<>();

    public static void putVideoData(String sourceId, byte[] data, int length, int width, int height, int rotation, boolean front) {
        synchronized (frames) {
            Frame frame = frames.get(sourceId);
            frames.put(sourceId, new Frame(width, height, rotation, front, frame == null ? 1 : frame.count + 1));
        }
    }

    /** The last frame of a stream, or null before any. */
    public static Frame lastFrame(String sourceId) {
        synchronized (frames) {
            return frames.get(sourceId);
        }
    }

    public static final class Frame {
        public final int width;
        public final int height;
        public final int rotation;
        public final boolean front;
        public final int count;

        Frame(int width, int height, int rotation, boolean front, int count) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.front = front;
            this.count = count;
        }
    }
}
