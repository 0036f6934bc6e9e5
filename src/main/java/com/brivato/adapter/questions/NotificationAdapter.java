/*
 * Binds notification records to rows of a RecyclerView and opens the matching screen when a row is
 * tapped. onCreateViewHolder inflates a row and caches its child views in NotificationViewHolder.
 * onBindViewHolder then fills those views from the record at the given position, maps the action
 * code to display text through getActionText, and loads the sender's profile picture through the
 * application's Ion instance. The list passed to the constructor is kept by reference, so changes
 * the caller makes to it show up here and must be followed by a notify call.
 */
package com.brivato.adapter.questions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivato.R;
import com.brivato.helpers.AppConstants;
import com.brivato.helpers.DatabaseHelper;
import com.brivato.helpers.ResponseReader;
import com.brivato.model.NotificationData;
import com.brivato.screens.QuestionDetailActivity;
import com.brivato.screens.BrivatoApplication;
import com.brivato.screens.SingleWorldActivity;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Held by reference, not copied; every bind, click and item count reads this same list.
     */
    private ArrayList<NotificationData> notifications;

    public NotificationAdapter(Context context, ArrayList<NotificationData> notifications) {
        this.context = context;
        this.notifications = notifications;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row comes from notification_list_items, and the returned holder caches its views so
        // binding needs no further lookups.
        View view = inflater.inflate(R.layout.notification_list_items, null, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        NotificationViewHolder holder = (NotificationViewHolder) viewHolder;
        // Read notifications get the light grey background and unread ones white; the colour is
        // set on every bind so a recycled row does not keep its previous state.
        holder.container.setBackgroundColor(notifications.get(position).isRead ? context.getResources().getColor(R.color.lgrey) : Color.WHITE);
        // A missing or empty first or last name becomes an empty string, so a sender with only a
        // first name shows that name plus a trailing space rather than "null".
        holder.nameText.setText((!TextUtils.isEmpty(notifications.get(position).getSender().fName) ? notifications.get(position).getSender().fName : "") + " " + (!TextUtils.isEmpty(notifications.get(position).getSender().lName) ? notifications.get(position).getSender().lName : ""));
        holder.statusText.setText(getActionText(notifications.get(position).getAction().name));
        // The question line uses the fullest content present: world name plus question text, then
        // question text alone, then world name plus world description; with neither a question nor
        // a world the text is not set and the holder keeps what it already shows.
        if (notifications.get(position).getQuestion() != null && notifications.get(position).getWorld() != null) {
            holder.questionText.setText(notifications.get(position).getWorld().name + ": " + notifications.get(position).getQuestion().questionText);
        } else if (notifications.get(position).getQuestion() != null) {
            holder.questionText.setText(notifications.get(position).getQuestion().questionText);
        } else if (notifications.get(position).getWorld() != null) {
            holder.questionText.setText(notifications.get(position).getWorld().name + ": " + notifications.get(position).getWorld().description);
        }

        holder.timeText.setText(ResponseReader.formatTime(context, notifications.get(position).lastUpdated));
        // The profile image URL is built by inserting the sender id into the shared format string,
        // and the request carries the client token as a bearer header; the same default icon
        // serves as both the loading placeholder and the error image.
        BrivatoApplication.ion
                .build(context.getApplicationContext())
                .load(String.format(ResponseReader.profileImageUrlFormat, notifications.get(position).getSender().id))
                .setHeader("Authorization", "Bearer " + AppConstants.clientToken)
                .withBitmap()
                .placeholder(R.drawable.my_profile_defaut_icon2)
                .error(R.drawable.my_profile_defaut_icon2)
                .intoImageView(holder.senderImage);

        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position captured at bind time selects the record, and the record is marked
                // read in the database before any screen is opened.
                NotificationData notification = notifications.get(position);
                DatabaseHelper.getInstance(context).markNotificationRead(notification);
                // A world takes precedence, so a notification with both a world and a question
                // opens the world screen; one with neither is only marked read.
                if (notification.getWorld() != null) {
                    Intent intent = new Intent(context, SingleWorldActivity.class);
                    intent.putExtra("world", notification.getWorld());
                    intent.putExtra("toGetWorldFirstTime", true);
                    context.startActivity(intent);
                } else if (notification.getQuestion() != null) {
                    Intent intent = new Intent(context, QuestionDetailActivity.class);
                    intent.putExtra("question", notification.getQuestion());
                    context.startActivity(intent);
                }

            }
        });

    }

    /**
     * Maps the server's action codes to display sentences, so "LikedAnAnswer" yields "Liked your
     * Riff."; any other code is returned unchanged, and a null code throws NullPointerException
     * from equals.
     */
    private String getActionText(String action) {
        if (action.equals("Replied")) {
            action = "Added to the Riffstream.";
        } else if (action.equals("LikedAnAnswer")) {
            action = "Liked your Riff.";
        } else if (action.equals("LikedAQuestion")) {
            action = "Liked your Riffstream.";
        } else if (action.equals("InviteToWorld")) {
            action = "Invited you to join a World.";
        } else if (action.equals("QuestionCreatedInWorld")) {
            action = "Added Riffstream to a World.";
        } else if (action.equals("QuestionMovedToWorld")) {
            action = "Moved Riffstream to World.";
        }
        return action;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Looks up the row's child views once by id so that each bind can set them directly.
     */
    private class NotificationViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, questionText, statusText, timeText;
        public ImageView senderImage;
        public RelativeLayout container;

        public NotificationViewHolder(View itemView) {
            super(itemView);

            container = (RelativeLayout) itemView.findViewById(R.id.relativeNotification);
            nameText = (TextView) itemView.findViewById(R.id.text_name);
            statusText = (TextView) itemView.findViewById(R.id.text_status);
            questionText = (TextView) itemView.findViewById(R.id.text_question);
            senderImage = (ImageView) itemView.findViewById(R.id.img_like);
            timeText = (TextView) itemView.findViewById(R.id.text_time);
            senderImage = (ImageView) itemView.findViewById(R.id.img_like);
        }

    }

}
