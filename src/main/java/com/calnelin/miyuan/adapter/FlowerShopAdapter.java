/*
 * Lists flowers that can be sent to one recipient. Each row's handsel button opens a purchase
 * dialog showing the current user's avatar, the recipient's avatar, the price and the flower
 * image. Confirming dismisses the dialog and then calls onFlowerSelected, an empty method that a
 * subclass can override to act on the choice. The adapter itself listens to the dialog's close
 * button. Both buttons dismiss through the dialog field, which holds the most recently created
 * dialog.
 */
package com.calnelin.miyuan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.model.Flower;
import com.calnelin.miyuan.model.User;
import com.calnelin.miyuan.network.ImageUrls;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class FlowerShopAdapter extends RecyclerView.Adapter<FlowerShopAdapter.FlowerHolder> implements View.OnClickListener{

    /**
     * The context builds the purchase dialog and resolves its strings; the recipient supplies the
     * second avatar in that dialog.
     */
    public FlowerShopAdapter(Context context, List<Flower> flowers, User recipient){
        this.context = context;
        this.flowers = flowers;
        this.recipient = recipient;
    }

    @Override
    public int getItemCount() {
        return flowers == null ? 0: flowers.size();
    }

    @Override
    public FlowerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_flower_shop, parent, false);
        return new FlowerHolder(view);
    }

    @Override
    public void onBindViewHolder(FlowerHolder holder, int position) {
        Flower flower = flowers.get(position);
        // Loaded through the application-wide image loader, from a fixed host plus the flower's
        // image path.
        MyApplication.getInstance().imageLoader.displayImage("http://img.example/" + flower.flowerImg, holder.flowerImage);
        holder.flowerStory.setText(flower.flowerStory);
        holder.flowerName.setText(flower.flowerName);
    }

    /**
     * Builds a new dialog on every call and overwrites the dialog field before showing it.
     */
    private void showFlowerDialog(final Flower flower){
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Inflated without a parent, because the dialog supplies the window the view is placed
            // in.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_flower_buy, null);
            ImageButton close = (ImageButton)view.findViewById(R.id.close_dialog);
            close.setOnClickListener(this);
            Button buy = (Button)view.findViewById(R.id.handsel);
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog field points to this dialog, because it is assigned before
                    // show(); dismissal happens before the hook runs.
                    dialog.dismiss();
                    onFlowerSelected(flower);
                }
            });
            SimpleDraweeView myAvatar = (SimpleDraweeView)view.findViewById(R.id.my_avatar);
            SimpleDraweeView toUserAvatar = (SimpleDraweeView)view.findViewById(R.id.to_user_avatar);
            // The left avatar is the logged-in user from AppConfig; the right one is the recipient
            // passed to the constructor.
            myAvatar.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(AppConfig.getUser().avatarUrl)));
            toUserAvatar.setImageURI(Uri.parse(ImageUrls.getOssImageUrl(recipient.avatarUrl)));
            TextView price = (TextView)view.findViewById(R.id.flower_price);
            // The price is inserted into the flower_price_format string resource.
            price.setText(String.format(context.getResources().getString(R.string.flower_price_format), flower.price));
            ImageView flowerImg = (ImageView)view.findViewById(R.id.flower_img);
            MyApplication.getInstance().imageLoader.displayImage("http://img.example/" + flower.flowerImg, flowerImg);
            builder.setView(view);

            dialog = builder.create();
            // A transparent window background leaves only the inflated layout's own background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called after the buy button closes the dialog; it does nothing here, so a subclass must
     * override it for the purchase to have any effect.
     */
    public void onFlowerSelected(Flower flower){}

    public class FlowerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView flowerImage;
        TextView flowerName, flowerStory;
        FancyButton handselButton;

        public FlowerHolder(View view) {
            super(view);
            flowerImage = (ImageView) view.findViewById(R.id.flower_img);
            flowerName = (TextView) view.findViewById(R.id.flower_name);
            flowerStory = (TextView) view.findViewById(R.id.flower_story);
            handselButton = (FancyButton) view.findViewById(R.id.handsel);
            handselButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int pos = getAdapterPosition();
            // Ignores clicks from a holder that has been removed or is waiting for layout.
            if (pos == RecyclerView.NO_POSITION) return;
            switch (view.getId()){
                case R.id.handsel:
                    showFlowerDialog(flowers.get(pos));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Registered only on the dialog's close button, so the close_dialog case is the one that acts.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.close_dialog:
                dialog.dismiss();
                break;

            default:
                break;
        }
    }

    private Context context;
    private AlertDialog dialog;
    private User recipient;
    /**
     * Public, so other code can read or swap the list; the adapter must then be notified.
     */
    public List<Flower> flowers;
}
