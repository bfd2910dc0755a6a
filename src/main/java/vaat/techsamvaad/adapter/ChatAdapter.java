/*
 * Keeps an ordered list of chat messages and shows each one as a bubble: bot messages on the left,
 * user messages on the right, with text rendered from HTML. addMessage can be called from any
 * thread. It bounces itself onto the main thread, so the list is only changed there, then appends,
 * notifies and scrolls. The RecyclerView used for scrolling is captured when the adapter is
 * attached. Before that it is null and the scroll is skipped. Binding also fills or hides the
 * link-card views and sets or clears the click that opens the url.
 */
package vaat.techsamvaad.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import vaat.techsamvaad.R;
import vaat.techsamvaad.activity.WebViewActivity;
import vaat.techsamvaad.model.ChatMessage;

/**
 * The chat: user messages on the right, bot messages on the left, text shown as HTML. A message
 * with a url is a link card, and a tap on it opens the url in WebViewActivity.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {

    private Context context;
    /**
     * Changed only by addMessage on the main thread; binding reads it by position.
     */
    private ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Set in onAttachedToRecyclerView and still null before attach, hence the null check in
     * addMessage.
     */
    private RecyclerView recyclerView;

    public ChatAdapter(Context context) {
        this.context = context;
    }

    /**
     * May be called from any thread, e.g. the speech engine's: the message is added on the main
     * thread.
     */
    public void addMessage(final ChatMessage message) {
        // Off the main thread, the same call is posted to the main looper and this pass returns.
        // The reposted call passes the check and does the real add.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    addMessage(message);
                }
            });
            return;
        }
        messages.add(message);
        // The new row is the last index, so the third message is inserted at position 2; only that
        // row is bound rather than the whole list.
        notifyItemInserted(messages.size() - 1);
        if (recyclerView != null) {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageHolder(LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        final ChatMessage message = messages.get(position);
        holder.row.setGravity(message.isFromBot() ? Gravity.START : Gravity.END);
        holder.bubble.setBackgroundResource(message.isFromBot() ? R.drawable.bubble_bot : R.drawable.bubble_user);
        // Html.fromHtml turns markup such as line-break tags into formatting instead of showing
        // them as text.
        holder.text.setText(Html.fromHtml(message.getText()));

        // A null or empty url means a plain message, and the whole card part is hidden.
        boolean isLink = !TextUtils.isEmpty(message.getUrl());
        // Visibility is set both ways on every bind because holders are recycled. Otherwise a row
        // that last showed a link card would keep its title, description and image.
        holder.title.setVisibility(isLink ? View.VISIBLE : View.GONE);
        holder.description.setVisibility(isLink ? View.VISIBLE : View.GONE);
        // The image shows only on a link card that also has a non-empty image url, so Glide runs
        // only in that case.
        holder.image.setVisibility(isLink && !TextUtils.isEmpty(message.getImageUrl()) ? View.VISIBLE : View.GONE);
        if (isLink) {
            holder.title.setText(message.getTitle());
            holder.description.setText(message.getDescription());
            if (!TextUtils.isEmpty(message.getImageUrl())) {
                Glide.with(context).load(message.getImageUrl()).into(holder.image);
            }
            // The listener captures this position's message, so the tap opens the title and url of
            // the message bound here.
            holder.bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("title", message.getTitle());
                    intent.putExtra("link", message.getUrl());
                    context.startActivity(intent);
                }
            });
        } else {
            // Cleared so that a recycled bubble, now showing plain text, does not still open the
            // url of an earlier message.
            holder.bubble.setOnClickListener(null);
        }

        if (message.getAnimation() != null) {
            // Runs on every bind of a message that carries an animation, not only on its first
            // display.
            holder.bubble.startAnimation(message.getAnimation());
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Looks up the item views once per holder so that binds do not search the layout again.
     */
    static class MessageHolder extends RecyclerView.ViewHolder {
        LinearLayout row;
        LinearLayout bubble;
        ImageView image;
        TextView title;
        TextView description;
        TextView text;

        MessageHolder(View itemView) {
            super(itemView);
            row = (LinearLayout) itemView.findViewById(R.id.chat_row);
            bubble = (LinearLayout) itemView.findViewById(R.id.bubble);
            image = (ImageView) itemView.findViewById(R.id.link_image);
            title = (TextView) itemView.findViewById(R.id.link_title);
            description = (TextView) itemView.findViewById(R.id.link_description);
            text = (TextView) itemView.findViewById(R.id.message_text);
        }
    }
}
