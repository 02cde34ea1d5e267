/*
 * Lists membership price options. Each row shows the month count in a badge, a price button and an
 * optional promotion text. A click on a row's price button is passed, with that row's position, to
 * onPriceClick.
 */
package com.calnelin.miyuan.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.model.MemberPrice;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class MemberPriceAdapter extends ArrayAdapter<MemberPrice> {

    public MemberPriceAdapter(Context context, List<MemberPrice> prices) {
        super(context, 0, prices);
    }

    // Hook for subclasses; called when a price button is clicked
    public void onPriceClick(int position) {

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MemberPriceViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_member_price, null);
            viewHolder = new MemberPriceViewHolder();
            viewHolder.monthBgView = (TextView) convertView.findViewById(R.id.month_bg);
            viewHolder.priceButton = (FancyButton) convertView.findViewById(R.id.price_btn);
            viewHolder.memberMonthView = (TextView) convertView.findViewById(R.id.member_month);
            viewHolder.explanationView = (TextView) convertView.findViewById(R.id.explanation);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MemberPriceViewHolder) convertView.getTag();
        }

        MemberPrice price = getItem(position);
        viewHolder.monthBgView.setText(String.valueOf(price.months));

        // A 12-month option gets the yellow badge and every other length gets the blue one.
        if (price.months == 12) {
            viewHolder.monthBgView.setBackgroundResource(R.drawable.member_month_bg_yellow);
        } else {
            viewHolder.monthBgView.setBackgroundResource(R.drawable.member_month_bg_blue);
        }

        // Prices under 100 get two trailing spaces, so 30 shows as "￥30  " while 168 shows as
        // "￥168".
        String priceStr = price.price >= 100 ? String.valueOf(price.price) : (price.price + "  ");
        viewHolder.priceButton.setText("￥" + priceStr);

        // Hidden first because rows are recycled. Without this reset, a row with no preferential
        // text would still show the text of the option it last displayed.
        viewHolder.explanationView.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(price.preferential)) {
            viewHolder.explanationView.setVisibility(View.VISIBLE);
            viewHolder.explanationView.setText(price.preferential);
        }

        viewHolder.memberMonthView.setText(price.months + "个月");
        // A new listener is set on every bind, so the click reports the row's current position
        // rather than the one it had when first created.
        viewHolder.priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPriceClick(position);
            }
        });

        return convertView;
    }

    private class MemberPriceViewHolder {
        TextView monthBgView;
        FancyButton priceButton;
        TextView memberMonthView;
        TextView explanationView;
    }

}
