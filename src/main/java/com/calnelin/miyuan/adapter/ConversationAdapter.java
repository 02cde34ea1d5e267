/*
 * Lists chat conversations in a RecyclerView; a tap opens a conversation and a long press offers
 * to delete it. bindHolder fills each ConversationHolder with the nickname, an unread badge capped
 * at 99+, a time, a one-line preview chosen by msgType and an avatar. Text previews are hidden for
 * locked conversations when the current user is not a member. A tap starts ChatActivity and zeroes
 * the unread count. Deleting removes the conversation through ConversationDao and from the shared
 * conversations list, then asks ConversationManager to refresh.
 */
package com.calnelin.miyuan.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.calnelin.miyuan.R;
import com.calnelin.miyuan.activity.ChatActivity;
import com.calnelin.miyuan.app.AppConfig;
import com.calnelin.miyuan.dao.sticker.ConversationDao;
import com.calnelin.miyuan.event.ConversationManager;
import com.calnelin.miyuan.im.model.Conversation;
import com.calnelin.miyuan.network.ImageUrls;
import com.calnelin.miyuan.preference.DateUtil;

import java.util.List;

/**
 * <b>描述: 会话列表适配器 <p/>
 */
public class ConversationAdapter extends RecyclerView.Adapter {

    private List<Conversation> conversations;

    public ConversationAdapter(List<Conversation> conversations) {
        this.conversations = conversations;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return conversations == null ? 0 : conversations.size();
    }

    public ConversationHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conversation, parent, false);
        return new ConversationHolder(view);
    }

    public void bindHolder(ConversationHolder holder, int position) {
        Conversation conversation = conversations.get(position);

        holder.title.setText(conversation.nickname);

        // 未读会话数
        holder.unreadNumber.setVisibility(View.GONE);
        // The badge was hidden just above because holders are recycled; any nonzero count shows it
        // again. Above 99, the number and background are swapped, so 150 shows 99+ on the
        // tips_newmessage_ninetynine background.
        if (conversation.unreadCount != 0) {
            holder.unreadNumber.setVisibility(View.VISIBLE);
            holder.unreadNumber.setText(String.valueOf(conversation.unreadCount));
            holder.unreadNumber.setBackgroundResource(R.mipmap.tips_newmessage);

            if (conversation.unreadCount > 99) {
                holder.unreadNumber.setText("99+");
                holder.unreadNumber.setBackgroundResource(R.mipmap.tips_newmessage_ninetynine);
            }
        }

        // 聊天时间
        if (conversation.createTime <= 0) {
            // A missing time is replaced with the current time and written back into the model, so
            // later binds show the same moment instead of a new one each time.
            conversation.createTime = System.currentTimeMillis();
        }
        holder.updateTime.setText(DateUtil.formatTime(conversation.createTime, 3));

        // 聊天文字颜色
        boolean lock = conversation.isLocking;
        if (lock) {
            // The lock applies only when the current user is not a member: isLocking true with
            // isMember true gives lock false, and the full text is shown.
            lock = !AppConfig.getUser().isMember;
        }

        // The grey colour is set on every bind so that a recycled row does not keep the theme
        // colour of a locked conversation.
        holder.content.setTextColor(AppConfig.getContext().getResources().getColor(android.R.color.darker_gray));
        if (lock) { // 如果会话锁
            holder.content.setTextColor(AppConfig.getContext().getResources().getColor(R.color.theme_primary));
        }

        // 聊天内容
        switch (conversation.msgType) {
            // Only text messages (type 0) honour the lock, showing a placeholder instead of the
            // content. The other listed types show a fixed label, and any msgType not listed
            // leaves the content text as it was.
            case 0:
                if (lock) {
                    holder.content.setText(R.string.text_symbol);
                } else {
                    holder.content.setText(conversation.content);
                }
                break;

            case 1:
                holder.content.setText(R.string.image_symbol);
                break;

            case 2:
                holder.content.setText(R.string.voice_symbol);
                break;

            case 3:
                holder.content.setText(R.string.location_symbol);
                break;

            case 4:
                holder.content.setText(R.string.sticker_symbol);
                break;

            case 6:
                holder.content.setText(R.string.voice_chat);
                break;
            case 8: // 约会申请
                holder.content.setText(R.string.dating_symbol);
                break;
            default:
                break;
        }

        // 头像
        String headPortraitUrl = ImageUrls.getOssImageUrl(conversation.faceUrl);
        // uid 为 8000 时使用本地资源头像
        if (conversation.uid == 8000) {
            // A res URI built from the package name and resource id is the form Fresco's
            // SimpleDraweeView uses to load an app resource instead of a remote image.
            headPortraitUrl = "res://" + AppConfig.getPackageName() + "/" + R.mipmap.ic_team_avatar;
        }
        holder.portrait.setImageURI(Uri.parse(headPortraitUrl));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ConversationHolder) holder, position);
    }

    public class ConversationHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        SimpleDraweeView portrait;
        TextView unreadNumber;
        TextView title;
        TextView updateTime;
        TextView content;

        public ConversationHolder(View view) {
            super(view);

            portrait = (SimpleDraweeView) view.findViewById(R.id.portrait);
            unreadNumber = (TextView) view.findViewById(R.id.un_read_number);
            title = (TextView) view.findViewById(R.id.title);
            updateTime = (TextView) view.findViewById(R.id.update_time);
            content = (TextView) view.findViewById(R.id.content);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION (-1) while the holder is unbound or pending
            // removal, so only non-negative positions go on.
            if (position >= 0) {
                Conversation conversation = conversations.get(position);

                Intent intent = new Intent(view.getContext(), ChatActivity.class);
                // 传递昵称
                intent.putExtra("nickname", conversation.nickname);
                // 传递作为会话id的用户id
                intent.putExtra("user_id", Integer.parseInt(conversation.sessionId));
                // 传递头像
                intent.putExtra("face_url", conversation.faceUrl);
                view.getContext().startActivity(intent);

                // 未读会话归0
                conversation.unreadCount = 0;
                // Only the in-memory conversation is zeroed here; rebinding the row hides its
                // badge.
                ConversationAdapter.this.notifyItemChanged(position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            final int position = getAdapterPosition();
            if (position >= 0) {
                final Conversation conversation = conversations.get(position);

                // Conversations with uid 8000 or 7000 get no options; returning false leaves the
                // long press unconsumed.
                if (conversation.uid == 8000 ||
                        conversation.uid == 7000) {
                    return false;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // The dialog title is the nickname text the row currently shows.
                builder.setTitle(title.getText().toString());
                String[] options = new String[]{view.getContext().getResources().getString(R.string.delete_conversation)};
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // 删除会话
                            case 0:
                                // Deletion goes to storage by conversation id, but the list
                                // removal uses the position captured when the dialog opened, which
                                // assumes the list was not reordered in between.
                                ConversationDao.deleteById(conversation.id);

                                conversations.remove(position);
                                ConversationAdapter.this.notifyItemRemoved(position);

                                ConversationManager.getInstance().refresh();
                                break;

                            default:
                                break;
                        }
                    }
                });
                builder.show();
            }

            // A negative position also returns true, consuming the long press without showing a
            // dialog.
            return true;
        }
    }
}
