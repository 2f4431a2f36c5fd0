// Stand-in for the conferencing SDK's native media sink (vulture.module.call.nativemedia.NativeDataSourceManager,
// JNI): it keeps the last camera frame put for each stream (its size, rotation, camera and its picture's brightness,
// the NV21 frame's Y plane), which a video cell shows.
package vulture.module.call.nativemedia;

import java.util.HashMap;
import java.util.Map;

public class NativeDataSourceManager {
    private static final Map<String, Frame> frames = new HashMap<>();

    public static void putVideoData(String sourceId, byte[] data, int length, int width, int height, int rotation, boolean front) {
        synchronized (frames) {
            Frame frame = frames.get(sourceId);
            byte[] luma = new byte[Math.max(0, Math.min(width * height, Math.min(length, data == null ? 0 : data.length)))];
            if (luma.length > 0) {
                System.arraycopy(data, 0, luma, 0, luma.length);
            }
            frames.put(sourceId, new Frame(width, height, rotation, front, frame == null ? 1 : frame.count + 1, luma));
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
        /** The brightness of each pixel, row by row (width × height; shorter when the frame was). */
        public final byte[] luma;

        Frame(int width, int height, int rotation, boolean front, int count, byte[] luma) {
            this.luma = luma;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.front = front;
            this.count = count;
        }
    }
}
