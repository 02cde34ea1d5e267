/*
 * Shows the messages of one chat session in a RecyclerView, with a separate row layout and
 * ViewHolder for each message kind. getItemViewType maps a message to a type code,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it: avatar, optional
 * time stamp, a left or right alignment depending on whether the message was sent or received, and
 * the payload. The ViewHolders read the row's message from the shared messages list by adapter
 * position and route clicks to profile, resend, menu, preview, playback or detail screens. Resend
 * and delete change the list and notify the adapter. The static playingPosition links voice
 * playback to the row that animates.
 */
package com.calnelin.miyuan.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.MyApplication;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.DatingDetailedActivity;
import com.calnelin.miyuan.activity.LocationDetailActivity;
import com.calnelin.miyuan.activity.MemberCenterActivity;
import com.calnelin.miyuan.activity.MyProfileActivity;
import com.calnelin.miyuan.activity.PhotoViewActivity;
import com.calnelin.miyuan.activity.ProfileActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.MessageStore;
import com.calnelin.miyuan.im.IMessageHelper;
import com.calnelin.miyuan.im.model.IMessage;
import com.calnelin.miyuan.material.widget.CircularProgress;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.AudioPlayer;
import com.calnelin.miyuan.preference.DateUtil;
import com.calnelin.miyuan.preference.DisplayUtil;
import com.calnelin.miyuan.preference.EmojiHelper;
import com.calnelin.miyuan.preference.PreferenceHelper;
import com.calnelin.miyuan.ui.feedback.ToastUtil;
import com.calnelin.miyuan.ui.widget.VoicePlayAnimView;
import com.yuntongxun.ecsdk.ECMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Type codes used throughout: 0 text, 1 image, 2 voice, 3 location, 4 sticker, 5 tag, 6 voice
 * call, 7 locked, 8 dating. These follow the holders created in onCreateViewHolder. Every bind
 * resets the visibility it toggles, because rows are recycled across messages.
 */
public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held only so appendMessage can scroll to the newly added last row.
     */
    private RecyclerView recyclerView;
    /**
     * Labels of the menu being shown. showMessageMenu fills this field and its click listener
     * reads it back, so the array passed to the dialog and the one indexed by the listener are the
     * same.
     */
    private String[] menuItems;
    /**
     * The caller's list itself, not a copy. Removals in the delete and resend paths and additions
     * in appendMessage change that list directly.
     */
    private List<IMessage> messages;
    private ArrayList<String> timeShownIds;
    /**
     * Written as a string into recipients and sessionId of a message before it is sent again.
     */
    private int sessionId;

    /**
     * Adapter position of the voice message that is playing, or -1 when none is playing. Because
     * the field is static, every adapter instance shares it. onBindViewHolder starts the play
     * animation on the row whose position matches.
     */
    public static int playingPosition = -1;

    public MessageAdapter(List<IMessage> messages, RecyclerView recyclerView, int sessionId) {
        this.messages = messages;
        timeShownIds = new ArrayList<>();
        this.recyclerView = recyclerView;
        this.sessionId = sessionId;
    }

    /**
     * Sets the view's layout size so an image of width by height fits the bubble. The limit is the
     * screen width minus the bubble margin, plus the fail icon's width when the send failed. The
     * height limit is 1.216 times that width. Example: a 1080 px screen with a 200 px margin gives
     * a limit of 880 by 1070. A 2000x1000 image overshoots more in width, so it becomes 880 by
     * (int)(880/2000*1000) = 440.
     */
    private void resizeImage(int width, int height, View imageView, boolean isFailed) {
        float imageMaxWidth = AppConfig.getContext().getResources().getDimension(R.dimen.chat_item_lay_width);

        if (isFailed) {
            imageMaxWidth += AppConfig.getContext().getResources().getDimension(R
                    .dimen.message_send_fail_img_wh);
        }

        int maxWidth = (int) (DisplayUtil.getScreenWidth(AppConfig.getContext()) - imageMaxWidth);
        // The height cap follows the width cap: (int)(880 * 1.216) = 1070.
        int maxHeight = (int) (maxWidth * 1.216);
        // Scale to fit the bubble, keeping the aspect ratio of the original size
        if ((width - maxWidth) > (height - maxHeight)) {
            maxWidth = width > maxWidth ? maxWidth : width;
            maxHeight = (int) ((double) maxWidth / width * height);
        } else {
            maxHeight = height > maxHeight ? maxHeight : height;
            maxWidth = (int) ((double) maxHeight / height * width);
        }

        // Lift small results so the shorter side reaches the minimum and the longer side scales
        // with it. This step can push the longer side past the cap computed above.
        float minDimension = AppConfig.getContext().getResources().getDimension(R
                .dimen.chat_img_min_width_height);
        // Example with a minimum of 100: a 1000x50 image first becomes 880x44. Since 44 < 100 and
        // width > height, the width becomes (int)(880*100/44) = 2000 and the height becomes 100.
        if (minDimension > maxWidth || minDimension > maxHeight) {
            if (maxWidth > maxHeight) {
                maxWidth = (int) (maxWidth * ((double) minDimension / maxHeight));
                maxHeight = (int) minDimension;
            } else {
                maxHeight = (int) (maxHeight * ((double) minDimension / maxWidth));
                maxWidth = (int) minDimension;
            }
        }

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = maxWidth;
        layoutParams.height = maxHeight;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Sends the viewer's own messages to their own profile screen. Any other sender goes to the
     * public profile screen, with the sender's uid passed as "user_id".
     */
    private void openProfile(Context context, IMessage message) {
        // The platform account (uid 8000) has no profile page
        if (message.uid != 8000) {
            Intent intent = new Intent();
            if (message.uid == AppConfig.getUser().uid) {
                intent.setClass(context, MyProfileActivity.class);
            } else {
                intent.setClass(context, ProfileActivity.class);
                intent.putExtra("user_id", message.uid);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Asks before resending a message whose send failed. On confirm, the stored record and the
     * list row are removed, and the message is sent again through IMessageHelper by its type. The
     * returned id and the current user's avatar, nickname and uid are written into the same
     * object, which is then appended as the last row.
     */
    private void showResendDialog(Context context, final IMessage message, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.resend_message_tips);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.resend, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MessageStore.deleteMessage(message.id);
                messages.remove(message);
                // pos is the position captured when the fail icon was clicked. Removing by object
                // above and notifying by this index only agree while the row has not moved since
                // then.
                notifyItemRemoved(pos);

                message.recipients = String.valueOf(sessionId);
                message.sessionId = String.valueOf(sessionId);
                // Stays 0 when msgType is none of 0 to 4, because no send call runs for those
                // types.
                long messageId = 0;

                switch (message.msgType) {
                    case 0:
                        messageId = IMessageHelper.sendMessage(message);
                        break;
                    case 1:
                        messageId = IMessageHelper.sendImageMessage(message);
                        break;
                    case 2:
                        messageId = IMessageHelper.sendVoiceMessage(message);
                        break;
                    case 3:
                        messageId = IMessageHelper.sendLocationMessage(message);
                        break;
                    case 4:
                        messageId = IMessageHelper.sendStickerMessage(message);
                        break;
                }

                // The long id from the send helper is narrowed to int here, because IMessage.id is
                // stored as an int.
                message.id = (int) messageId;
                message.faceUrl = AppConfig.getUser().avatarUrl;
                message.nickname = AppConfig.getUser().nickname;
                message.uid = AppConfig.getUser().uid;
                appendMessage(message);
            }
        });
        builder.show();
    }

    /**
     * Puts the avatar on the right and the content to its left for messages the user sent. Each
     * rule is set and its opposite is cleared with 0, because a recycled row may still carry the
     * receive alignment.
     */
    private void alignSendLayout(ImageView imageView, View contentView) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView
                .getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        imageView.setLayoutParams(layoutParams);
        layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.portrait);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        contentView.setLayoutParams(layoutParams);
    }

    /**
     * Mirror of alignSendLayout for received messages: avatar on the left, content to its right,
     * with the send-side rules cleared.
     */
    private void alignReceiveLayout(ImageView imageView, View contentView) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView
                .getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        imageView.setLayoutParams(layoutParams);
        layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.portrait);
        layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
        contentView.setLayoutParams(layoutParams);
    }

    /**
     * status holds the ordinal of ECMessage.MessageStatus. This method only makes views visible,
     * so callers hide both views first. Callers that pass a null progress bar show nothing while
     * the message is sending; only the text row supplies one.
     */
    private void updateSendStatus(CircularProgress progressBar, ImageView failImage, int
            status) {
        if (status == ECMessage.MessageStatus.SENDING.ordinal() && progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        } else if (status == ECMessage.MessageStatus.FAILED.ordinal() && failImage != null) {
            failImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label is hidden first so a recycled row that showed a time does not keep it when this
     * message needs none.
     */
    private void showTime(TextView chatTimeText, long showTime, boolean isShowTime) {
        chatTimeText.setVisibility(View.GONE);

        if (isShowTime) {
            chatTimeText.setVisibility(View.VISIBLE);
            chatTimeText.setText(DateUtil.formatTime(showTime, 3).trim());
        }
    }

    private void loadAvatar(SimpleDraweeView avatarView, String faceUrl, int msgUid) {
        String avatarUrl = ImageUrls.getOssImageUrl(faceUrl);
        // The platform account uses the bundled avatar resource
        Uri uri = msgUid == 8000 ? Uri.parse("res://" + AppConfig
                .getPackageName() + "/" + R.mipmap.ic_team_avatar) : Uri.parse(avatarUrl);
        avatarView.setImageURI(uri);
    }

    /**
     * The first row always gets a stamp. Example of the three-minute rule: after a message at
     * 10:00:00, one at 10:02:59 differs by 179000 ms and gets no stamp, while one at 10:03:00
     * differs by exactly 180000 ms and gets one.
     */
    private boolean needsTimeStamp(int position, IMessage message) {
        boolean needStamp = false;

        if (position == 0) {
            needStamp = true;
        }

        // Show the time again when three minutes or more passed since the previous message
        if (position != 0) {
            // position is not 0 here, so position - 1 is a valid index.
            IMessage lastMessage = messages.get(position - 1);
            if (timeShownIds.contains(message.id) || ((message.createTime - lastMessage.createTime) >= 180000L)) {
                needStamp = true;
            }
        }
        return needStamp;
    }

    /**
     * voiceCallStatus 0 to 3 picks a string from the viewer's side: the sender sees wording about
     * the other party, and the receiver sees wording about their own action. Status 3 formats
     * voiceCallDuration into voip_call_duration for both sides. Any other value leaves the text
     * empty.
     */
    private void setCallStatusText(Context context, TextView textView, IMessage message) {
        String status = "";

        if (message.isSend) {
            if (message.voiceCallStatus == 0) {
                status = context.getResources().getString(R.string.voip_opposite_not_answer);
            } else if (message.voiceCallStatus == 1) {
                status = context.getResources().getString(R.string.voip_already_cancel);
            } else if (message
                    .voiceCallStatus == 2) {
                status = context.getResources().getString(R.string.voip_opposite_refuse);
            } else if (message
                    .voiceCallStatus == 3) {
                status = String.format(context.getResources().getString(R.string
                        .voip_call_duration), message.voiceCallDuration);
            }
        } else {
            if (message.voiceCallStatus == 0) {
                status = context.getResources().getString(R.string.voip_not_answer);
            } else if (message.voiceCallStatus == 1) {
                status = context.getResources().getString(R.string.voip_opposite_cancel);
            } else if (message
                    .voiceCallStatus == 2) {
                status = context.getResources().getString(R.string.voip_already_refuse);
            } else if (message
                    .voiceCallStatus == 3) {
                status = String.format(context.getResources().getString(R.string
                        .voip_call_duration), message.voiceCallDuration);
            }
        }

        textView.setText(status);
    }

    /**
     * Builds the long-press menu for the message's type: copy and delete for text; only delete for
     * image, location, sticker and voice call; and a playback toggle plus delete for voice. The
     * chosen item is recognised by comparing its label with the string resources, not by its
     * index.
     */
    private void showMessageMenu(final IMessage message, final Context context, final int position) {
        switch (message.msgType) {
            case 0:
                menuItems = new String[]{context.getResources().getString(R.string
                        .copy), context.getResources().getString(R.string.delete)};
                break;
            case 1:
            case 3:
            case 4:
                menuItems = new String[]{context.getResources().getString(R.string
                        .delete)};
                break;
            case 2:
                // The voice item offers the mode not in use: when earpiece playback is on it shows
                // speaker_play, which turns it off, and when it is off it shows earpiece_play,
                // which turns it on.
                menuItems = new String[]{PreferenceHelper.isEarpiecePlayVoice(context) ?
                        context.getResources().getString(R.string.speaker_play) : context
                        .getResources().getString(R.string.earpiece_play), context
                        .getResources().getString(R.string.delete)};
                break;
            case 6:
                menuItems = new String[]{context.getResources().getString(R.string
                        .delete)};
                break;
        }

        new AlertDialog.Builder(context).setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                String item = menuItems[pos];
                if (item.equals(context.getResources().getString(R.string.copy))) {
                    copyToClipboard(message.content);
                } else if (item.equals(context.getResources().getString(R.string.delete))) {
                    // Deletes from storage by id, then removes the row by the position captured
                    // when the long press happened.
                    MessageStore.deleteMessage(message.id);
                    messages.remove(position);
                    notifyItemRemoved(position);
                } else if (item.equals(context.getResources().getString(R.string
                        .speaker_play))) {
                    PreferenceHelper.setEarpiecePlayVoice(context, false);
                } else if (item.equals(context.getResources().getString(R.string
                        .earpiece_play))) {
                    PreferenceHelper.setEarpiecePlayVoice(context, true);
                }
            }
        }).show();
    }

    /**
     * Uses the application context, so it does not depend on the row's Activity. The clip label is
     * the chat_message string, and a toast confirms the copy.
     */
    private static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) MyApplication
                .getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(MyApplication.getInstance()
                .getResources().getString(R.string.chat_message), text);
        clipboard.setPrimaryClip(clip);
        ToastUtil.showToast(R.string.success_copy);
    }

    /**
     * The insert is notified at the new last index before scrolling, so the RecyclerView knows
     * about the row when it scrolls to it.
     */
    private void appendMessage(IMessage message) {
        messages.add(message);
        notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(getItemCount() - 1);
    }

    // Called when a voice call message is clicked; does nothing for now
    public void onVoiceCallClicked() {
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch below repeats the common steps for its row type: hide the views that depend
        // on state, load the avatar, apply the time stamp rule, set the send status and alignment,
        // and then fill the payload.
        IMessage message = messages.get(position);
        boolean isShowTime = needsTimeStamp(position, message);

        if (holder instanceof TextViewHolder) {
            TextViewHolder textViewHolder = (TextViewHolder) holder;
            textViewHolder.progressBar.setVisibility(View.GONE);
            textViewHolder.sendFailIcon.setVisibility(View.GONE);
            textViewHolder.nicknameText.setVisibility(View.INVISIBLE);
            // Emoji codes in the content are replaced first, and the result is parsed as HTML,
            // with EmojiHelper.emojiGetter supplying the images.
            textViewHolder
                    .messageText
                    .setText(Html.fromHtml(EmojiHelper.replaceEmoji(
                            message.content), EmojiHelper.emojiGetter, null));
            loadAvatar(textViewHolder.avatarImage, message.faceUrl, message.uid);
            showTime(textViewHolder.chatTimeText, message.createTime, isShowTime);

            if (message.isSend) {
                updateSendStatus(textViewHolder.progressBar, textViewHolder.sendFailIcon,
                        message.status);
                textViewHolder.messageText.setBackgroundResource(R.drawable.right_bubble_selector);
                textViewHolder.messageText.setTextColor(Color.WHITE);
                alignSendLayout(textViewHolder.avatarImage, textViewHolder.contentLayout);
            } else {
                textViewHolder.messageText.setBackgroundResource(R.drawable.left_bubble_selector);
                textViewHolder.messageText.setTextColor(Color.BLACK);
                alignReceiveLayout(textViewHolder.avatarImage, textViewHolder
                        .contentLayout);
            }
        } else if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            imageViewHolder.sendFailIcon.setVisibility(View.GONE);
            imageViewHolder.progressBar.setVisibility(View.GONE);
            imageViewHolder.progressText.setVisibility(View.GONE);
            imageViewHolder.nicknameText.setVisibility(View.INVISIBLE);
            loadAvatar(imageViewHolder.avatarImage, message.faceUrl, message.uid);
            showTime(imageViewHolder.chatTimeText, message.createTime, isShowTime);
            // The failure flag widens the margin inside resizeImage so the fail icon fits beside
            // the image.
            resizeImage(message.imgW, message.imgH, imageViewHolder.imageView, message.status ==
                    ECMessage.MessageStatus
                            .FAILED.ordinal());

            if (message.isSend) {
                updateSendStatus(null, imageViewHolder.sendFailIcon, message.status);
                alignSendLayout(imageViewHolder.avatarImage, imageViewHolder.contentLayout);
            } else {
                alignReceiveLayout(imageViewHolder.avatarImage, imageViewHolder
                        .contentLayout);
            }

            // A local file is shown first when its path is set and the file exists. GIFs get a
            // controller with autoplay so they animate. A received image without a local file
            // falls back to fileUrl. A sent image without a local file gets no new image set here.
            if (!TextUtils.isEmpty(message.localPath) && (new File(message.localPath).exists())) {
                String imageUrl = "file://" + message.localPath;
                if (message.isGif) {
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setAutoPlayAnimations(true)
                            .setUri(Uri.parse(imageUrl))
                            .build();
                    imageViewHolder.imageView.setController(controller);
                } else {
                    imageViewHolder.imageView.setImageURI(Uri.parse(imageUrl));
                }
            } else if (!message.isSend && !TextUtils.isEmpty(message.fileUrl)) {
                imageViewHolder.imageView.setImageURI(Uri.parse(message.fileUrl));
            }
        } else if (holder instanceof LocationViewHolder) {
            LocationViewHolder locationViewHolder = (LocationViewHolder) holder;
            locationViewHolder.sendFailIcon.setVisibility(View.GONE);
            locationViewHolder.nicknameText.setVisibility(View.INVISIBLE);
            loadAvatar(locationViewHolder.avatarImage, message.faceUrl, message.uid);
            showTime(locationViewHolder.chatTimeText, message.createTime, isShowTime);

            if (message.isSend) {
                updateSendStatus(null, locationViewHolder.sendFailIcon, message.status);
                alignSendLayout(locationViewHolder.avatarImage, locationViewHolder.contentLayout);
            } else {
                alignReceiveLayout(locationViewHolder.avatarImage, locationViewHolder
                        .contentLayout);
            }

            // The fixed map size in pixels is used both as the input to resizeImage and as the
            // size parameter of the static map request, so the requested image keeps the size the
            // layout starts from.
            int w = (int) holder.itemView.getResources().getDimension(R.dimen.location_img_w);
            int h = (int) holder.itemView.getResources().getDimension(R.dimen.location_img_h);
            resizeImage(w, h, locationViewHolder.mapImage, message.status ==
                    ECMessage.MessageStatus
                            .FAILED.ordinal());
            // The static map request takes longitude first, then latitude, with zoom 17 and a size
            // of w*h.
            String url = "http://restapi.amap.com/v3/staticmap?location=" + message.longitude +
                    "," + message.latitude + "&zoom=17&size=" + w + "*" + h + "&key=YOUR_AMAP_KEY";
            locationViewHolder.mapImage.setImageURI(Uri.parse(url));
            locationViewHolder.locationInfoText.setText(message.address);
        } else if (holder instanceof VoiceViewHolder) {
            VoiceViewHolder voiceViewHolder = (VoiceViewHolder) holder;
            voiceViewHolder.sendFailIcon.setVisibility(View.GONE);
            voiceViewHolder.nicknameText.setVisibility(View.INVISIBLE);
            loadAvatar(voiceViewHolder.avatarImage, message.faceUrl, message.uid);
            showTime(voiceViewHolder.chatTimeText, message.createTime, isShowTime);
            voiceViewHolder.unreadDot.setVisibility(View.GONE);
            // The duration is shown followed by a double quote character as its unit mark.
            voiceViewHolder.voiceView.setText(message.duration + "\"");

            if (message.isSend) {
                updateSendStatus(null, voiceViewHolder.sendFailIcon, message.status);
                // The play icon sits at the bubble's outer edge: on the right for sent messages
                // and on the left for received ones. setVoiceFrom is passed true only for received
                // messages.
                voiceViewHolder.voiceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R
                        .mipmap.right_voice_node_play03, 0);
                voiceViewHolder.voiceView.setTextColor(Color.WHITE);
                voiceViewHolder.voiceView.setVoiceFrom(false);
                voiceViewHolder.voiceView.setBackgroundResource(R.drawable.right_bubble_selector);
                alignSendLayout(voiceViewHolder.avatarImage, voiceViewHolder.contentLayout);
            } else {
                voiceViewHolder.voiceView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap
                        .left_voice_node_play03, 0, 0, 0);
                voiceViewHolder.voiceView.setTextColor(Color.BLACK);
                voiceViewHolder.voiceView.setVoiceFrom(true);
                voiceViewHolder.voiceView.setBackgroundResource(R.drawable.left_bubble_selector);
                alignReceiveLayout(voiceViewHolder.avatarImage, voiceViewHolder
                        .contentLayout);
                // Only received messages can show the unread dot. The dot was hidden above, so a
                // recycled row does not keep it.
                if (!message.voiceIsRead) {
                    voiceViewHolder.unreadDot.setVisibility(View.VISIBLE);
                }
            }

            // This bind only starts the animation. The voice click handler calls notifyItemChanged
            // on the old and new playing rows so they are bound again.
            if (playingPosition == position) {
                voiceViewHolder.voiceView.startVoiceAnimation();
            }
        } else if (holder instanceof StickerViewHolder) {
            StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
            stickerViewHolder.sendFailIcon.setVisibility(View.GONE);
            stickerViewHolder.nicknameText.setVisibility(View.INVISIBLE);
            loadAvatar(stickerViewHolder.avatarImage, message.faceUrl, message.uid);
            showTime(stickerViewHolder.chatTimeText, message.createTime, isShowTime);

            if (message.isSend) {
                updateSendStatus(null, stickerViewHolder.sendFailIcon, message.status);
                alignSendLayout(stickerViewHolder.avatarImage, stickerViewHolder
                        .contentLayout);
            } else {
                alignReceiveLayout(stickerViewHolder.avatarImage, stickerViewHolder
                        .contentLayout);
            }

            // An animated sticker URI takes priority and gets an autoplaying controller. Otherwise
            // the static sticker URI is loaded. Both are appended to the same base address.
            if (!TextUtils.isEmpty(message.stickerAnimatedUri)) {
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setAutoPlayAnimations(true)
                        .setUri(Uri.parse("http://static.example/" +
                                message.stickerAnimatedUri))
                        .build();
                stickerViewHolder.stickerImage.setController(controller);
            } else {
                stickerViewHolder.stickerImage.setImageURI(Uri.parse("http://static.example/" +
                        message.stickerUri));
            }
        } else if (holder instanceof TagViewHolder) {
            TagViewHolder tagViewHolder = (TagViewHolder) holder;
            // Only tag type 1 is given text and the theme colour here. Its click opens the member
            // center.
            if (message.tagType == 1) {
                tagViewHolder.tagText.setTextColor(tagViewHolder.itemView.getResources().getColor(R.color.theme_primary));
                tagViewHolder.tagText.setText(R.string.chat_no_member_tag_content);
            }
        } else if (holder instanceof VoiceCallViewHolder) {
            VoiceCallViewHolder voiceCallViewHolder = (VoiceCallViewHolder) holder;
            voiceCallViewHolder.nicknameText.setVisibility(View.INVISIBLE);
            loadAvatar(voiceCallViewHolder.avatarImage, message.faceUrl, message.uid);
            showTime(voiceCallViewHolder.chatTimeText, message.createTime, isShowTime);

            if (message.isSend) {
                voiceCallViewHolder.messageText.setBackgroundResource(R.drawable.right_bubble_selector);
                voiceCallViewHolder.messageText.setTextColor(Color.WHITE);
                alignSendLayout(voiceCallViewHolder.avatarImage, voiceCallViewHolder
                        .contentLayout);
                voiceCallViewHolder
                        .messageText
                        .setCompoundDrawablesWithIntrinsicBounds(
                                R.mipmap.voip_voice_call_white, 0, 0, 0);
            } else {
                voiceCallViewHolder.messageText.setBackgroundResource(R.drawable.left_bubble_selector);
                voiceCallViewHolder.messageText.setTextColor(Color.BLACK);
                alignReceiveLayout(voiceCallViewHolder.avatarImage, voiceCallViewHolder
                        .contentLayout);
                voiceCallViewHolder
                        .messageText
                        .setCompoundDrawablesWithIntrinsicBounds(R.mipmap
                                .voip_voice_call, 0, 0, 0);
            }

            // The context is taken from the row view so that string lookups use that view's
            // resources.
            setCallStatusText(voiceCallViewHolder.itemView.getContext(), voiceCallViewHolder.messageText,
                    message);
        } else if (holder instanceof LockingViewHolder) {
            LockingViewHolder lockingViewHolder = (LockingViewHolder) holder;
            lockingViewHolder.nicknameText.setVisibility(View.INVISIBLE);
            loadAvatar(lockingViewHolder.avatarImage, message.faceUrl, message.uid);
            showTime(lockingViewHolder.chatTimeText, message.createTime, isShowTime);
            // The tip depends on the type of the hidden message: sticker type 4 gets the sticker
            // wording, and every other type gets the text wording.
            if (message.msgType == 4) {
                lockingViewHolder.tipsText.setText(R.string.locking_sticker_tips);
            } else {
                lockingViewHolder.tipsText.setText(R.string.locking_text_tips);
            }
        } else if (holder instanceof DatingViewHolder) {
            DatingViewHolder datingViewHolder = (DatingViewHolder) holder;
            datingViewHolder.nicknameText.setVisibility(View.INVISIBLE);
            loadAvatar(datingViewHolder.avatarImage, message.faceUrl, message.uid);
            showTime(datingViewHolder.chatTimeText, message.createTime, isShowTime);

            // Uses the location width with its own dating height. The map is built the same way as
            // in the location row.
            int w = (int) holder.itemView.getResources().getDimension(R.dimen.location_img_w);
            int h = (int) holder.itemView.getResources().getDimension(R.dimen.location_dating_img_h);
            resizeImage(w, h, datingViewHolder.mapImage, message.status ==
                    ECMessage.MessageStatus
                            .FAILED.ordinal());
            String url = "http://restapi.amap.com/v3/staticmap?location=" + message.longitude +
                    "," + message.latitude + "&zoom=17&size=" + w + "*" + h + "&key=YOUR_AMAP_KEY";
            datingViewHolder.mapImage.setImageURI(Uri.parse(url));
            datingViewHolder.addressText.setText(String.format(AppConfig.getContext()
                    .getResources().getString(R.string.address_format), message.address));
            datingViewHolder.projectText.setText(String.format(AppConfig.getContext()
                    .getResources().getString(R.string.dating_theme_format),
                    message.datingProject));
            // datingTime is used as epoch milliseconds and is formatted to minutes with
            // DateUtil.dateMinuteFormat.
            datingViewHolder.timeText.setText(DateUtil.formatDate(new Date(message.datingTime), DateUtil.dateMinuteFormat));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // When the lock does not apply, the message's own msgType is the view type, so msgType
        // values must stay within the cases of onCreateViewHolder.
        IMessage message = messages.get(position);
        // Locked incoming messages are shown as the locking item to non-members
        return message.isLocking && !message.isSend && !AppConfig.getUser().isMember ? 7 : messages.get(position).msgType;
    }

    /**
     * Inflates the row layout for each type code with attachToRoot false, so the RecyclerView
     * attaches the view itself. A code outside 0 to 8 returns null.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0:
                holder = new TextViewHolder(LayoutInflater.from(parent
                        .getContext()).inflate(R.layout.item_imessage_text, parent, false));
                break;
            case 1:
                holder = new ImageViewHolder(LayoutInflater.from(parent
                        .getContext()).inflate(R.layout.item_imessage_image, parent, false));
                break;
            case 2:
                holder = new VoiceViewHolder(LayoutInflater.from(parent
                        .getContext()).inflate(R.layout.item_imessage_voice, parent, false));
                break;
            case 3:
                holder = new LocationViewHolder(LayoutInflater.from(parent
                        .getContext()).inflate(R.layout.item_imessage_location, parent, false));
                break;
            case 4:
                holder = new StickerViewHolder(LayoutInflater.from(parent
                        .getContext()).inflate(R.layout.item_imessage_sticker, parent, false));
                break;
            case 5:
                holder = new TagViewHolder(LayoutInflater.from(parent
                        .getContext()).inflate(R.layout.item_imessage_tag, parent, false));
                break;
            case 6:
                holder = new VoiceCallViewHolder(LayoutInflater.from(parent
                        .getContext()).inflate(R.layout.item_imessage_voice_call, parent, false));
                break;
            case 7:
                holder = new LockingViewHolder(LayoutInflater.from(parent
                        .getContext()).inflate(R.layout.item_imessage_locking, parent, false));
                break;
            case 8:
                holder = new DatingViewHolder(LayoutInflater.from(parent
                        .getContext()).inflate(R.layout.item_imessage_dating, parent, false));
                break;
        }
        return holder;
    }

    /**
     * Row for plain text. A click on the avatar opens the profile, a click on the fail icon offers
     * a resend, and a long press on the text opens the menu.
     */
    public class TextViewHolder extends RecyclerView.ViewHolder implements View
            .OnClickListener, View.OnLongClickListener {
        TextView messageText;
        TextView chatTimeText;
        SimpleDraweeView avatarImage;
        TextView nicknameText;
        LinearLayout contentLayout;
        CircularProgress progressBar;
        ImageView sendFailIcon;

        public TextViewHolder(View view) {
            super(view);
            chatTimeText = (TextView) view.findViewById(R.id.chat_time);
            messageText = (TextView) view.findViewById(R.id.message_text);
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.portrait);
            nicknameText = (TextView) view.findViewById(R.id.nickname);
            contentLayout = (LinearLayout) view.findViewById(R.id.message_content_lay);
            progressBar = (CircularProgress) view.findViewById(R.id.progress_bar);
            sendFailIcon = (ImageView) view.findViewById(R.id.message_send_fail);

            avatarImage.setOnClickListener(this);
            sendFailIcon.setOnClickListener(this);
            messageText.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position is read at click time, not when the holder was bound.
            // NO_POSITION means the row is being removed or its position is not known yet, so the
            // click is ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            IMessage message = messages.get(position);

            switch (v.getId()) {
                case R.id.portrait:
                    MessageAdapter.this.openProfile(v.getContext(), message);
                    break;
                case R.id.message_send_fail:
                    showResendDialog(v.getContext(), message, position);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            IMessage message = messages.get(position);
            showMessageMenu(message, v.getContext(), position);
            return true;
        }
    }

    /**
     * Row for an image. A tap opens the full-screen viewer, a long press opens the menu, and the
     * avatar and fail icon behave as in the text row.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        TextView chatTimeText;
        SimpleDraweeView avatarImage;
        TextView nicknameText;
        ImageView sendFailIcon;
        SimpleDraweeView imageView;
        LinearLayout contentLayout;
        CircularProgress progressBar;
        TextView progressText;

        public ImageViewHolder(View view) {
            super(view);
            chatTimeText = (TextView) view.findViewById(R.id.chat_time);
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.portrait);
            contentLayout = (LinearLayout) view.findViewById(R.id.message_content_lay);
            nicknameText = (TextView) view.findViewById(R.id.nickname);
            sendFailIcon = (ImageView) view.findViewById(R.id.message_send_fail);
            imageView = (SimpleDraweeView) view.findViewById(R.id.message_img);
            progressBar = (CircularProgress) view.findViewById(R.id.progress_bar);
            progressText = (TextView) view.findViewById(R.id.progress_value);

            imageView.setOnClickListener(this);
            avatarImage.setOnClickListener(this);
            sendFailIcon.setOnClickListener(this);
            imageView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            IMessage message = messages.get(position);

            switch (v.getId()) {
                case R.id.portrait:
                    MessageAdapter.this.openProfile(v.getContext(), message);
                    break;
                case R.id.message_send_fail:
                    showResendDialog(v.getContext(), message, position);
                    break;
                case R.id.message_img:
                    // PhotoViewActivity receives the chosen address as "image_url".
                    Intent intent = new Intent();
                    intent.setClass(v.getContext(), PhotoViewActivity.class);
                    // As in the row: a received image with no local file is shown from its
                    // remote address.
                    String imageUrl = "file://" + message.localPath;
                    if ((TextUtils.isEmpty(message.localPath) || !new File(message.localPath).exists())
                            && !message.isSend && !TextUtils.isEmpty(message.fileUrl)) {
                        imageUrl = message.fileUrl;
                    }
                    intent.putExtra("image_url", imageUrl);
                    v.getContext().startActivity(intent);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            IMessage message = messages.get(position);
            showMessageMenu(message, v.getContext(), position);
            return true;
        }
    }

    /**
     * Row for a shared location. A tap on the map opens LocationDetailActivity with latitude and
     * longitude; the map also handles the long-press menu.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        TextView chatTimeText;
        SimpleDraweeView avatarImage;
        TextView nicknameText;
        ImageView sendFailIcon;
        SimpleDraweeView mapImage;
        LinearLayout contentLayout;
        TextView locationInfoText;

        public LocationViewHolder(View view) {
            super(view);
            chatTimeText = (TextView) view.findViewById(R.id.chat_time);
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.portrait);
            contentLayout = (LinearLayout) view.findViewById(R.id.message_content_lay);
            nicknameText = (TextView) view.findViewById(R.id.nickname);
            sendFailIcon = (ImageView) view.findViewById(R.id.message_send_fail);
            mapImage = (SimpleDraweeView) view.findViewById(R.id.location_img);
            locationInfoText = (TextView) view.findViewById(R.id.location_info);

            avatarImage.setOnClickListener(this);
            sendFailIcon.setOnClickListener(this);
            mapImage.setOnLongClickListener(this);
            mapImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            IMessage message = messages.get(position);

            switch (v.getId()) {
                case R.id.location_img:
                    Intent intent = new Intent();
                    intent.setClass(v.getContext(), LocationDetailActivity.class);
                    intent.putExtra("latitude", message.latitude);
                    intent.putExtra("longitude", message.longitude);
                    v.getContext().startActivity(intent);
                    break;
                case R.id.portrait:
                    MessageAdapter.this.openProfile(v.getContext(), message);
                    break;
                case R.id.message_send_fail:
                    showResendDialog(v.getContext(), message, position);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            IMessage message = messages.get(position);
            showMessageMenu(message, v.getContext(), position);
            return true;
        }
    }

    /**
     * Row for a voice message. A tap toggles playback, and a long press opens the menu, which
     * includes the speaker/earpiece switch.
     */
    public class VoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        TextView chatTimeText;
        SimpleDraweeView avatarImage;
        TextView nicknameText;
        ImageView sendFailIcon;
        LinearLayout contentLayout;
        VoicePlayAnimView voiceView;
        ImageView unreadDot;

        public VoiceViewHolder(View view) {
            super(view);
            chatTimeText = (TextView) view.findViewById(R.id.chat_time);
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.portrait);
            nicknameText = (TextView) view.findViewById(R.id.nickname);
            sendFailIcon = (ImageView) view.findViewById(R.id.message_send_fail);
            contentLayout = (LinearLayout) view.findViewById(R.id.message_content_lay);
            voiceView = (VoicePlayAnimView) view.findViewById(R.id.voice_message);
            unreadDot = (ImageView) view.findViewById(R.id.unread_dot);

            voiceView.setOnClickListener(this);
            avatarImage.setOnClickListener(this);
            sendFailIcon.setOnClickListener(this);
            voiceView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            IMessage message = messages.get(position);

            switch (v.getId()) {
                case R.id.portrait:
                    MessageAdapter.this.openProfile(v.getContext(), message);
                    break;
                case R.id.message_send_fail:
                    showResendDialog(v.getContext(), message, position);
                    break;
                case R.id.voice_message:
                    // The read state is saved in storage and set on the in-memory message, so the
                    // next bind hides the unread dot.
                    if (!message.voiceIsRead) {
                        MessageStore.markVoiceRead(message.id);
                        message.voiceIsRead = true;
                    }

                    // Rebinds the previously playing row, which can be the same row, before
                    // playback state changes.
                    if (playingPosition != -1) {
                        MessageAdapter.this.notifyItemChanged(playingPosition);
                    }

                    AudioPlayer player = AudioPlayer.getInstance();
                    if (player.isPlaying()) {
                        player.stop();
                    }

                    // A second click on the playing message only stops it
                    if (playingPosition == position) {
                        MessageAdapter.this.notifyItemChanged(playingPosition);
                        playingPosition = -1;
                    } else {
                        // The completion listener reads playingPosition when playback ends, not
                        // when the listener is set, and then clears it.
                        player.setOnPlaybackCompleteListener(new AudioPlayer.OnPlaybackCompleteListener() {
                            @Override
                            public void onComplete() {
                                MessageAdapter.this.notifyItemChanged(playingPosition);
                                playingPosition = -1;
                            }
                        });

                        // The first argument to play is true when the earpiece preference is on,
                        // so the voice setting from the long-press menu takes effect on the next
                        // play.
                        if (PreferenceHelper.isEarpiecePlayVoice(v.getContext())) {
                            player.play(message.localPath, true, false);
                        } else {
                            player.play(message.localPath, false, false);
                        }

                        // The position is recorded before the rebind so onBindViewHolder sees the
                        // match and starts the animation.
                        playingPosition = position;
                        MessageAdapter.this.notifyItemChanged(playingPosition);
                    }
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            IMessage message = messages.get(position);
            showMessageMenu(message, v.getContext(), position);
            return true;
        }
    }

    /**
     * Row for a sticker. The sticker image handles only the long-press menu; taps are handled on
     * the avatar and fail icon.
     */
    public class StickerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        TextView chatTimeText;
        SimpleDraweeView avatarImage;
        TextView nicknameText;
        ImageView sendFailIcon;
        LinearLayout contentLayout;
        SimpleDraweeView stickerImage;

        public StickerViewHolder(View view) {
            super(view);
            chatTimeText = (TextView) view.findViewById(R.id.chat_time);
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.portrait);
            contentLayout = (LinearLayout) view.findViewById(R.id.message_content_lay);
            nicknameText = (TextView) view.findViewById(R.id.nickname);
            sendFailIcon = (ImageView) view.findViewById(R.id.message_send_fail);
            stickerImage = (SimpleDraweeView) view.findViewById(R.id.message_sticker);

            sendFailIcon.setOnClickListener(this);
            stickerImage.setOnLongClickListener(this);
            avatarImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            IMessage message = messages.get(position);

            switch (v.getId()) {
                case R.id.portrait:
                    MessageAdapter.this.openProfile(v.getContext(), message);
                    break;
                case R.id.message_send_fail:
                    MessageAdapter.this.showResendDialog(v.getContext(), message, position);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            IMessage message = messages.get(position);
            MessageAdapter.this.showMessageMenu(message, v.getContext(), position);
            return true;
        }
    }

    /**
     * Row for a tag message. A tap opens the member center only when tagType is 1.
     */
    public class TagViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView tagText;

        public TagViewHolder(View view) {
            super(view);
            tagText = (TextView) view.findViewById(R.id.message_tag);
            tagText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            IMessage message = messages.get(position);

            switch (v.getId()) {
                case R.id.message_tag:
                    if (message.tagType == 1) {
                        Intent intent = new Intent(v.getContext(), MemberCenterActivity.class);
                        v.getContext().startActivity(intent);
                    }
                    break;
            }
        }
    }

    /**
     * Row for a voice call record. A tap goes to onVoiceCallClicked, and a long press opens the
     * menu with delete as its only item.
     */
    public class VoiceCallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        TextView chatTimeText;
        SimpleDraweeView avatarImage;
        LinearLayout contentLayout;
        TextView nicknameText;
        TextView messageText;

        public VoiceCallViewHolder(View view) {
            super(view);
            chatTimeText = (TextView) view.findViewById(R.id.chat_time);
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.portrait);
            contentLayout = (LinearLayout) view.findViewById(R.id.message_content_lay);
            nicknameText = (TextView) view.findViewById(R.id.nickname);
            messageText = (TextView) view.findViewById(R.id.message_text);
            messageText.setOnClickListener(this);
            messageText.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Unlike the other holders, this click does not read the adapter position or the
            // message.
            switch (v.getId()) {
                case R.id.message_text:
                    MessageAdapter.this.onVoiceCallClicked();
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return false;
            IMessage message = messages.get(position);
            showMessageMenu(message, v.getContext(), position);
            return true;
        }
    }

    /**
     * Shown in place of a locked received message when the viewer is not a member. The unlock
     * button opens the member center.
     */
    public class LockingViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView chatTimeText;
        SimpleDraweeView avatarImage;
        TextView nicknameText;
        FancyButton unlockButton;
        TextView tipsText;

        public LockingViewHolder(View view) {
            super(view);
            unlockButton = (FancyButton) view.findViewById(R.id.locking_btn);
            tipsText = (TextView) view.findViewById(R.id.locking_msg_tips);
            unlockButton.setOnClickListener(this);
            chatTimeText = (TextView) view.findViewById(R.id.chat_time);
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.portrait);
            nicknameText = (TextView) view.findViewById(R.id.nickname);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.locking_btn:
                    Intent intent = new Intent(v.getContext(), MemberCenterActivity.class);
                    v.getContext().startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Row for a dating invitation. A tap anywhere on the content opens DatingDetailedActivity with
     * the datingId, plus "send" or "receive" depending on who sent it.
     */
    public class DatingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView chatTimeText;
        SimpleDraweeView avatarImage;
        TextView nicknameText;
        TextView projectText;
        TextView timeText;
        TextView addressText;
        SimpleDraweeView mapImage;
        LinearLayout contentLayout;

        public DatingViewHolder(View view) {
            super(view);
            projectText = (TextView) view.findViewById(R.id.dating_project);
            timeText = (TextView) view.findViewById(R.id.dating_time);
            addressText = (TextView) view.findViewById(R.id.address);
            mapImage = (SimpleDraweeView) view.findViewById(R.id.location_img);
            contentLayout = (LinearLayout) view.findViewById(R.id.message_content_lay);
            contentLayout.setOnClickListener(this);
            chatTimeText = (TextView) view.findViewById(R.id.chat_time);
            avatarImage = (SimpleDraweeView) view.findViewById(R.id.portrait);
            nicknameText = (TextView) view.findViewById(R.id.nickname);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            IMessage message = messages.get(position);
            switch (v.getId()) {
                case R.id.message_content_lay:
                    Intent intent = new Intent(v.getContext(), DatingDetailedActivity.class);
                    intent.putExtra("dating_apply_id", message.datingId);
                    intent.putExtra("type", message.isSend ? "send" : "receive");
                    v.getContext().startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Stops any voice playback from outside the adapter. The playing row is rebound, the shared
     * marker is reset to -1, and then the player is stopped. Any exception is printed and not
     * rethrown, so callers do not need to catch it.
     */
    public void stopVoicePlayback() {
        try {
            if (playingPosition >= 0){
                notifyItemChanged(playingPosition);
            }
            playingPosition = -1;
            AudioPlayer.getInstance().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
