// Stand-in for the TagView library's TagView (not served by any registry): a TextView that shows
// a list of tags as white text on each tag's colour, joined by a separator.
package pl.charmas.android.tagview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

public class TagView extends TextView {

    public TagView(Context context) {
        super(context);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTags(List<? extends Tag> tags, String separator) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        for (Tag tag : tags) {
            if (text.length() > 0) {
                text.append(separator);
            }
            int start = text.length();
            text.append(" ").append(tag.text).append(" ");
            text.setSpan(new BackgroundColorSpan(tag.color), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(Color.WHITE), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }

    public static class Tag {
        public final String text;
        public final int color;

        public Tag(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }
}
