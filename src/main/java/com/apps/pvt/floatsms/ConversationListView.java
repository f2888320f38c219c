/*
 * Builds the conversation list screen inside this RelativeLayout. It inflates the list layout and
 * binds a ConversationAdapter over the system conversations cursor, sorted newest first. It also
 * wires the overflow menu, the long-press menu, the ask-to-rate dialog and the set-default banner
 * to their views. Recipient names, recipient counts, thumbnails and unread counts per thread live
 * in four static synchronized maps: the constructor replaces them and a low-priority background
 * thread fills them, while the new-message receiver and markRead update single entries on the UI
 * thread. Deletes and read marks go to the telephony providers through AsyncTasks, and local
 * broadcasts both drive the list (new messages, theme and font changes, deletions from the message
 * view) and announce deletions. The owner must pass a non-null unread-count listener, call
 * setIsVisible(true) whenever the view is shown, and call close() to unregister the receivers and
 * release the cursor.
 */
package com.apps.pvt.floatsms;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apps.pvt.adapter.ConversationAdapter;
import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.database.SpamDataSource;
import com.apps.pvt.listener.OnRefreshUnreadCountRequest;
import com.apps.pvt.listener.OnRequestChangeStateToClose;
import com.apps.pvt.listener.OnRequestOpenMessageListView;
import com.apps.pvt.model.Message;
import com.apps.pvt.model.SMSConversationModel;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inflates all of its content in the constructor, so the view is ready as soon as it is built and
 * needs no separate init call.
 */
public class ConversationListView extends RelativeLayout {
    /**
     * Gets item clicks and new-button clicks; it is called without a null check, so the
     * constructor argument must not be null.
     */
    OnRequestOpenMessageListView mRequestOpenMessageListView;

    Context mContext;
    TextView mRemoveAdMenuItem;
    TextView mReviewMenuItem;
    TextView mAboutMenuItem;
    TextView mSettingsMenuItem;
    TextView mSpamListMenuItem;
    RelativeLayout mMenu;
    ListView mConversationListView;
    ConversationAdapter mConversationAdapter;
    OnRefreshUnreadCountRequest mOnRefreshUnreadCountRequest;

    RelativeLayout mAppInfoContainer;
    LinearLayout mSettingContainer;
    RelativeLayout mSettingConfirmDialog;
    OnRequestChangeStateToClose mOnRequestChangeStateToClose;
    Settings mSettingView;
    SpamNumberList mSpamNumberList;
    RelativeLayout mLongClickMenu;
    TextView mDeleteButton;
    TextView mMarkSpamButton;
    /**
     * Position of the row whose long press opened the long-click menu. The delete, spam and call
     * buttons all read it, and it stays -1 until the first long press.
     */
    int mLongPressedPosition = -1;
    TextView mCallLongClickButton;


    /**
     * Written only by setIsVisible; setting it to true rechecks the set-default banner.
     */
    private boolean mIsVisible = false;

    /**
     * Per-thread caches keyed by conversation thread id. They are public and static, so they
     * outlive a single view until the next constructor replaces them. They are synchronized,
     * because the constructor's background thread fills them while the UI thread reads and writes.
     */
    public static Map<Integer, String> mConversationRecipientNameCache = Collections.synchronizedMap(new HashMap<Integer, String>());
    public static Map<Integer, Integer> mConversationRecipientCountCache = Collections.synchronizedMap(new HashMap<Integer, Integer>());
    public static Map<Integer, Uri> mConversationThumbnailUriCache = Collections.synchronizedMap(new HashMap<Integer, Uri>());
    public static Map<Integer, Integer> mConversationUnreadCountCache = Collections.synchronizedMap(new HashMap<Integer, Integer>());
    /**
     * Thumbnail of the device owner's profile contact, refreshed by each constructor. It keeps its
     * earlier value when the profile query returns no row, and becomes null when the row has no
     * thumbnail.
     */
    public static Uri profileAvatarUri = null;

    /**
     * Lets the message list view delete a conversation through this view, so the provider delete
     * and the "delete-conversation" broadcast go through one path.
     */
    private BroadcastReceiver mDeleteConversationFromMessageListView = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which the check below rejects, along with 0 and any
            // negative id.
            int _conversationId = intent.getIntExtra("conversation_id", -1);
            Log.d("test", "ConversationListView::deleting conversation =" + _conversationId);
            if (_conversationId > 0) {
                deleteConversation(_conversationId);
            }

        }
    };


    /**
     * A single receiver is registered under three action filters, so onReceive branches on the
     * action string.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("new-message-received")) {
                String address = intent.getStringExtra("address");
                Log.d("test", "ConversationListView::address =" + address);
                // Re-reads the conversation for the sender's address and overwrites all four cache
                // entries. The background fill only writes keys that are absent, so without this a
                // row already cached would keep its old unread count and names.
                SMSConversationModel _conversation = ConversationAdapter.getConversationByNumber(mContext, address, false);
                if (_conversation != null) {
                    mConversationUnreadCountCache.put(_conversation.getId(), _conversation.getUnreadMessageCount());
                    mConversationRecipientNameCache.put(_conversation.getId(), _conversation.getRecipientNames());
                    mConversationRecipientCountCache.put(_conversation.getId(), _conversation.getRecipientCount());
                    mConversationThumbnailUriCache.put(_conversation.getId(), _conversation.getContactThumbnailUri());
                }
            } else if (intent.getAction().equals("Setting-Font-Type-Changed")) {
                // updateTheme restyles the views and hands the theme id to the adapter. Detaching
                // and reattaching the adapter makes the list drop its recycled rows and rebuild
                // every visible row with the new font or color.
                updateTheme();
                mConversationListView.setAdapter(null);
                mConversationListView.setAdapter(mConversationAdapter);
            } else if (intent.getAction().equals("Setting-Theme-Color-Changed")) {
                updateTheme();
                mConversationListView.setAdapter(null);
                mConversationListView.setAdapter(mConversationAdapter);
            }
        }
    };

    /**
     * The constructor's order matters: it resets the caches, reads the profile avatar, inflates
     * and binds the views, creates the adapter before theming it, registers the receivers, asks
     * for an unread-count refresh, and only then starts the background cache fill.
     */
    public ConversationListView(Context context, OnRequestOpenMessageListView pListener, OnRefreshUnreadCountRequest pRefreshUnreadCountListener) {
        super(context);
        mContext = context;
        mRequestOpenMessageListView = pListener;
        // The static maps are replaced rather than cleared, so entries left by an earlier instance
        // are dropped. This has to happen before the fill thread starts writing into them.
        mConversationRecipientNameCache = Collections.synchronizedMap(new HashMap<Integer, String>());
        mConversationRecipientCountCache = Collections.synchronizedMap(new HashMap<Integer, Integer>());
        mConversationThumbnailUriCache = Collections.synchronizedMap(new HashMap<Integer, Uri>());
        mConversationUnreadCountCache = Collections.synchronizedMap(new HashMap<Integer, Integer>());

        // The profile cursor may be null or have no row; in both cases profileAvatarUri is left as
        // it was.
        Cursor _profileCursor = context.getContentResolver().
                query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);

        if (_profileCursor != null && _profileCursor.moveToFirst()) {
            String _uriString = _profileCursor.getString(_profileCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
            if (_uriString != null && !_uriString.isEmpty()) {
                profileAvatarUri = Uri.parse(_uriString);
            } else {
                profileAvatarUri = null;
            }
        }
        // Closed on every path where a cursor came back, including an empty one.
        if (_profileCursor != null && !_profileCursor.isClosed()) {
            _profileCursor.close();
        }

        LayoutInflater _inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children to this view, which is
        // why findViewById on this and on _container find the same views.
        RelativeLayout _container = (RelativeLayout) _inflate.inflate(R.layout.conversation_list, this);
        mMenu = (RelativeLayout) findViewById(R.id.conversation_list_menu_container);
        mRemoveAdMenuItem = (TextView) findViewById(R.id.conversation_list_menu_item_remove_ad);
        mSettingsMenuItem = (TextView) findViewById(R.id.conversation_list_menu_item_settings);
        mSpamListMenuItem = (TextView) findViewById(R.id.conversation_list_menu_item_spam_list);
        // When the flag is false, the remove-ad item and its separator are hidden.
        if (!ChatHeadManager.isFreeVersion) {
            mRemoveAdMenuItem.setVisibility(View.GONE);
            View _separator = findViewById(R.id.conversation_list_menu_item_remove_ad_separator);
            _separator.setVisibility(View.GONE);
        }
        mReviewMenuItem = (TextView) findViewById(R.id.conversation_list_menu_item_rate);
        mAboutMenuItem = (TextView) findViewById(R.id.conversation_list_menu_item_info);
        mDeleteButton = (TextView) _container.findViewById(R.id.conversation_list_long_click_item_menu_delete);
        mMarkSpamButton = (TextView) _container.findViewById(R.id.conversation_list_long_click_item_menu_mark_spam);
        mCallLongClickButton = (TextView) _container.findViewById(R.id.conversation_list_long_click_item_menu_call);

        RelativeLayout _askToRateDialog = (RelativeLayout)_container.findViewById(R.id.conversation_list_rate_ask_dialog);
        TextView _askToRateDialogAccept = (TextView) _container.findViewById(R.id.conversation_list_rate_ask_dialog_accept);
        TextView _askToRateDialogCancel = (TextView) _container.findViewById(R.id.conversation_list_rate_ask_dialog_cancel);

        ///set on click listener for the rate dialog
        _askToRateDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAskToRateDialog();
            }
        });

        // The listener handles press feedback itself. ACTION_DOWN shows the focused background; on
        // release or cancel the normal background comes back, and the action runs only if the last
        // point is still inside the view. Example: on a 200x60 view, a release at (150, 30) opens
        // the store, while a release at (210, 30) only resets the background.
        _askToRateDialogAccept.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.font_type_example_background_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.font_type_example_background);
                        if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {
                            hideAskToRateDialog();
                            // Tries the market app's scheme first and falls back to the store's
                            // web page. The floating UI is asked to close only if one of the two
                            // activities actually started; if neither started, a toast reports it.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=com.apps.pvt.floatsms"));
                            if (startReviewAndRateActivity(intent)) {
                                if (mOnRequestChangeStateToClose != null) {
                                    mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                                }
                            } else {
                                //Use secondary market URL in case default market not found
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.apps.pvt.floatsms"));
                                if (startReviewAndRateActivity(intent)) {
                                    if (mOnRequestChangeStateToClose != null) {
                                        mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                                    }
                                } else {
                                    Toast.makeText(mContext, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes every event, so this view keeps getting the gesture
                // through to ACTION_UP.
                return true;
            }
        });

        _askToRateDialogCancel.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.font_type_example_background_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.font_type_example_background);
                        // The same bounds check as the accept button, but a tap inside only hides
                        // the dialog.
                        if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {
                            hideAskToRateDialog();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });






        // The adapter gets its own cursor from getConversationCursor, and close() later closes it.
        // The adapter is created before updateTheme runs, so the resolved theme id reaches it.
        mConversationAdapter = new ConversationAdapter(mContext, getConversationCursor(mContext));
        updateTheme();

        mConversationListView = (ListView) _container.findViewById(R.id.conversation_list_list_view);
        mConversationListView.setAdapter(mConversationAdapter);
        // The same receiver is registered once per action. A single unregisterReceiver call in
        // close() removes all three registrations.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("new-message-received"));

        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("Setting-Font-Type-Changed"));
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("Setting-Theme-Color-Changed"));

        mConversationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });


        // Taps on a row open the message list for that position and then mark the thread read.
        mConversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the long-click menu is open. A release that follows a
                // long press, which the long-click listener leaves unconsumed, therefore does not
                // open the conversation behind the menu.
                if (mLongClickMenu.getVisibility() != View.VISIBLE) {
                    mRequestOpenMessageListView.onConversationItemClicked(position);
                    // The conversation is fetched twice, once for its uri and once for its id;
                    // markRead with 1 queues the provider update and zeroes the cached unread
                    // count.
                    markRead(mConversationAdapter.getConversation(position, false).getUri(), mConversationAdapter.getConversation(position, false).getId(), 1);
                }
            }
        });

        ImageView _newBtn = (ImageView) _container.findViewById(R.id.conversation_list_new_btn);
        // The new-conversation button only forwards to the owner.
        _newBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRequestOpenMessageListView.onNewConversationButtonClicked();
            }
        });


        mAppInfoContainer = (RelativeLayout) _container.findViewById(R.id.float_sms_app_info_container);
        RelativeLayout _menuBtn = (RelativeLayout) findViewById(R.id.conversation_list_menu_btn);
        mAppInfoContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAppInfo();
            }
        });

        // The menu button toggles the menu on its current visibility.
        _menuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMenu.getVisibility() == View.VISIBLE) {
                    hideMenu();
                } else {
                    showMenu();
                }
            }
        });

        // A tap on the menu container itself closes the menu.
        mMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });

        // Each menu item follows the same pattern: highlight on ACTION_DOWN, act only if the
        // release is inside the view's bounds, then always reset the background to transparent.
        // The menu is hidden before the next panel opens.
        mSettingsMenuItem.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mSettingsMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {
                            hideMenu();
                            showSettings();
                        }
                        mSettingsMenuItem.setBackgroundResource(R.color.transparent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        mSpamListMenuItem.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mSpamListMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {

                            hideMenu();

                            showSpamList();
                        }
                        mSpamListMenuItem.setBackgroundResource(R.color.transparent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Opens the store page of a different package id than the review item, with the same
        // market-then-web fallback and the same close request on success.
        mRemoveAdMenuItem.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mRemoveAdMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {

                            hideMenu();

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=com.apps.pvt.formalfloatsms"));
                            if (startReviewAndRateActivity(intent)) {
                                if (mOnRequestChangeStateToClose != null) {
                                    mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                                }
                            } else {
                                //Use secondary market URL in case default market not found
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.apps.pvt.formalfloatsms"));
                                if (startReviewAndRateActivity(intent)) {
                                    if (mOnRequestChangeStateToClose != null) {
                                        mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                                    }
                                } else {
                                    Toast.makeText(mContext, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        mRemoveAdMenuItem.setBackgroundResource(R.color.transparent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // This item uses the bottom-item focus drawable, unlike the middle items above it.
        mAboutMenuItem.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mAboutMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_bottom_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {

                            hideMenu();
                            showAppInfo();
                        }
                        mAboutMenuItem.setBackgroundResource(R.color.transparent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Same store flow as the rate dialog's accept button, except that it hides the menu
        // instead of the dialog.
        mReviewMenuItem.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mReviewMenuItem.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (event.getX() > 0 && event.getX() < v.getWidth() && event.getY() > 0 && event.getY() < v.getHeight()) {

                            hideMenu();
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=com.apps.pvt.floatsms"));
                            if (startReviewAndRateActivity(intent)) {
                                if (mOnRequestChangeStateToClose != null) {
                                    mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                                }
                            } else {
                                //Use secondary market URL in case default market not found
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.apps.pvt.floatsms"));
                                if (startReviewAndRateActivity(intent)) {
                                    if (mOnRequestChangeStateToClose != null) {
                                        mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                                    }
                                } else {
                                    Toast.makeText(mContext, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        mReviewMenuItem.setBackgroundResource(R.color.transparent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        mSettingContainer = (LinearLayout) findViewById(R.id.conversation_list_settings_container);

        mLongClickMenu = (RelativeLayout) _container.findViewById(R.id.long_click_item_menu);
        // Tapping outside the menu's buttons dismisses the long-click menu and leaves
        // mLongPressedPosition as it is.
        mLongClickMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mLongClickMenu.setVisibility(GONE);
            }
        });



        // These buttons decide a tap by raw screen movement rather than by view bounds. The action
        // runs only if the finger moved less than 7 pixels on both axes since ACTION_DOWN.
        // Example: down at (100, 200) and up at (105, 203) gives 5 and 3, so it acts; up at (110,
        // 200) gives 10 on x, so nothing happens.
        mDeleteButton.setOnTouchListener(new OnTouchListener() {
            // Fields of the anonymous listener keep the ACTION_DOWN position between events.
            float initX, initY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initX = event.getRawX();
                        initY = event.getRawY();
                        mDeleteButton.setBackgroundResource(R.drawable.long_press_menu_item_middle_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(initX - event.getRawX()) < 7 && Math.abs(initY - event.getRawY()) < 7) {
                            mLongClickMenu.setVisibility(GONE);
                            // The adapter maps the long-pressed row to its thread id.
                            // deleteConversation then deletes that thread in the background and
                            // broadcasts the id.
                            deleteConversation(mConversationAdapter.getThreadIdByPosition(mLongPressedPosition));
                        }
                        mDeleteButton.setBackgroundResource(R.color.transparent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        mMarkSpamButton.setOnTouchListener(new OnTouchListener() {
            float initX, initY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initX = event.getRawX();
                        initY = event.getRawY();
                        mMarkSpamButton.setBackgroundResource(R.drawable.long_press_menu_item_bottom_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(initX - event.getRawX()) < 7 && Math.abs(initY - event.getRawY()) < 7) {
                            mLongClickMenu.setVisibility(GONE);
                            // Each comma-separated recipient number of the long-pressed
                            // conversation is stored as a spam number. A SQLException is only
                            // printed, and the menu is already hidden in either case.
                            SpamDataSource _spamDataSource = new SpamDataSource(mContext);
                            try {
                                _spamDataSource.open();
                                for (String _number : mConversationAdapter.getConversation(mLongPressedPosition, false).getRecipientNumbers().split(","))
                                    _spamDataSource.addSpamNumber(_number);
                                _spamDataSource.close();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                        mMarkSpamButton.setBackgroundResource(R.color.transparent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        mCallLongClickButton.setOnTouchListener(new OnTouchListener() {
            float initX, initY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initX = event.getRawX();
                        initY = event.getRawY();
                        mCallLongClickButton.setBackgroundResource(R.drawable.long_press_menu_item_bottom_focus);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(initX - event.getRawX()) < 7 && Math.abs(initY - event.getRawY()) < 7) {
                            mLongClickMenu.setVisibility(GONE);
                            // The conversation's whole recipient number string goes to callTo,
                            // which prefixes it with tel:.
                            callTo(mConversationAdapter.getConversation(mLongPressedPosition, false).getRecipientNumbers());
                        }
                        mCallLongClickButton.setBackgroundResource(R.color.transparent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        mConversationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu is shown before the position is recorded. Returning false leaves the
                // gesture unconsumed, and the item click guard above relies on the menu already
                // being visible.
                mLongClickMenu.setVisibility(VISIBLE);
                mLongPressedPosition = position;
                return false;
            }
        });

        // Lets the message list view trigger a deletion handled here; close() unregisters it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mDeleteConversationFromMessageListView,
                new IntentFilter("delete-conversation-from-message-list-view"));
        mOnRefreshUnreadCountRequest = pRefreshUnreadCountListener;
        // Called at once, so the listener must not be null.
        mOnRefreshUnreadCountRequest.refresh();

        // Walks every conversation row on its own cursor, separate from the adapter's, and fills
        // only the cache entries that are missing. The maps are synchronized because the UI thread
        // may write the same keys while this runs.
        Thread _updateCacheThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor _cursor = getConversationCursor(mContext);
                if (_cursor != null && _cursor.moveToFirst()) {
                    while (!_cursor.isAfterLast()) {
                        updateCacheByCursor(_cursor);
                        _cursor.moveToNext();
                    }
                    // The cursor is closed both after a full walk and when it had no rows.
                    _cursor.close();
                } else if (_cursor != null) {
                    _cursor.close();
                }
            }
        });
        // Minimum priority keeps the contact and address lookups from competing with the UI
        // thread.
        _updateCacheThread.setPriority(Thread.MIN_PRIORITY);
        _updateCacheThread.start();

    }


    /**
     * Resolves the theme id and applies the theme color and the shared typeface to the header, the
     * new button, the app info panel, both menus and the rate dialog. It looks views up by id on
     * each call, so it works whenever the layout is inflated. The constructor calls it, and so do
     * the theme and font broadcasts.
     */
    public void updateTheme() {

        RelativeLayout _header = (RelativeLayout) findViewById(R.id.conversation_list_header);
        FSCircularView _newBtn = (FSCircularView) findViewById(R.id.conversation_compose_new_button);

        //update the theme color
        int _conversationListThemeId = ChatHeadManager.themeId;
        // A negative themeId means no fixed theme, so a stored random number is reduced modulo the
        // theme count. Example: randomNumber 13 with 5 themes gives theme 3.
        if (ChatHeadManager.themeId < 0) {
            _conversationListThemeId = ChatHeadManager.randomNumber % ChatHeadManager.themeCount;
        }

        // The adapter is null after close(), and only the view styling is applied then.
        if (mConversationAdapter != null) {
            mConversationAdapter.setThemeId(_conversationListThemeId);
        }
        // set the headerBar background and the theme color
        _header.setBackgroundResource(ChatHeadManager.headerBackgrounds.get(_conversationListThemeId));
        _newBtn.setFillColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_conversationListThemeId)));

        TextView _tv = (TextView) findViewById(R.id.conversation_list_header_name);
        _tv.setTypeface(ChatHeadManager.typeface);


        //set the application info widget
        TextView _appInfoHeader = (TextView) findViewById(R.id.conversation_list_app_info_header);
        _appInfoHeader.setTextColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_conversationListThemeId)));
        _appInfoHeader.setTypeface(ChatHeadManager.typeface);

        TextView _appInfoBy = (TextView) findViewById(R.id.conversation_list_app_info_by);
        TextView _appInfoEmail = (TextView) findViewById(R.id.conversation_list_app_info_email);
        TextView _appInfoVersion = (TextView) findViewById(R.id.conversation_list_app_info_version);
        _appInfoBy.setTypeface(ChatHeadManager.typeface);
        _appInfoEmail.setTypeface(ChatHeadManager.typeface);
        _appInfoVersion.setTypeface(ChatHeadManager.typeface);


        //apply the typeface to the menu items too
        mRemoveAdMenuItem.setTypeface(ChatHeadManager.typeface);
        mSettingsMenuItem.setTypeface(ChatHeadManager.typeface);
        mSpamListMenuItem.setTypeface(ChatHeadManager.typeface);
        mReviewMenuItem.setTypeface(ChatHeadManager.typeface);
        mAboutMenuItem.setTypeface(ChatHeadManager.typeface);

        //apply the typeface to the long-click menu items
        TextView _longClickHeader = (TextView) findViewById(R.id.conversation_list_long_click_item_menu_header);
        _longClickHeader.setTypeface(ChatHeadManager.typeface);
        _longClickHeader.setTextColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_conversationListThemeId)));
        mDeleteButton.setTypeface(ChatHeadManager.typeface);
        mCallLongClickButton.setTypeface(ChatHeadManager.typeface);
        mMarkSpamButton.setTypeface(ChatHeadManager.typeface);

        //change the typeface for the ask to rate dialog
        TextView _askToRateHeader = (TextView)findViewById(R.id.conversation_list_rate_ask_dialog_header);
        TextView _askToRateMessage = (TextView)findViewById(R.id.conversation_list_rate_ask_dialog_message);
        TextView _askToRateAccept = (TextView)findViewById(R.id.conversation_list_rate_ask_dialog_accept);
        TextView _askToRateCancel = (TextView)findViewById(R.id.conversation_list_rate_ask_dialog_cancel);
        _askToRateHeader.setTypeface(ChatHeadManager.typeface);
        _askToRateHeader.setTextColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_conversationListThemeId)));
        _askToRateMessage.setTypeface(ChatHeadManager.typeface);
        _askToRateAccept.setTypeface(ChatHeadManager.typeface);
        _askToRateCancel.setTypeface(ChatHeadManager.typeface);

    }

    /**
     * Places the call directly with ACTION_CALL, and only if some activity resolves the intent. If
     * none does, nothing happens and the view stays open.
     */
    private void callTo(String pNumber) {
        String _link = "tel:" + pNumber;
        Intent _intent = new Intent(Intent.ACTION_CALL, Uri.parse(_link));
        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> activityList = mContext.getPackageManager()
                .queryIntentActivities(_intent, 0);
        if (activityList.size() > 0) {
            mContext.startActivity(_intent);
            if (mOnRequestChangeStateToClose != null) {
                mOnRequestChangeStateToClose.onRequestChangeStateToClose();
            }
        }

    }

    /**
     * Wraps startActivity so callers can try a fallback. It returns true if the activity started
     * and false when no activity handles the intent.
     */
    private boolean startReviewAndRateActivity(Intent aIntent) {
        boolean _success = false;
        try {
            mContext.startActivity(aIntent);
            _success = true;
        } catch (ActivityNotFoundException anfe) {

        }
        return _success;
    }

    /**
     * Fills the caches for the thread at the cursor's current row; the caller positions the cursor
     * and advances it. Names, count and thumbnail are worked out only when the name cache lacks
     * the thread, and the unread count only when its own cache lacks it. Entries already written
     * by the new-message receiver or by markRead are therefore kept.
     */
    private void updateCacheByCursor(Cursor pCursor) {
        int _threadId = pCursor.getInt(pCursor.getColumnIndex("_id"));
        if (!mConversationRecipientNameCache.containsKey(_threadId)) {

            String _recipientNames = "";
            String recipientIds = pCursor.getString(pCursor.getColumnIndex("recipient_ids"));
            // recipient_ids holds canonical address ids separated by spaces. Tokens that are not
            // numbers are skipped and not counted; for example, "12 x 34" gives a count of 2.
            String[] ids = recipientIds.split(" ");
            Uri _uri = null;
            int _count = 0;
            Cursor addressCursor = null;
            Cursor nameCursor = null;
            for (int j = 0; j < ids.length; j++) {
                long _thisId = -1;
                try {
                    _thisId = Long.parseLong(ids[j]);
                } catch (NumberFormatException e) {
                    continue;
                }
                // The count includes ids whose address lookup returns no row, so it can be larger
                // than the number of names joined below.
                _count++;
                // release the cursor of the previous recipient before opening a new one
                if (addressCursor != null) {
                    addressCursor.close();
                }
                // Resolves the canonical address id to its stored address, which is read from the
                // first column.
                addressCursor = mContext.getContentResolver().query(
                        ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), _thisId),
                        null, null, null, null);
                if (addressCursor != null && addressCursor.moveToFirst()) {
                    String _phoneNumber = addressCursor.getString(0);
                    // Addresses that are empty after removing spaces add neither a name nor a
                    // thumbnail.
                    if (_phoneNumber != null && _phoneNumber.replace(" ", "").length() > 0) {

                        // Looks the address up in the contacts' phone lookup, with the address
                        // uri-encoded into the path.
                        Uri uri = Uri.withAppendedPath(
                                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(_phoneNumber));

                        if (nameCursor != null) {
                            nameCursor.close();
                        }
                        nameCursor = mContext.getContentResolver().query(
                                uri,
                                null, null, null, null);

                        if (nameCursor != null && nameCursor.getCount() > 0) {
                            nameCursor.moveToFirst();

                            // Entries are joined with ", ". For ids 12 and 34 where only the first
                            // matches a contact, the result is that contact's display name, a
                            // comma and a space, then the second id's raw address.
                            if (_recipientNames.length() == 0) {
                                _recipientNames += nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            } else {
                                _recipientNames += ", " + nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            }
                            // The thumbnail ends up as that of the last matching contact that has
                            // a photo; a later match without one leaves the earlier uri in place.
                            if (nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI)) != null) {
                                _uri = Uri.parse(nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI)));
                            }
                        } else {
                            if (_recipientNames.length() == 0) {
                                _recipientNames += _phoneNumber;
                            } else {
                                _recipientNames += ", " + _phoneNumber;
                            }
                        }
                    }
                }
            }
            if (addressCursor != null) {
                addressCursor.close();
            }
            if (nameCursor != null) {
                nameCursor.close();
            }
            // A thread whose ids all fail still gets an empty name, a count of zero and a null
            // uri, which also marks it as done for later passes.
            mConversationRecipientNameCache.put(_threadId, _recipientNames);
            mConversationRecipientCountCache.put(_threadId, _count);
            mConversationThumbnailUriCache.put(_threadId, _uri);

        }


        if (!mConversationUnreadCountCache.containsKey(_threadId)) {
            // The unread count is read from the provider for the same thread id.
            int _unreadCount = SmsReceiver.getUnreadByThreadId(mContext.getContentResolver(), pCursor.getInt(pCursor.getColumnIndex("_id")));
            mConversationUnreadCountCache.put(_threadId, _unreadCount);
        }
    }


    public void setOnRequestChangeStateToClose(OnRequestChangeStateToClose mRequest) {
        mOnRequestChangeStateToClose = mRequest;
    }

    /**
     * Queues the provider delete on an AsyncTask and broadcasts "delete-conversation" at once, so
     * listeners hear of it before the thread is gone from the provider. The unread count is
     * refreshed only when the task finishes.
     */
    public void deleteConversation(int pId) {

        DeleteThreadAsyncTask _deleteTask = new DeleteThreadAsyncTask();
        _deleteTask.execute(pId);

        Intent _broadcastIntent = new Intent("delete-conversation");
        _broadcastIntent.putExtra("conversation_id", pId);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(_broadcastIntent);

    }

    public SMSConversationModel getConversation(int position, boolean useNameWithNumber) {
        return mConversationAdapter.getConversation(position, useNameWithNumber);
    }

    /**
     * Queries the adapter's conversations uri with simple=true appended, newest first. The result
     * may be null; the caller owns the cursor and must close it.
     */
    public static Cursor getConversationCursor(Context pContext) {
        Uri _conversationsUri = Uri.parse(ConversationAdapter.CONTENT_CONVERSATIONS_URI.toString() + "?simple=true");
        return pContext.getContentResolver().query(_conversationsUri, null, null, null, "date DESC");
    }

    /**
     * The version label is built from a string resource plus a fixed suffix each time the panel
     * opens.
     */
    private void showAppInfo() {
        TextView _version = (TextView) findViewById(R.id.conversation_list_app_info_version);
        String s = mContext.getResources().getString(R.string.versaion);
        _version.setText(s + " 2.16");
        mAppInfoContainer.setVisibility(View.VISIBLE);
    }

    private void hideAppInfo() {
        mAppInfoContainer.setVisibility(View.GONE);
    }

    public void showMenu() {
        mMenu.setVisibility(View.VISIBLE);
    }

    private void hideMenu() {
        mMenu.setVisibility(View.GONE);
    }

    /**
     * Builds a fresh Settings view on each call and adds it to the container that the spam list
     * also uses. Its back listener removes it again.
     */
    private void showSettings() {
        mSettingView = new Settings(mContext);
        mSettingView.setOnBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSettings();
            }
        });
        mSettingContainer.addView(mSettingView);
        mSettingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Leaving settings, unlike leaving the spam list, brings up the ask-to-rate dialog.
     */
    private void hideSettings() {
        mSettingContainer.removeView(mSettingView);
        mSettingView = null;
        mSettingContainer.setVisibility(View.GONE);

        showAskToRateDialog();
    }

    /**
     * Shares mSettingContainer with settings; its back listener removes the list and hides the
     * container.
     */
    private void showSpamList() {
        mSpamNumberList = new SpamNumberList(mContext);
        mSpamNumberList.setOnBackListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSpamList();
            }
        });
        mSettingContainer.addView(mSpamNumberList);
        mSettingContainer.setVisibility(View.VISIBLE);
    }

    private void hideSpamList() {
        mSettingContainer.removeView(mSpamNumberList);
        mSpamNumberList = null;
        mSettingContainer.setVisibility(View.GONE);
    }

    private void showAskToRateDialog() {
        RelativeLayout _askToRateDialog = (RelativeLayout)findViewById(R.id.conversation_list_rate_ask_dialog);
        _askToRateDialog.setVisibility(View.VISIBLE);

    }

    private void hideAskToRateDialog() {
        RelativeLayout _askToRateDialog = (RelativeLayout)findViewById(R.id.conversation_list_rate_ask_dialog);
        _askToRateDialog.setVisibility(View.GONE);
    }

    /**
     * Only read == 1 does anything: it queues the provider update and sets the cached unread count
     * to 0. A thread not yet in the cache stays absent, so the background fill later reads its
     * count from the provider.
     */
    void markRead(Uri uri, int threadId, int read) {
        if (read == 1) {
            new MarkConversationRead().execute(uri.toString(), String.valueOf(threadId));
            if (mConversationUnreadCountCache.containsKey(threadId)) {
                mConversationUnreadCountCache.put(threadId, 0);
            }

        }
    }

    /**
     * Deletes the whole thread passed as the first parameter from the mms-sms conversations
     * provider and flushes Message's cache, off the UI thread. onPostExecute then runs on the UI
     * thread and asks the owner to refresh the unread count.
     */
    private class DeleteThreadAsyncTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected String doInBackground(Integer... params) {
            Uri _uri = Uri.withAppendedPath(
                    Uri.parse("content://mms-sms/conversations/"),
                    String.valueOf(params[0]));
            mContext.getContentResolver().delete(_uri, null, null);
            Message.flushCache();

            return null;
        }

        @Override
        protected void onPostExecute(String values) {
            mOnRefreshUnreadCountRequest.refresh();
        }
    }

    /**
     * params[0] is the conversation uri string; params[1], the thread id, is not read here. The
     * update sets the column Message.PROJECTION[1] to 1 on rows matching read = ? with
     * Message.SELECTION_UNREAD as the arguments. An IllegalArgumentException from the provider is
     * swallowed, and with no onPostExecute the returned string goes unused.
     */
    private class MarkConversationRead extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            String result;
            if (params[0] == null) {
                result = "";
            } else {
                String[] sel = Message.SELECTION_UNREAD;
                ContentResolver cr = mContext.getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put(Message.PROJECTION[1], 1);

                try {
                    cr.update(Uri.parse(params[0]), cv, "read = ?", sel);
                    result = null;
                } catch (IllegalArgumentException e) {
                    result = null;
                }
            }
            return result;
        }
    }

    /**
     * Does the same cache fill as the constructor's thread, packaged as an AsyncTask. It returns
     * an empty string when there is no cursor or no row, and null after a full walk.
     */
    private class LoadConversationCache extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            String result;
            Cursor _cursor = getConversationCursor(mContext);
            if (_cursor == null || !_cursor.moveToFirst()) {
                result = "";
            } else {
                while (!_cursor.isAfterLast()) {
                    updateCacheByCursor(_cursor);
                    _cursor.moveToNext();
                }
                _cursor.close();
                result = null;
            }
            return result;
        }
    }

    /**
     * If the adapter holds a pending dismissal id of zero or more, that thread is deleted first.
     * The given position is then marked as preparing to dismiss, and a fresh cursor is built in
     * the background.
     */
    private class SetPreparingToDismissThread extends AsyncTask<Integer, Integer, Cursor> {

        @Override
        protected Cursor doInBackground(Integer... positions) {
            if (mConversationAdapter.getDismissingId() >= 0) {
                Uri _uri = Uri.withAppendedPath(
                        Uri.parse("content://mms-sms/conversations/"),
                        String.valueOf(mConversationAdapter.getDismissingId()));
                mContext.getContentResolver().delete(_uri, null, null);
            }
            mConversationAdapter.setPreparingToDismiss(positions[0]);
            return getConversationCursor(mContext);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            // The new cursor reaches the adapter on the UI thread, after the background delete.
            mConversationAdapter.changeCursor(cursor);
        }
    }

    /**
     * On API 19 and up, the banner shows only when another package is the default SMS app; in
     * every other case it is hidden. Its button asks the system to switch the default to this
     * package and then requests the floating UI to close.
     */
    private void handleSetDefaultAppUI() {
        final String myPackageName = mContext.getPackageName();
        LinearLayout _setDefaultPart = (LinearLayout)findViewById(R.id.set_default_app);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(mContext))) {

                _setDefaultPart.setVisibility(VISIBLE);
                Button _setDefaultBtn = (Button)findViewById(R.id.conversation_list_set_default_btn);
                _setDefaultBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent =
                                new Intent(Telephony.Sms.Intents
                                        .ACTION_CHANGE_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                myPackageName);
                        mContext.startActivity(intent);
                        mOnRequestChangeStateToClose.onRequestChangeStateToClose();
                    }
                });

            }else {
                _setDefaultPart.setVisibility(GONE);
            }
        } else {
            _setDefaultPart.setVisibility(GONE);
        }
    }

    /**
     * Each call with true rechecks the default SMS app, so the banner follows changes made while
     * the view was hidden.
     */
    public void setIsVisible(boolean pIsVisible) {
        mIsVisible = pIsVisible;
        if (mIsVisible){
            handleSetDefaultAppUI();
        }
    }


    /**
     * Undoes the constructor's registrations and releases the adapter's cursor. Afterwards the
     * adapter field is null, so methods that use the adapter, such as getConversation, must not be
     * called.
     */
    public void close() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mDeleteConversationFromMessageListView);
        if (mConversationListView != null) {
            mConversationListView.setAdapter(null);
        }
        if (mConversationAdapter != null) {
            // The current cursor is closed before changeCursor(null) detaches it from the adapter.
            mConversationAdapter.getCursor().close();
            mConversationAdapter.changeCursor(null);
            mConversationAdapter = null;
        }
    }

}
