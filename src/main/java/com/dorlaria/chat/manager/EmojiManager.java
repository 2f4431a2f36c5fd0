package com.dorlaria.chat.manager;

import com.dorlaria.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emoji the chat shows: each token written in a message ("[微笑]") and its drawable.
 */
public class EmojiManager {
    private final Map<String, Integer> emojiIconMap = new LinkedHashMap<>();

    public EmojiManager() {
        emojiIconMap.put("[微笑]", R.drawable.emoji_smile);
        emojiIconMap.put("[大笑]", R.drawable.emoji_laugh);
        emojiIconMap.put("[流泪]", R.drawable.emoji_cry);
        emojiIconMap.put("[强]", R.drawable.emoji_thumb);
    }

    /** Token → drawable id, in the order of the emoji panel. */
    public Map<String, Integer> getEmojiIconMap() {
        return Collections.unmodifiableMap(emojiIconMap);
    }
}
