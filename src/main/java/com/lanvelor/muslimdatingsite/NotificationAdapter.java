/*
 * List adapter that shows each Notification as a row_notification view with its text and creation
 * time; ClickType and ClickValue are not displayed.
 */
package com.lanvelor.muslimdatingsite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    public NotificationAdapter(Context context, List<Notification> notificationList) {
        super(context, R.layout.row_notification, notificationList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when the list offers one; inflating with attachToRoot false leaves
        // adding the row to the ListView.
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_notification, parent, false);
        Notification n = getItem(position);
        ((TextView) view.findViewById(R.id.textViewText)).setText(n.Text);
        ((TextView) view.findViewById(R.id.textViewCreatedAt)).setText(n.CreatedAt);
        return view;
    }
}
