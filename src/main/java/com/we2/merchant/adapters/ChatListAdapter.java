/*
 * Binds chat-list rows from a database cursor: newView inflates a row and caches its child views
 * in a ViewHolder stored as the row's tag, and bindView fills name, body, date and a circular
 * photo from named columns. The adapter keeps its own reference to the current cursor, set in the
 * constructor and in swapCursor, so that getItem can move it to a position and build a User from
 * the participant, type, name and photo_url columns. New cursors must come in through swapCursor
 * so this reference matches the one the base class reads.
 */
package com.we2.merchant.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.we2.core.CircleImageTransformation;
import com.we2.core.chat.utils.CursorUtils;
import com.we2.core.model.User;
import com.we2.merchant.R;

import java.text.DateFormat;

public class ChatListAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    /**
     * Copy of the cursor the base class holds, read only by getItem; the constructor and
     * swapCursor keep the two the same.
     */
    private Cursor cursor;

    private DateFormat dateFormat;

    public ChatListAdapter(Context context, Cursor c) {
        // Integer.MIN_VALUE sets only the sign bit, so neither FLAG_AUTO_REQUERY (1) nor
        // FLAG_REGISTER_CONTENT_OBSERVER (2) is on: rows change only when a new cursor is swapped
        // in.
        super(context, c, Integer.MIN_VALUE);
        inflater = LayoutInflater.from(context);
        // The system's locale date format has no time of day, so the "date" column shows as a day
        // only.
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        cursor = c;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.body.setText(CursorUtils.getString(cursor, "body"));
        holder.name.setText(CursorUtils.getString(cursor, "name"));
        holder.date.setText(getTimeFormattedDate(CursorUtils.getLong(cursor, "date")));
        String picUrl = CursorUtils.getString(cursor, "photo_url");
        if (!TextUtils.isEmpty(picUrl)) {
            Picasso.with(context.getApplicationContext()).load(picUrl).transform(new CircleImageTransformation()).into(holder.photo);
        } else {
            // a recycled row drops the photo it showed, and any load still on its way
            Picasso.with(context.getApplicationContext()).cancelRequest(holder.photo);
            holder.photo.setImageResource(R.drawable.ic_user_gray);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.row_chats_list, parent, false);
        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.date = (TextView) view.findViewById(R.id.row_chats_time);
        viewHolder.body = (TextView) view.findViewById(R.id.row_chats_body);
        viewHolder.name = (TextView) view.findViewById(R.id.row_chats_name);
        viewHolder.photo = (ImageView) view.findViewById(R.id.row_chats_profile_photo);
        // The row's _id is read as an int and used as the view id when the row view is first
        // created.
        view.setId(CursorUtils.getInt(cursor, "_id"));
        view.setTag(viewHolder);

        return view;
    }

    static class ViewHolder {
        TextView name;
        TextView date;
        TextView body;
        ImageView photo;
    }

    private String getTimeFormattedDate(long dateTime) {
        // java.text.DateFormat.format(Object) takes a Long as milliseconds since the epoch.
        return dateFormat.format(dateTime);
    }

    @Override
    public Object getItem(int position) {
        // Moves the shared cursor, so after getItem(3) the cursor rests on row 3 for anyone else
        // reading it.
        cursor.moveToPosition(position);
        User user = new User();
        user.setId(CursorUtils.getString(cursor, "participant"));
        user.setType(CursorUtils.getInt(cursor, "type"));
        user.setNickname(CursorUtils.getString(cursor, "name"));
        user.setImageUrl(CursorUtils.getString(cursor, "photo_url"));
        return user;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        this.cursor = cursor;
        return super.swapCursor(cursor);
    }
}
