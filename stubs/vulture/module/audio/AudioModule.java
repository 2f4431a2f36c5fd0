// Stand-in for the conferencing SDK's native audio module (vulture.module.audio.AudioModule): it drives the
// device's AudioManager (communication mode during a call, microphone mute, speaker) and counts the remote audio
// streams it is asked to play.
package vulture.module.audio;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

public class AudioModule {
    private final AudioManager audioManager;
    private final Set<String> streams = new HashSet<>();
    private boolean muteInput;

    public AudioModule(Context context, IAudioConfig config) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** In communication mode while a call connects or runs; back to normal when it ends. */
    public void handlerCallStateChanged(String callState) {
        if ("CALL_STATE_CONNECTING".equals(callState) || "CALL_STATE_CONNECTED".equals(callState)) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else if ("CALL_STATE_DISCONNECTED".equals(callState)) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMicrophoneMute(false);
            muteInput = false;
            synchronized (streams) {
                streams.clear();
            }
        }
    }

    public boolean isMuteInput() {
        return muteInput;
    }

    public void setMicMute(boolean mute) {
        muteInput = mute;
        audioManager.setMicrophoneMute(mute);
    }

    public void switchSpeakerOnMode(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public void onAudioStreamRequested(String remoteId) {
        synchronized (streams) {
            streams.add(remoteId);
        }
    }

    public void onAudioStreamReleased(String remoteId) {
        synchronized (streams) {
            streams.remove(remoteId);
        }
    }

    public void onAudioStreamReceived(String remoteId, int receivingPeople) {
        onAudioStreamRequested(remoteId);
    }

    public void onAudioStreamRemoved(String remoteId, int receivingPeople) {
        onAudioStreamReleased(remoteId);
    }

    /** The remote audio streams being played. */
    public int streamCount() {
        synchronized (streams) {
            return streams.size();
        }
    }
}
