/*
 * Lists active chat conversations from the local chat database and reports list events to the
 * hosting activity through OnMessagesFragmentListener. On resume the fragment tells the host it
 * entered the list, loads the chats, sends the unread count and installs the long-press handler.
 * Taps pass the selected User to the host, and refreshChatsList reloads the cursor and hides the
 * loading view. onLeaveChatsList can reach the host several times in one exit, because onStop,
 * onDestroyView, onDestroy and onDetach all send it.
 */
package com.we2.merchant.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.we2.core.chat.data.DatabaseProvider;
import com.we2.core.chat.model.ItemsProvider;
import com.we2.core.model.User;
import com.we2.merchant.R;
import com.we2.merchant.We2Application;
import com.we2.merchant.adapters.ChatListAdapter;

public class MessagesFragment extends ListFragment {
	public static final String TAG = "MessagesFragment";

	private ChatListAdapter chatListAdapter;
	private ItemsProvider itemsProvider;
	private Cursor cursor;
	private OnMessagesFragmentListener onMessagesFragmentListener;
	/**
	 * Loading indicator bound in onCreateView, so hideProgress and initiListItems need the view to
	 * exist.
	 */
	private ViewGroup progressView;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
		progressView = ((ViewGroup) rootView.findViewById(R.id.messages_list_loading));
		return rootView;
	}

	/**
	 * Runs on every resume and builds a new provider, cursor and adapter each time; the previous
	 * cursor is closed.
	 */
	private void initiListItems() {
		itemsProvider = new DatabaseProvider(getActivity().getApplicationContext());
		if (cursor != null)
			cursor.close();
		cursor = itemsProvider.fetchActiveChats();

		// For example, an empty cursor with gcmUnreadCount 2 shows the loading view because chats
		// are expected to arrive; refreshChatsList hides it again.
		if (cursor.getCount() == 0 && We2Application.gcmUnreadCount > 0) {
			progressView.setVisibility(View.VISIBLE);
		}

		if (onMessagesFragmentListener != null) {
			onMessagesFragmentListener.onCountUnreadChats(itemsProvider.countUnreadChats());
		}

		chatListAdapter = new ChatListAdapter(getActivity().getApplicationContext(), cursor);
		setListAdapter(chatListAdapter);
		// Scrolls toward the end of the list, using the item count as the target position.
		getListView().smoothScrollToPosition(chatListAdapter.getCount());
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A long press removes that user's conversation and reloads the list. Returning true reports
	 * the press as consumed, so no item click follows it.
	 */
	private void initView() {
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				if (We2Application.isDebugVersion)
					Log.v(getClass().getName(), "onItemLongClick(): position: " + position);
				final User user = (User) chatListAdapter.getItem(position);
				if (user != null) {
					if (itemsProvider != null) {
						// The conversation is removed by the user's id, then the list is reloaded
						// from the database.
						itemsProvider.removeConversation(user.getId());
						refreshChatsList();
					}
				} else {
					if (We2Application.isDebugVersion)
						Log.v(getClass().getName(), "onItemLongClick(): no User on Selected ");
				}

				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (onMessagesFragmentListener != null) {
			onMessagesFragmentListener.onEnterChatsList();
		}
		initiListItems();
		initView();
		// Keeps this fragment instance, with its cursor and provider fields, when the activity is
		// recreated.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// The listener is called here without a null check; onAttach has either stored it or
		// thrown.
		onMessagesFragmentListener.onLeaveChatsList();

		super.onDestroyView();
	}

	public void refreshChatsList() {

		hideProgress();

		// Needs initiListItems to have run first, because itemsProvider and chatListAdapter are
		// created there.
		cursor = itemsProvider.fetchActiveChats();
		chatListAdapter.changeCursor(cursor);
		chatListAdapter.notifyDataSetChanged();

	}

	public void hideProgress() {
		progressView.setVisibility(View.GONE);
	}

	public interface OnMessagesFragmentListener {

		public void onChatsListClick(User user);

		public void onEnterChatsList();

		public void onLeaveChatsList();

		public void onCountUnreadChats(int countUnreadChats);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		try {
			onMessagesFragmentListener = (OnMessagesFragmentListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnMessagesFragmentListener");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (onMessagesFragmentListener != null) {
			onMessagesFragmentListener.onLeaveChatsList();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (onMessagesFragmentListener != null) {
			onMessagesFragmentListener.onLeaveChatsList();
		}
		// Closes the last cursor. initiListItems closes the earlier ones each time it runs.
		if (cursor != null)
			cursor.close();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		if (onMessagesFragmentListener != null) {
			onMessagesFragmentListener.onLeaveChatsList();
		}
		super.onDetach();
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation returns to the activity's declared parent in the same task.
			NavUtils.navigateUpFromSameTask(getActivity());
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		if (We2Application.isDebugVersion)
			Log.v(getClass().getName(), "onListItemClick(): position: " + position);
		// The adapter item at the tapped position is cast to User; a null item reaches the host as
		// nothing and is only logged in debug builds.
		final User user = (User) chatListAdapter.getItem(position);

		if (user != null) {
			onMessagesFragmentListener.onChatsListClick(user);
		} else {
			if (We2Application.isDebugVersion)
				Log.v(getClass().getName(), "onListItemClick(): no User on Selected ");
		}

	}
}
