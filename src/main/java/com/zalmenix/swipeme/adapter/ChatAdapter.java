/*
 * Binds a list of QuickBlox chat messages to chat rows, each row carrying both a sender half and a
 * receiver half, with one half shown per message. getView picks outgoing or incoming by comparing
 * the sender id with the user returned by UserChatListFragment.getCurrentUser. It then shows
 * either a text bubble or, when the body contains API.BASE_IMAGE_URL, a media tile. Tapping a tile
 * opens the video screen for bodies containing "mp4" and a full-image dialog otherwise. That
 * dialog's download button runs DownloadImage, which fetches the bitmap off the main thread,
 * writes a PNG to external storage and then calls addImageToGallery.
 */
package com.zalmenix.swipeme.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;
import com.zalmenix.swipeme.R;
import com.zalmenix.swipeme.activities.ChatActivity;
import com.zalmenix.swipeme.activities.VideoPlayActivity1;
import com.zalmenix.swipeme.fragments.UserChatListFragment;
import com.zalmenix.swipeme.utils.API;
import com.zalmenix.swipeme.utils.RoundedTransformation;
import com.zalmenix.swipeme.utils.TimeUtils;
import com.zalmenix.swipeme.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

/**
 * The Activity passed in must be a ChatActivity, because getView casts it to read the friend's
 * name from txtFriend.
 */
public class ChatAdapter extends BaseAdapter {

    private Activity context;
    /**
     * Stored as given, with no copy taken, so the add methods append to the caller's own list.
     */
    private final List<QBChatMessage> chatMessages;
    /**
     * Holds the most recently opened full-image dialog; the close button dismisses whatever this
     * field refers to at the moment it is clicked.
     */
    Dialog dialog;

    public ChatAdapter(Activity context, List<QBChatMessage> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
    }

    /**
     * Registers an already-written file with the MediaStore by its path so that it shows up in the
     * gallery. It records the MIME type as image/png, the format DownloadImage writes.
     */
    public static void addImageToGallery(final String filePath, final Context context) {

        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.MediaColumns.DATA, filePath);

        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of throwing.
        return chatMessages != null ? chatMessages.size() : 0;
    }

    @Override
    public QBChatMessage getItem(int position) {
        return chatMessages != null ? chatMessages.get(position) : null;
    }

    @Override
    public int getViewTypeCount() {
        // Reports two types, one per ChatItemType constant, although getItemViewType only ever
        // returns Message, so every row can be recycled into any other.
        return ChatItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return ChatItemType.Message.ordinal();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QBChatMessage chatMessage = getItem(position);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        QBUser currentUser = UserChatListFragment.getCurrentUser();

        // A message with no sender id counts as outgoing, as does one whose sender id matches the
        // current user's id.
        boolean isOutgoing = chatMessage.getSenderId() == null
                || chatMessage.getSenderId().equals(currentUser.getId());

        ViewHolder holder;

        // One layout holds both the sender and receiver halves, so any recycled row can show
        // either direction.
        if (convertView == null) {
            convertView = vi.inflate(R.layout.sender_message_list_item, parent, false);

            holder = createViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both halves are hidden first so that a recycled row which last showed the other
        // direction never shows both.
        holder.receiver.setVisibility(View.GONE);
        holder.content.setVisibility(View.GONE);

        if (isOutgoing) {
            holder.content.setVisibility(View.VISIBLE);
            holder.txtLikedMoment.setText("You liked " + ((ChatActivity) context).txtFriend.getText() + "'s moment");
            holder.rlLikedMoment.setVisibility(View.GONE);
            holder.txtMessage.setVisibility(View.GONE);

            // A body containing the image base address is treated as a media link and shown as a
            // thumbnail, and any other body is plain text. For example, a body at that base that
            // ends in .mp4 gets the play overlay and opens the video screen when tapped.
            if (chatMessage.getBody().contains(API.BASE_IMAGE_URL)) {

                holder.rlLikedMoment.setVisibility(View.VISIBLE);
                holder.txtMessage.setVisibility(View.GONE);
                if (chatMessage.getBody().contains("mp4")) {
                    holder.imgPlay.setVisibility(View.VISIBLE);
                } else {
                    holder.imgPlay.setVisibility(View.GONE);
                }
                // Picasso errors are swallowed, so a bad link leaves the thumbnail empty instead
                // of breaking the row.
                try {
                    Picasso.with(context).load(chatMessage.getBody())
                            .transform(new RoundedTransformation(30, 0)).fit()
                            .into(holder.imgLikedMoment);
                } catch (Exception ex) {

                }

                // The listener is set again on every media bind, so a recycled row opens the
                // current message's link and not an older one.
                holder.imgLikedMoment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chatMessage.getBody().contains("mp4")) {
                            Intent i = new Intent(context, VideoPlayActivity1.class);
                            i.putExtra("VideoUrl", chatMessage.getBody());
                            context.startActivity(i);
                        } else {
                            opentFullImage(chatMessage.getBody());
                        }
                    }
                });
            } else {
                holder.rlLikedMoment.setVisibility(View.GONE);
                holder.txtMessage.setVisibility(View.VISIBLE);
                if (holder.txtMessage != null) {

                    holder.txtMessage.setText(chatMessage.getBody());
                }
            }
            holder.txtInfo.setText(getTimeText(chatMessage));
        } else {
            holder.receiver.setVisibility(View.VISIBLE);
            // The caption uses the friend's name as it currently reads in the chat's txtFriend,
            // not a name stored with the message.
            holder.RCtxtLikedMoment.setText(((ChatActivity) context).txtFriend.getText() + "'s liked your moment");
            holder.RCrlLikedMoment.setVisibility(View.GONE);
            holder.RCtxtMessage.setVisibility(View.GONE);
            // Same media test as the outgoing branch, applied to the RC-prefixed receiver views.
            if (chatMessage.getBody().contains(API.BASE_IMAGE_URL)) {

                holder.RCrlLikedMoment.setVisibility(View.VISIBLE);
                holder.RCtxtMessage.setVisibility(View.GONE);
                if (chatMessage.getBody().contains("mp4")) {
                    holder.imgPlayReceiver.setVisibility(View.VISIBLE);
                } else {
                    holder.imgPlayReceiver.setVisibility(View.GONE);
                }
                try {
                    Picasso.with(context).load(chatMessage.getBody())
                            .transform(new RoundedTransformation(30, 0)).fit()
                            .into(holder.RCimgLikedMoment);
                } catch (Exception ex) {

                }

                holder.RCimgLikedMoment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chatMessage.getBody().contains("mp4")) {
                            Intent i = new Intent(context, VideoPlayActivity1.class);
                            i.putExtra("VideoUrl", chatMessage.getBody());
                            context.startActivity(i);
                        } else {
                            opentFullImage(chatMessage.getBody());
                        }
                    }
                });
            } else {
                holder.RCrlLikedMoment.setVisibility(View.GONE);
                holder.RCtxtMessage.setVisibility(View.VISIBLE);
                if (holder.RCtxtMessage != null) {

                    holder.RCtxtMessage.setText(chatMessage.getBody());
                }
            }
            holder.RCtxtInfo.setText(getTimeText(chatMessage));

        }

        return convertView;
    }

    /**
     * Appends without calling notifyDataSetChanged, so the caller must notify before the new row
     * appears.
     */
    public void add(QBChatMessage message) {
        chatMessages.add(message);
    }

    /**
     * Batch form of add(message), with the same need for the caller to notify afterwards.
     */
    public void add(List<QBChatMessage> messages) {
        chatMessages.addAll(messages);
    }

    /**
     * Looks up the sender views and the RC-prefixed receiver views in one pass. It also loads the
     * Lato Regular typeface from assets for each new holder and passes it to Utils.setFont
     * together with each half's container.
     */
    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();

        holder.rlLikedMoment = (RelativeLayout) v.findViewById(R.id.rlLikedMoment);
        holder.imgLikedMoment = (ImageView) v.findViewById(R.id.imgLikedMoment);
        holder.imgPlay = (ImageView) v.findViewById(R.id.imgPlay);
        holder.content = (LinearLayout) v.findViewById(R.id.content);
        holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        holder.txtLikedMoment = (TextView) v.findViewById(R.id.txtLikedMoment);
        holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        holder.lRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
        Utils.setFont(holder.content, holder.lRegular);

        holder.RCrlLikedMoment = (RelativeLayout) v.findViewById(R.id.RCrlLikedMoment);
        holder.RCimgLikedMoment = (ImageView) v.findViewById(R.id.RCimgLikedMoment);
        holder.imgPlayReceiver = (ImageView) v.findViewById(R.id.imgPlayReceiver);
        holder.receiver = (LinearLayout) v.findViewById(R.id.receiver);
        holder.RCtxtMessage = (TextView) v.findViewById(R.id.RCtxtMessage);
        holder.RCtxtLikedMoment = (TextView) v.findViewById(R.id.RCtxtLikedMoment);
        holder.RCtxtInfo = (TextView) v.findViewById(R.id.RCtxtInfo);
        Utils.setFont(holder.receiver, holder.lRegular);
        return holder;
    }

    /**
     * Builds a fresh dialog on each call and stores it in the dialog field. requestWindowFeature
     * has to run before setContentView, which is why the title is removed first. The delete, heart
     * and like-count controls of the shared layout are hidden, leaving only close and download.
     */
    private void opentFullImage(final String img) {
        dialog = new Dialog(context);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.popup;
        dialog.setContentView(R.layout.open_moment_dialog);

        dialog.show();
        Button btnDownload = (Button) dialog.findViewById(R.id.btnDownload);
        Button btnDelete = (Button) dialog.findViewById(R.id.btnDelete);
        Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
        Button btnHeart = (Button) dialog.findViewById(R.id.btnHeart);
        TextView txtLikes = (TextView) dialog.findViewById(R.id.txtLikes);
        txtLikes.setVisibility(View.GONE);
        btnDelete.setVisibility(View.GONE);
        btnHeart.setVisibility(View.GONE);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap starts a new task for the same address, so repeated taps save separate
                // files.
                new DownloadImage().execute(img);
            }
        });
        ImageView imgFullImage = (ImageView) dialog.findViewById(R.id.imgFullImage);
        try {
            Picasso.with(context).load(img).into(imgFullImage);
        } catch (Exception ex) {

        }
    }

    /**
     * doInBackground runs off the main thread and only fetches and decodes the image;
     * onPostExecute runs on the main thread and does the file write and the toasts.
     */
    public class DownloadImage extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first address is used; any extra arguments are ignored.
            String imageURL = urls[0];
            Bitmap bitmap = null;
            // Download Image from URL; the stream is closed once decoded
            try (InputStream input = new URL(imageURL).openStream()) {
                // Decode Bitmap
                bitmap = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Null here means the fetch or the decode failed, and onPostExecute reports that to
            // the user.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                Utils.ShowTost(context, "Could not download the photo");
                return;
            }
            File filepath = Environment.getExternalStorageDirectory();
            // Files go under SwipeME/Images in the external storage root. The result of mkdirs is
            // not checked, so a failure there surfaces as an exception from the FileOutputStream
            // below.
            File dir = new File(filepath.getAbsolutePath() + "/SwipeME/Images/");
            dir.mkdirs();

            // The file is named after the current millisecond count, so saves made in different
            // milliseconds do not overwrite each other.
            File file = new File(dir, System.currentTimeMillis() + ".png");
            try {
                try (OutputStream output = new FileOutputStream(file)) {
                    // Compress into png format image
                    result.compress(Bitmap.CompressFormat.PNG, 10, output);
                    output.flush();
                }
                // The file is only registered with the gallery after the stream has been flushed
                // and closed, and the user is told only once it is saved.
                ChatAdapter.addImageToGallery(file.getPath(), context);
                Utils.ShowTost(context, "Image saved to gallery");
            } catch (Exception e) {
                e.printStackTrace();
                // Deletes the partly written file when writing or registering fails.
                file.delete();
                Utils.ShowTost(context, "Could not save the image");
            }
        }
    }

    /**
     * getItemViewType only ever returns Message; Sticker only raises the type count to two.
     */
    private enum ChatItemType {
        Message,
        Sticker;
    }

    /**
     * The unprefixed fields belong to the outgoing half (content). The RC-prefixed fields, plus
     * imgPlayReceiver, belong to the incoming half (receiver).
     */
    private static class ViewHolder {
        public RelativeLayout rlLikedMoment;
        public ImageView imgLikedMoment, imgPlay;
        public LinearLayout content, receiver;
        public TextView txtMessage, txtLikedMoment, txtInfo;
        public Typeface lRegular;

        public RelativeLayout RCrlLikedMoment;
        public ImageView RCimgLikedMoment, imgPlayReceiver;
        public TextView RCtxtMessage, RCtxtLikedMoment, RCtxtInfo;

    }

    private String getTimeText(QBChatMessage message) {
        // getDateSent is in seconds, so it is multiplied by 1000 to give milliseconds before
        // formatting; for example, 90 s becomes 90,000 ms.
        return TimeUtils.millisToLongDHMS(message.getDateSent() * 1000L);
    }
}
