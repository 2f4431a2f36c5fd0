// Stand-in for the Agora RTC SDK's io.agora.rtc.RtcEngine: the SDK is a native media engine (and a cloud of
// channels) that can't run on this JVM. This one carries no media; its channels are held in this process, by app id
// and channel name. Joining a channel reports the join to the engine's handler, each engine already in that channel
// as a joined user (with its mute states, and its first video frame when it sends video), and the newcomer to them;
// muting the local audio or video is reported to the others, leaving reports the user offline to them. Reports come
// on one event thread, in order, as the SDK's own thread gives them. As on a device, where each app has one engine,
// destroy() ends the newest engine not yet ended.
package io.agora.rtc;

import android.content.Context;
import android.media.AudioManager;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtcEngine {
    /** The SDK's error codes used here. */
    private static final int ERR_INVALID_ARGUMENT = 2;
    private static final int ERR_REFUSED = 5;
    private static final int USER_OFFLINE_QUIT = 0;

    private static final Map<String, List<RtcEngine>> channels = new HashMap<>();
    private static final List<RtcEngine> engines = new ArrayList<>();
    private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agora-events");
        t.setDaemon(true);
        return t;
    });
    private static int nextUid = 1;

    private final Context context;
    private final String appId;
    private final IRtcEngineEventHandler handler;
    private boolean destroyed;
    private String channelKey;
    private int uid;
    private long joinedAt;
    private boolean videoEnabled;
    private boolean videoMuted;
    private boolean audioMuted;
    private int width = 640;
    private int height = 360;
    /** The users whose first video frame this engine has reported. */
    private final Set<Integer> decoded = new HashSet<>();

    private RtcEngine(Context context, String appId, IRtcEngineEventHandler handler) {
        this.context = context;
        this.appId = appId == null ? "" : appId;
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || handler == null) {
            throw new IllegalArgumentException("context and handler are needed");
        }
        RtcEngine engine = new RtcEngine(context, appId, handler);
        synchronized (channels) {
            engines.add(engine);
        }
        return engine;
    }

    /** Ends the newest engine not yet ended: it leaves its channel and reports nothing more. */
    public static void destroy() {
        RtcEngine engine;
        synchronized (channels) {
            if (engines.isEmpty()) {
                return;
            }
            engine = engines.remove(engines.size() - 1);
        }
        engine.leaveChannel();
        engine.destroyed = true;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    /** Profile 30 is 640x360, 50 is 640x480 (both 15 fps); swap gives portrait sizes. */
    public int setVideoProfile(int profile, boolean swapWidthAndHeight) {
        int w = 640;
        int h = profile == 50 ? 480 : 360;
        width = swapWidthAndHeight ? h : w;
        height = swapWidthAndHeight ? w : h;
        return 0;
    }

    /** No media here: the view stays as it is. */
    public int setupLocalVideo(VideoCanvas canvas) {
        return canvas == null ? -ERR_INVALID_ARGUMENT : 0;
    }

    /** No media here: the view stays as it is. */
    public int setupRemoteVideo(VideoCanvas canvas) {
        return canvas == null ? -ERR_INVALID_ARGUMENT : 0;
    }

    /** Joins the channel of that name as optionalUid (0: a uid is given out). */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty() || optionalUid < 0) {
            report(h -> h.onError(ERR_INVALID_ARGUMENT));
            return -ERR_INVALID_ARGUMENT;
        }
        List<RtcEngine> others;
        synchronized (channels) {
            if (destroyed || channelKey != null) {
                return -ERR_REFUSED;
            }
            uid = optionalUid != 0 ? optionalUid : nextUid++;
            channelKey = appId + "/" + channelName;
            joinedAt = System.currentTimeMillis();
            List<RtcEngine> members = channels.get(channelKey);
            if (members == null) {
                members = new ArrayList<>();
                channels.put(channelKey, members);
            }
            others = new ArrayList<>(members);
            members.add(this);
        }
        final int me = uid;
        report(h -> h.onJoinChannelSuccess(channelName, me, 0));
        for (RtcEngine other : others) {
            other.seen(this);
            seen(other);
        }
        return 0;
    }

    /** Tells this engine's handler that the user of {@code other} is in the channel, with his states. */
    private void seen(RtcEngine other) {
        final int id = other.uid;
        final int elapsed = (int) (System.currentTimeMillis() - joinedAt);
        report(h -> h.onUserJoined(id, elapsed));
        if (other.audioMuted) {
            report(h -> h.onUserMuteAudio(id, true));
        }
        if (other.videoMuted) {
            report(h -> h.onUserMuteVideo(id, true));
        } else {
            firstFrame(other);
        }
    }

    private void firstFrame(RtcEngine other) {
        if (other.videoEnabled && !other.videoMuted && decoded.add(other.uid)) {
            final int id = other.uid;
            final int w = other.width;
            final int h2 = other.height;
            final int elapsed = (int) (System.currentTimeMillis() - joinedAt);
            report(h -> h.onFirstRemoteVideoDecoded(id, w, h2, elapsed));
        }
    }

    public int leaveChannel() {
        List<RtcEngine> others;
        synchronized (channels) {
            if (channelKey == null) {
                return 0;
            }
            List<RtcEngine> members = channels.get(channelKey);
            members.remove(this);
            if (members.isEmpty()) {
                channels.remove(channelKey);
            }
            others = new ArrayList<>(members);
            channelKey = null;
        }
        final int id = uid;
        for (RtcEngine other : others) {
            other.decoded.remove(id);
            other.report(h -> h.onUserOffline(id, USER_OFFLINE_QUIT));
        }
        decoded.clear();
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        videoMuted = muted;
        final int id = uid;
        for (RtcEngine other : othersInChannel()) {
            other.report(h -> h.onUserMuteVideo(id, muted));
            if (!muted) {
                other.firstFrame(this);
            }
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        audioMuted = muted;
        final int id = uid;
        for (RtcEngine other : othersInChannel()) {
            other.report(h -> h.onUserMuteAudio(id, muted));
        }
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.setSpeakerphoneOn(enabled);
        }
        return 0;
    }

    /** No camera here: refused while video is off. */
    public int switchCamera() {
        return videoEnabled ? 0 : -ERR_REFUSED;
    }

    private List<RtcEngine> othersInChannel() {
        synchronized (channels) {
            List<RtcEngine> others = new ArrayList<>();
            List<RtcEngine> members = channelKey == null ? null : channels.get(channelKey);
            if (members != null) {
                for (RtcEngine e : members) {
                    if (e != this) {
                        others.add(e);
                    }
                }
            }
            return others;
        }
    }

    private interface Report {
        void to(IRtcEngineEventHandler handler);
    }

    private void report(final Report report) {
        events.execute(() -> {
            if (!destroyed) {
                report.to(handler);
            }
        });
    }
}
