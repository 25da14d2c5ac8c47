/*
 * Shows a conversation's messages from a cursor as chat bubbles, styled by the "direction" column.
 * A "received" row gets black text, the received bubble and a wider right margin; any other value,
 * null included, gets white text, the sent bubble and a wider left margin. Rows are built once in
 * newView and restyled on every bindView, so each branch sets body colour, date colour, background
 * and layout params, leaving nothing from a recycled row. Binding also writes back: a row whose
 * status is Unread is marked read through the DatabaseProvider made in the constructor.
 */
package com.we2.merchant.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ItemStatus;
import com.we2.core.chat.model.ItemsProvider;
import com.we2.core.chat.utils.CursorUtils;
import com.we2.merchant.R;

import java.text.DateFormat;

public class ConversationAdapter extends CursorAdapter {

    private LayoutInflater inflater;
    private DateFormat dateFormat;
    /**
     * Used only by bindView, to mark shown messages as read.
     */
    private ItemsProvider itemsProvider;

    public ConversationAdapter(Context context, Cursor c) {
        // As in the chat list, these flags register no content observer, so the status written by
        // updateReadChat reaches the rows only when a new cursor is supplied.
        super(context, c, Integer.MIN_VALUE);
        inflater = LayoutInflater.from(context);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        itemsProvider = new DatabaseProvider(context.getApplicationContext());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.body.setText(CursorUtils.getString(cursor, "body"));
        if (TextUtils.equals(CursorUtils.getString(cursor, "direction"),
                "received")) {
            holder.body.setTextColor(Color.BLACK);
            // Converts dp to pixels: at density 2.0, 20dp becomes 40px and 30dp becomes 60px, with
            // the int cast truncating any fraction.
            float scale = context.getResources().getDisplayMetrics().density;
            // A fresh MATCH_PARENT width means the bubble's side is set only by the margins, 20dp
            // on the left and 30dp on the right here.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins((int) (20 * scale), 0, (int) (30 * scale), 0);
            holder.body.setLayoutParams(lp);
            holder.date.setTextColor(Color.BLACK);
            holder.body.setBackgroundResource(R.drawable.chat_bubble_received);
        } else {
            holder.body.setTextColor(Color.WHITE);
            holder.date.setTextColor(Color.WHITE);
            holder.body.setBackgroundResource(R.drawable.chat_bubble_send);
            float scale = context.getResources().getDisplayMetrics().density;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Mirror of the received case: 30dp on the left and 20dp on the right push sent
            // bubbles toward the right edge.
            lp.setMargins((int) (30 * scale), 0, (int) (20 * scale), 0);
            holder.body.setLayoutParams(lp);
        }

        holder.date.setText(getTimeFormattedDate(CursorUtils.getLong(cursor, "date")));
        // Mark unread messages as read once they are shown
        if (CursorUtils.getInt(cursor, "status") == ItemStatus.Unread.ordinal()) {
            // The status is compared with the Unread enum's ordinal, so the stored number depends
            // on the declaration order of ItemStatus.
            itemsProvider.updateReadChat(CursorUtils.getLong(cursor, "_id"));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.row_conversation_list, parent, false);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.date = (TextView) view.findViewById(R.id.row_conversation_time);
        viewHolder.body = (TextView) view.findViewById(R.id.row_conversation_body);
        // The row's _id is read as an int and set as the view id only when the view is created.
        view.setId(CursorUtils.getInt(cursor, "_id"));
        view.setTag(viewHolder);

        return view;
    }

    static class ViewHolder {
        TextView date;
        TextView body;
    }

    private String getTimeFormattedDate(long dateTime) {
        return dateFormat.format(dateTime);
    }
}
