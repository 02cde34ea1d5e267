/*
 * Shows a list of money bills in a RecyclerView, one row per bill with its title, creation time
 * and a signed, colored amount. onCreateViewHolder and onBindViewHolder only forward to
 * createBillViewHolder and bindBillView, which inflate and fill the rows. The list passed in is
 * held by reference and read at each bind.
 */
package com.calnelin.miyuan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelin.miyuan.R;
import com.calnelin.miyuan.model.MakeMoneyBill;
import com.calnelin.miyuan.preference.DateUtil;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class MakeMoneyBillAdapter extends RecyclerView.Adapter {
    /**
     * May be null, in which case the list shows no rows.
     */
    private List<MakeMoneyBill> bills;
    /**
     * Used to look up the color and format-string resources for the amount.
     */
    private Context context;

    public MakeMoneyBillAdapter(Context context, List<MakeMoneyBill> bills) {
        this.bills = bills;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return bills == null ? 0 : bills.size();
    }

    public MakeMoneyBillViewHolder createBillViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_make_money_bill, parent, false);
        return new MakeMoneyBillViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindBillView((MakeMoneyBillViewHolder) holder, position);
    }

    /**
     * Fills a recycled holder from the bill at position. Any exception thrown while filling is
     * printed and swallowed, so one bad bill does not stop the list from drawing.
     */
    public void bindBillView(MakeMoneyBillViewHolder holder, int position) {
        try {
            MakeMoneyBill bill = bills.get(position);
            holder.titleView.setText(bill.title);
            // createTime is read as milliseconds since the epoch, as the Date(long) constructor
            // requires.
            holder.createTimeView.setText(DateUtil.formatDate(new Date(bill.createTime), DateUtil.monthDayTimeFormat));

            // Type 0 shows the amount in red with the add_money format, and type 1 shows it in
            // blue with less_money. Any other type leaves the amount view as the recycled holder
            // last had it. The amount is formatted with one decimal place, so 5 becomes "5.0" and
            // 12.34 becomes "12.3".
            if (bill.billType == 0) {
                holder.moneyView.setTextColor(context.getResources().getColor(R.color.red));
                holder.moneyView.setText(String.format(context.getString(R.string.add_money), new DecimalFormat("0.0").format(bill.money).toString()));
            } else if (bill.billType == 1) {
                holder.moneyView.setTextColor(context.getResources().getColor(R.color.blue));
                holder.moneyView.setText(String.format(context.getString(R.string.less_money), new DecimalFormat("0.0").format(bill.money).toString()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createBillViewHolder(parent, viewType);
    }

    public class MakeMoneyBillViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView createTimeView;
        TextView moneyView;

        public MakeMoneyBillViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.title);
            createTimeView = (TextView) view.findViewById(R.id.create_time);
            moneyView = (TextView) view.findViewById(R.id.money);
        }
    }

}
