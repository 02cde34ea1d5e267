// Stand-in for the FancyButtons library's FancyButton (not served by any registry): a
// LinearLayout showing one centred text, with a separate background colour while pressed.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyButton extends LinearLayout {
    /** Sorted by id, as obtainStyledAttributes needs. */
    private static final int[] ATTRS = {android.R.attr.textColor, android.R.attr.text};

    private final TextView textView;
    private int defaultColor = 0xFF3F51B5;
    private int focusColor = 0xFF1A237E;

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        textView.setText(a.getText(1));
        ColorStateList textColor = a.getColorStateList(0);
        if (textColor != null) {
            textView.setTextColor(textColor);
        }
        a.recycle();
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // A colour background from the layout becomes the normal colour; another drawable stays.
        Drawable background = getBackground();
        if (background instanceof ColorDrawable) {
            defaultColor = ((ColorDrawable) background).getColor();
        }
        if (background == null || background instanceof ColorDrawable) {
            updateBackground();
        }
    }

    public void setText(String text) {
        textView.setText(text);
    }

    @Override
    public void setBackgroundColor(int color) {
        defaultColor = color;
        updateBackground();
    }

    /** Background colour shown while the button is pressed. */
    public void setFocusBackgroundColor(int color) {
        focusColor = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(focusColor));
        background.addState(new int[]{}, new ColorDrawable(defaultColor));
        setBackground(background);
    }
}
