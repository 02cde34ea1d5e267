/*
 * Lists member price options with one check box per row, and the boxes act as a single choice. The
 * chosen row is the index held in selectedPosition, which starts at the first row. Each getView
 * call checks the box only on the row whose position matches that index.
 */
package com.calnelin.miyuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.model.MemberPrice;

import java.util.List;

public class MakeMoneyMemberPriceAdapter extends ArrayAdapter<MemberPrice> {

    /**
     * Index of the one checked row; it stays 0 until setSelectedPosition changes it.
     */
    private int selectedPosition = 0;

    public MakeMoneyMemberPriceAdapter(Context context, List<MemberPrice> prices) {
        super(context, 0, prices);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index. Rows already on screen keep their old check state until getView runs
     * again for them, such as after notifyDataSetChanged.
     */
    public void setSelectedPosition(int selectdPosition) {
        this.selectedPosition = selectdPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberPriceViewHolder viewHolder;

        // A new row is inflated, and its child views are looked up once and cached in the tag. A
        // recycled row reuses the cached holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_make_money_member_price, null);
            viewHolder = new MemberPriceViewHolder();
            viewHolder.priceView = (TextView) convertView.findViewById(R.id.price);
            viewHolder.memberMonthView = (TextView) convertView.findViewById(R.id.member_month);
            viewHolder.explanationView = (TextView) convertView.findViewById(R.id.explanation);
            viewHolder.selectBox = (CheckBox) convertView.findViewById(R.id.sel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MemberPriceViewHolder) convertView.getTag();
        }

        MemberPrice price = getItem(position);
        // Shows the price with a currency sign in front. The explanation line fills the
        // day_max_make_money_format string with the option's highestMoney.
        viewHolder.priceView.setText("￥" + price.price);
        viewHolder.explanationView.setText(String.format(getContext().getResources().getString(R.string.day_max_make_money_format), price.highestMoney));
        viewHolder.memberMonthView.setText(price.months + "个月");
        viewHolder.selectBox.setChecked(selectedPosition == position);
        return convertView;
    }

    public class MemberPriceViewHolder {
        TextView priceView;
        TextView memberMonthView;
        TextView explanationView;
        public CheckBox selectBox;
    }

}
