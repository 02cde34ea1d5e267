// Stand-in for the RecyclerTabLayout library (not served by any registry): a horizontal
// RecyclerView of tabs bound to a ViewPager; it scrolls to and underlines the pager's page.
package com.nshmura.recyclertablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerTabLayout extends RecyclerView {
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private Adapter<?> tabAdapter;

    public RecyclerTabLayout(Context context) {
        this(context, null);
    }

    public RecyclerTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The indicator colour and its 2 dp height are fixed here and attrs is ignored, whereas
        // the library takes them from its XML attributes.
        indicatorPaint.setColor(0xFF3F51B5);
        indicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void setUpWithAdapter(Adapter<?> adapter) {
        tabAdapter = adapter;
        setAdapter(adapter);
        adapter.getViewPager().addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                scrollToPosition(position);
                invalidate();
            }
        });
        scrollToPosition(adapter.getViewPager().getCurrentItem());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (tabAdapter == null) {
            return;
        }
        View tab = getLayoutManager().findViewByPosition(tabAdapter.getViewPager().getCurrentItem());
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }

    public abstract static class Adapter<T extends ViewHolder> extends RecyclerView.Adapter<T> {
        private final ViewPager viewPager;

        public Adapter(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        public ViewPager getViewPager() {
            return viewPager;
        }
    }
}
