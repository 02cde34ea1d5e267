/*
 * Fills one list row per bean-coin price entry with a count, an optional discount note and a price
 * button. getView inflates a row only when no recycled view is passed in, and keeps its three
 * views in a BeansCoinPriceHolder stored as the view tag, so reused rows skip the lookups. Tapping
 * the button calls onPriceChosen with the row position; that method does nothing here and is meant
 * to be overridden.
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
import com.calnelin.miyuan.model.BeansCoinPrice;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * <b>描述: 金豆价格适配器 <p/>
 */
public class BeansCoinPriceAdapter extends ArrayAdapter<BeansCoinPrice> {

    public BeansCoinPriceAdapter(Context context, List<BeansCoinPrice> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BeansCoinPriceHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_bean_coin_price, null);
            holder = new BeansCoinPriceHolder();
            holder.priceButton = (FancyButton) convertView.findViewById(R.id.price_btn);
            holder.beansCoinNum = (TextView) convertView.findViewById(R.id.beans_coin_num);
            holder.preferential = (TextView) convertView.findViewById(R.id.preferential);

            convertView.setTag(holder);
        } else {
            holder = (BeansCoinPriceHolder) convertView.getTag();
        }

        BeansCoinPrice item = getItem(position);
        holder.beansCoinNum.setText(String.valueOf(item.number));

        // The note is hidden first on every bind because a recycled row may still show an earlier
        // item's note; an empty or null note keeps it hidden.
        holder.preferential.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(item.preferential)) {
            holder.preferential.setVisibility(View.VISIBLE);
            holder.preferential.setText(item.preferential);
        }

        // Values below 100 get two trailing spaces and values of 100 or more get none; for
        // example, 30 becomes 30 followed by two spaces, while 128 stays 128.
        String price = item.price >= 100 ? String.valueOf(item.price) : item.price + "  ";
        String priceText = "\uFFE5" + price;
        holder.priceButton.setText(priceText);
        // A new listener is set on each bind, so a recycled button reports the position of the
        // item it now shows.
        holder.priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPriceChosen(position);
            }
        });

        return convertView;
    }

    private class BeansCoinPriceHolder {
        TextView beansCoinNum;
        TextView preferential;
        FancyButton priceButton;
    }

    public void onPriceChosen(int position) {
        // 默认不做任何处理
    }
}
