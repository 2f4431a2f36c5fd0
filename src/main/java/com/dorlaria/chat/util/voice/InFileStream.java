package com.dorlaria.chat.util.voice;

import java.io.InputStream;

/**
 * The audio that the speech engine reads: VoiceRegnizeUtils sets the stream of a voice file, and the engine gets it
 * through {@link #create16kStream()}, which it calls by name (params "infile"), paced as 16 kHz audio.
 */
public class InFileStream {

    private static InputStream is;

    public static void reset() {
        is = null;
    }

    public static void setInputStream(InputStream inputStream) {
        is = inputStream;
    }

    public static InputStream create16kStream() {
        if (is == null) {
            throw new IllegalStateException("no audio stream set");
        }
        return new FileAudioInputStream(is);
    }
}
