package com.calnelin.miyuan.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.Emoji;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The emoji table. An emoji travels inside message text as its code ("emoji_1" to "emoji_21"),
 * and its image is the mipmap of the same name.
 */
public class EmojiHelper {
    private static final int EMOJI_COUNT = 21;
    private static final Pattern EMOJI_CODE = Pattern.compile("emoji_([1-9]\\d?)(?!\\d)");
    private static EmojiHelper instance;
    private final List<Emoji> emojis = new ArrayList<>();

    /**
     * Resolves the src of an emoji img tag (the code) to its image, sized like the emoji in the
     * input box.
     */
    public static final Html.ImageGetter emojiGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Context context = AppConfig.getContext();
            Drawable drawable = context.getResources().getDrawable(getResId(source));
            int size = (int) context.getResources().getDimension(R.dimen.edittext_emoji_width_height);
            drawable.setBounds(0, 0, size, size);
            return drawable;
        }
    };

    public static EmojiHelper getInstance() {
        if (instance == null) {
            instance = new EmojiHelper();
        }
        return instance;
    }

    /**
     * Fills the table once; later calls keep the same list.
     */
    public void initEmojis() {
        if (emojis.isEmpty()) {
            for (int i = 1; i <= EMOJI_COUNT; i++) {
                Emoji emoji = new Emoji();
                emoji.emojiCode = "emoji_" + i;
                emoji.reId = getResId(emoji.emojiCode);
                emojis.add(emoji);
            }
        }
    }

    public List<Emoji> getEmojis() {
        return emojis;
    }

    /**
     * Turns message text into HTML for Html.fromHtml with emojiGetter: the text is escaped, line
     * breaks kept, and each known emoji code becomes an img tag:
     * {@code "hi emoji_3"} gives {@code "hi <img src=\"emoji_3\">"}.
     */
    public static String replaceEmoji(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        Matcher matcher = EMOJI_CODE.matcher(TextUtils.htmlEncode(text).replace("\n", "<br>"));
        StringBuffer html = new StringBuffer();
        while (matcher.find()) {
            int number = Integer.parseInt(matcher.group(1));
            String replacement = number >= 1 && number <= EMOJI_COUNT
                    ? "<img src=\"" + matcher.group() + "\">" : matcher.group();
            matcher.appendReplacement(html, replacement);
        }
        matcher.appendTail(html);
        return html.toString();
    }

    private static int getResId(String code) {
        Context context = AppConfig.getContext();
        return context.getResources().getIdentifier(code, "mipmap", context.getPackageName());
    }
}
