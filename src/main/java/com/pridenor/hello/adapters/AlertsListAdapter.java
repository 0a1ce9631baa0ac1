/*
 * Fills notification rows for a cursor-backed list: newView inflates an image_list_cell row and
 * bindView writes one notification's text, elapsed time, subject icon and read-state background
 * into it. A view holder cached in the row's tag lets recycled rows skip the findViewById lookups.
 * The inflater is built once in the constructor and reused for every row.
 */
package com.pridenor.hello.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridenor.hello.R;
import com.pridenor.rc2module.database.WonderfulCursorAdapter;
import com.pridenor.rc2module.database.WonderfulModelFactory;
import com.pridenor.rc2module.models.RC2Notification;

public class AlertsListAdapter extends WonderfulCursorAdapter<RC2Notification> {

    private Context context;
    private LayoutInflater inflater;

    public AlertsListAdapter(Context context, Cursor c, int flags, WonderfulModelFactory<RC2Notification> wonderfulModelFactory) {
        super(context, c, flags, wonderfulModelFactory);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, RC2Notification modelObject, ViewGroup parent) {
        return inflater.inflate(R.layout.image_list_cell, parent, false);
    }

    /**
     * Every field is set on each bind, including the background in both branches, because a
     * recycled row still shows whatever the previous notification left on it.
     */
    @Override
    public void bindView(View cellView, Context context, RC2Notification modelObject) {
        NotificationViewHolder notificationViewHolder = viewHolderForView(cellView);
        // set notification text
        notificationViewHolder.notificationText.setText(modelObject.getText());
        // set elapsed time
        notificationViewHolder.notificationElapsedTime.setText(modelObject.timeSinceCreated());
        // set icon
        notificationViewHolder.notificationImageView.setImageResource(resourceForSubjectType(modelObject.getSubjectType()));

        // set background color
        int color;
        // Unread notifications get the unread color; viewed ones get a transparent background.
        if (modelObject.isViewed()) {
            color = android.R.color.transparent;
        } else {
            color = R.color.NotificationUnreadBackgroundColor;
        }
        cellView.setBackgroundColor(context.getResources().getColor(color));
    }

    /**
     * The holder is built on the first bind of a row and stored as its tag; later binds of the
     * same row cast the tag back, so the three views are looked up once per inflated row.
     */
    private NotificationViewHolder viewHolderForView(View cell) {
        NotificationViewHolder viewHolder;
        Object tag = cell.getTag();
        if (tag == null) {
            viewHolder = new NotificationViewHolder();
            viewHolder.notificationText = (TextView) cell.findViewById(R.id.cell_header);
            viewHolder.notificationElapsedTime = (TextView) cell.findViewById(R.id.cell_subheader1);
            viewHolder.notificationImageView = (ImageView) cell.findViewById(R.id.image_icon);
            cell.setTag(viewHolder);
        } else {
            viewHolder = (NotificationViewHolder) tag;
        }
        return viewHolder;
    }

    /**
     * ANNOUNCEMENT and DOCUMENT get their own icons; every other subject type, null included,
     * falls through to the schedule icon.
     */
    private int resourceForSubjectType(RC2Notification.NotificationSubjectType subjectType) {
        int imageResource;
        if (subjectType == RC2Notification.NotificationSubjectType.ANNOUNCEMENT) {
            imageResource = R.drawable.alert_icon_announcement;
        } else if (subjectType == RC2Notification.NotificationSubjectType.DOCUMENT) {
            imageResource = R.drawable.alert_icon_document;
        } else {
            imageResource = R.drawable.alert_icon_schedule;
        }
        return imageResource;
    }

    private class NotificationViewHolder {
        private TextView notificationText;
        private TextView notificationElapsedTime;
        private ImageView notificationImageView;
    }

}
