/*
 * Backs a conversation's message list with one cursor that joins the thread's non-draft messages
 * and its draft SMS rows, and binds each row as an incoming or an outgoing bubble. getCursor
 * builds that cursor at construction and again in onContentChanged, which swaps it in and then
 * notifies an optional listener. updateTheme reads the shared ChatHeadManager and
 * ConversationListView caches to pick a theme index and an avatar (photo, group icon, initial or
 * person icon) for conversationInfo. bindView applies that choice only when it first builds a
 * ViewHolder for a view, so updateTheme has to run before rows are first bound. Draft rows draw
 * nothing, and their text goes to the draft listener.
 */
package com.apps.pvt.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.floatsms.ChatHeadManager;
import com.apps.pvt.floatsms.ConversationListView;
import com.apps.pvt.floatsms.R;
import com.apps.pvt.listener.OnContentChanged;
import com.apps.pvt.listener.OnDraftMessageChangeListener;
import com.apps.pvt.model.Message;
import com.apps.pvt.model.SMSConversationModel;
import com.apps.pvt.utils.Converter;
import com.apps.pvt.utils.CustomLinkMovementMethod;
import com.apps.pvt.utils.SmileyParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

public class MessageAdapter extends ResourceCursorAdapter {
	static String TAG = "test";

	// Message type 3 is a draft
	private static String WHERE =
			"("
			+ Message.PROJECTION_JOIN[4] + " != 3"
			+ " OR "
			+ Message.PROJECTION_JOIN[4] + " IS NULL"
			+ ")";
	/**
	 * Selects draft rows (type 3) whose PROJECTION_SMS[3] column equals the single selection
	 * argument; getCursor fills that argument with the number parsed from the uri's last segment.
	 */
	private static String WHERE_DRAFT =
			"("
			+ Message.PROJECTION_SMS[3] + " = ?"
			+ " AND " + Message.PROJECTION_SMS[4] + " = 3"
			+ ")";

	/**
	 * The uri's last path segment as a number, or -1 when the uri or its last segment is null.
	 */
	private int threadId = -1;
	private Uri mUri;

	private String address = null;
	private String name = null;
	private String displayName = null;

	/**
	 * Index into ChatHeadManager's themeColors and bubbleInBackgrounds; it stays 7 until
	 * updateTheme runs with conversationInfo set.
	 */
	private int mThemeId = 7;
	/**
	 * Must be set before updateTheme is called, because updateTheme changes nothing while this is
	 * null.
	 */
	public SMSConversationModel conversationInfo = null;
	private OnDraftMessageChangeListener mDraftMessageChangedListener;

	private boolean convertNCR;
	private boolean showEmoticons;

	/**
	 * Body of the last draft row bound; it keeps its earlier value, or null, until a draft row is
	 * bound.
	 */
	public CharSequence draftMessage;
	/**
	 * Set from outside; incoming bubbles show this photo, or the default person icon when it is
	 * null.
	 */
	public Uri senderAvatarUri;

	/**
	 * Avatar chosen by updateTheme and drawn in bindView: a non-null mAvatarUri comes first, then
	 * an icon id of 0 or more, and otherwise (id -1) mAvatarText is shown and the image view is
	 * hidden.
	 */
	private int mAvatarBgrColorResourceId = R.color.theme_color_1;
	private String mAvatarText = "";
	private Uri mAvatarUri = null;
	private int mAvatarIconResourceId = R.drawable.common_signin_btn_icon_dark;

	/**
	 * Holder of the view bound most recently; every bindView call reassigns it.
	 */
	private ViewHolder holder;
	View.OnLongClickListener mLongClickListener;
	private OnContentChanged mOnContentChanged;

	public MessageAdapter(
			Context pContext, Uri u, OnDraftMessageChangeListener pListener) {
		// The last argument turns on auto-requery, so content changes behind the cursor reach
		// onContentChanged below.
		super(
				pContext,
				R.layout.message_list_item,
				getCursor(pContext.getContentResolver(), u),
				true);

		mDraftMessageChangedListener = pListener;
		mUri = u;

		convertNCR = true;
		showEmoticons = false;

		// Unlike in getCursor, a non-numeric last segment is not caught here, so Integer.parseInt
		// throws NumberFormatException out of the constructor.
		if (u != null && u.getLastPathSegment() != null) {
			threadId = Integer.parseInt(u.getLastPathSegment());
		} else {
			threadId = -1;
		}
		Log.d("test", "message adapter::thread id====" + threadId);
	}

	public void updateTheme() {
		if (conversationInfo != null) {
			// A negative global themeId means there is no fixed theme, so each conversation gets
			// its own index; for example, id 12, randomNumber 5 and themeCount 8 give (12 + 5) % 8
			// = 1.
			if (ChatHeadManager.themeId < 0) {
				mThemeId = (conversationInfo.getId()
						+ ChatHeadManager.randomNumber)
							% ChatHeadManager.themeCount;
			} else {
				mThemeId = ChatHeadManager.themeId;
			}
		}

		if (conversationInfo != null) {
			mAvatarBgrColorResourceId =
					ChatHeadManager.themeColors.get(mThemeId);
			// A photo is used only when a thumbnail uri is cached for this conversation and the
			// count cache records exactly one recipient.
			if (ConversationListView.mConversationThumbnailUriCache
						.get(conversationInfo.getId()) != null
					&& ConversationListView.mConversationRecipientCountCache
						.get(conversationInfo.getId()) == 1) {
				mAvatarUri = ConversationListView
						.mConversationThumbnailUriCache
							.get(conversationInfo.getId());
				mAvatarText = "";
				mAvatarIconResourceId = -1;
			} else {
				mAvatarUri = null;
				// More than one recipient shows the group icon; the null check comes first, so a
				// missing count falls through to the single-contact branch.
				if (ConversationListView.mConversationRecipientCountCache
							.get(conversationInfo.getId()) != null
						&& ConversationListView.mConversationRecipientCountCache
							.get(conversationInfo.getId()) > 1) {
					mAvatarIconResourceId = R.drawable.ic_group_light_large;
					mAvatarText = "";
				} else {
					// A name whose first character is neither a digit nor "+" shows that character
					// upper-cased, so "jo" shows "J"; a name starting with a digit or "+" shows
					// the person icon.
					if (!Character.isDigit(
							conversationInfo
								.getRecipientNames()
									.charAt(0))
									&& !conversationInfo
									.getRecipientNames()
									.substring(0, 1)
									.equals("+")) {
						mAvatarIconResourceId = -1;
						mAvatarText = conversationInfo
								.getRecipientNames()
								.substring(0, 1)
								.toUpperCase();
					} else {
						mAvatarIconResourceId =
								R.drawable.ic_person_light_large;
						mAvatarText = "";
					}
				}
			}
		}
	}

	public void setOnLongClickListener(View.OnLongClickListener pListener) {
		mLongClickListener = pListener;
	}

	/**
	 * Returns the thread's messages, its drafts, both merged, or null when neither query produced
	 * a cursor; a query that throws is logged and treated as a missing cursor.
	 */
	public static Cursor getCursor(ContentResolver cr, Uri u) {
		Log.d(TAG, "getCursor(" + u + ")");
		Cursor[] c = new Cursor[] { null, null };
		int tid = -1;

		// If the last segment is not a number, tid stays -1, and the draft query then runs with
		// "-1" as its argument.
		try {
			tid = Integer.parseInt(u.getLastPathSegment());
		} catch (Exception e) {
			Log.e(TAG, "error parsing uri: " + u, e);
		}

		try {
			Log.d(TAG, "where: " + WHERE);
			c[0] = cr.query(
					u, Message.PROJECTION_JOIN, WHERE, null, null);
		} catch (NullPointerException e) {
			Log.e(TAG, "error query: " + u + " / " + WHERE, e);
			c[0] = null;
		} catch (SQLiteException e) {
			Log.e(TAG, "error getting messages", e);
		}

		String[] sel = { String.valueOf(tid) };
		try {
			Log.d(TAG, "where: " + WHERE_DRAFT + " / sel: " + sel);
			c[1] = cr.query(
					Uri.parse("content://sms/"),
					Message.PROJECTION_SMS,
					WHERE_DRAFT,
					sel,
					"date ASC");
		} catch (NullPointerException e) {
			Log.e(
					TAG,
					"error query: " + u + " / " + WHERE_DRAFT + " sel: " + sel,
					e);
			c[1] = null;
		} catch (SQLiteException e) {
			Log.e(TAG, "error getting drafts", e);
		}

		// MergeCursor places all draft rows after the message rows. A cursor left out is closed.
		if (c[1] != null && c[1].getCount() != 0) {
			// Only non-empty cursors are merged: an empty message cursor with drafts present gives
			// just the drafts, and with no drafts the message cursor is returned even when it is
			// empty.
			if (c[0] != null && c[0].getCount() != 0) {
				return new MergeCursor(c);
			} else {
				if (c[0] != null) c[0].close();
				return c[1];
			}
		} else {
			if (c[1] != null) c[1].close();
			return c[0];
		}
	}

	/**
	 * Rebuilds one row from the cursor's current position. The holder's fixed parts (avatar,
	 * bubble colors, typefaces) are set once per view, and then the message type picks the
	 * outgoing bubble, the incoming bubble or, for a draft, neither.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Message m = Message.getMessage(context, cursor);

		holder = (ViewHolder) view.getTag();
		// Views are recycled, so this block runs once per view; the avatar and theme values read
		// here are those current at that time and are not refreshed when the view is reused.
		if (holder == null) {
			holder = new ViewHolder();

			holder.imgAvatarIn = (CircleImageView) view.findViewById(
					R.id.message_list_item_avatar_in);
			holder.tvAvatarText = (TextView) view.findViewById(
					R.id.message_list_item_first_character_in);
			holder.tvAvatarText.setTypeface(ChatHeadManager.typeface);
			if (holder.imgAvatarIn.getVisibility() != View.VISIBLE) {
				holder.imgAvatarIn.setVisibility(View.VISIBLE);
			}
			if (mAvatarUri != null) {
				holder.imgAvatarIn.setImageURI(mAvatarUri);
				holder.tvAvatarText.setText("");
			} else {
				if (mAvatarIconResourceId >= 0) {
					holder.imgAvatarIn.setImageResource(
							mAvatarIconResourceId);
					holder.tvAvatarText.setText("");
				} else {
					holder.tvAvatarText.setText(mAvatarText);
					holder.imgAvatarIn.setVisibility(View.GONE);
				}
			}
			holder.fscvAvatarInBgr = (FSCircularView) view.findViewById(
					R.id.message_list_item_icon_bgr_in);
			holder.fscvAvatarInBgr.setFillColor(context.getResources().getColor(
					mAvatarBgrColorResourceId));

			holder.tvContainerIn = (LinearLayout) view.findViewById(
					R.id.container_in);
			holder.llLayoutIn = (LinearLayout) view.findViewById(R.id.layout_in);
			holder.rlBubbleInArrow = (RelativeLayout) view.findViewById(
					R.id.message_in_bubble_arrow);
			holder.llLayoutIn.setBackgroundResource(
					ChatHeadManager.bubbleInBackgrounds.get(mThemeId));
			holder.rlBubbleInArrow.setBackgroundResource(
					ChatHeadManager.themeColors.get(
							mThemeId));

			holder.tvBodyIn = (TextView) view.findViewById(R.id.body_in);
			holder.tvBodyIn.setTypeface(ChatHeadManager.typeface);
			holder.tvDateIn = (TextView) view.findViewById(R.id.date_in);
			holder.tvDateIn.setTypeface(ChatHeadManager.typeface);
			holder.ivPhotoIn = (ImageView) view.findViewById(R.id.picture_in);
			holder.vLayoutIn = view.findViewById(R.id.layout_in);

			holder.tvContainerOut = (LinearLayout) view.findViewById(
					R.id.container_out);
			holder.tvBodyOut = (TextView) view.findViewById(R.id.body_out);
			holder.tvBodyOut.setTypeface(ChatHeadManager.typeface);
			holder.tvDateOut = (TextView) view.findViewById(R.id.date_out);
			holder.tvDateOut.setTypeface(ChatHeadManager.typeface);
			holder.ivPhotoOut = (ImageView) view.findViewById(R.id.picture_out);
			holder.vLayoutOut = view.findViewById(R.id.layout_in);
			holder.tvStatusOut = (TextView) view.findViewById(R.id.status_out);
			holder.tvStatusOut.setTypeface(ChatHeadManager.typeface);

			view.setTag(holder);
		}

		// The type decides the layout: sent, outbox, failed and 128 are outgoing, a draft is
		// hidden, and every other type is drawn as incoming.
		int t = m.getType();

		long time = m.getDate();

		Bitmap pic = m.getPicture();
		CharSequence text = m.getBody();

		switch (t) {
		// outgoing: sent, outbox, failed, MMS sent
		case Telephony.Sms.MESSAGE_TYPE_SENT:
		case Telephony.Sms.MESSAGE_TYPE_OUTBOX:
		case Telephony.Sms.MESSAGE_TYPE_FAILED:
		case 128:
			holder.tvContainerIn.setVisibility(View.GONE);
			holder.tvContainerOut.setVisibility(View.VISIBLE);

			holder.tvDateOut.setText(ConversationAdapter.composeDateTimeInfo(
					context, new Date(time), true));

			if (pic != null) {
				// BITMAP_PLAY is compared by reference as a marker, and the play-button drawable
				// is shown in its place.
				if (pic == Message.BITMAP_PLAY) {
					holder.ivPhotoOut.setImageResource(
							R.drawable.mms_play_btn);
				} else {
					holder.ivPhotoOut.setImageBitmap(pic);
				}
				holder.ivPhotoOut.setVisibility(View.VISIBLE);
				holder.ivPhotoOut.setOnLongClickListener(
						m.getSaveAttachmentListener(context));
			} else {
				holder.ivPhotoOut.setVisibility(View.GONE);
				holder.ivPhotoOut.setOnClickListener(null);
			}

			// INVISIBLE rather than GONE keeps the body's space in the bubble when there is no
			// text.
			if (text == null) {
				holder.tvBodyOut.setVisibility(View.INVISIBLE);
			} else {
				// The constructor sets convertNCR to true and showEmoticons to false, so bodies
				// get numeric character references converted and no smiley spans.
				if (convertNCR) {
					text = Converter.convertDecNCR2Char(text);
				}
				if (showEmoticons) {
					text = SmileyParser.getInstance(context)
							.addSmileySpans(text);
				}
				holder.tvBodyOut.setText(text);
				holder.tvBodyOut.setVisibility(View.VISIBLE);
			}

			// The status line is hidden for sent, shows "sending" in light gray for outbox and the
			// failed text in red for failed, and is hidden for any other type such as 128.
			if (m.getType() == Telephony.Sms.MESSAGE_TYPE_SENT) {
				holder.tvStatusOut.setVisibility(View.GONE);
			} else {
				if (m.getType() == Telephony.Sms.MESSAGE_TYPE_OUTBOX) {
					holder.tvStatusOut.setVisibility(View.VISIBLE);
					holder.tvStatusOut.setText(
							context.getString(R.string.sending));
					holder.tvStatusOut.setTextColor(
							context.getResources().getColor(R.color.light_gray));
				} else {
					if (m.getType() == Telephony.Sms.MESSAGE_TYPE_FAILED) {
						holder.tvStatusOut.setVisibility(View.VISIBLE);
						holder.tvStatusOut.setText(
								context.getString(R.string.failed_message));
						holder.tvStatusOut.setTextColor(
								context.getResources().getColor(R.color.red));
					} else {
						holder.tvStatusOut.setVisibility(View.GONE);
					}
				}
			}
			break;

		// A draft gets no bubble; its text is kept in draftMessage, and the listener receives the
		// whole Message each time the row is bound, so it can fire again when the row is rebound.
		case Telephony.Sms.MESSAGE_TYPE_DRAFT:
			draftMessage = text;
			if (mDraftMessageChangedListener != null) {
				mDraftMessageChangedListener.onDraftMessageChanged(m);
			}
			holder.tvContainerIn.setVisibility(View.GONE);
			holder.tvContainerOut.setVisibility(View.GONE);
			break;

		default:
			holder.tvContainerOut.setVisibility(View.GONE);
			holder.tvContainerIn.setVisibility(View.VISIBLE);

			holder.tvDateIn.setText(ConversationAdapter.composeDateTimeInfo(
					context, new Date(time), true));
			// The incoming avatar is set again on every bind, replacing the one chosen when the
			// holder was built; if that block hid the image view for a text initial, the view
			// stays hidden.
			if (senderAvatarUri == null) {
				holder.imgAvatarIn.setImageResource(
						R.drawable.ic_person_light_large);
			} else {
				holder.imgAvatarIn.setImageURI(senderAvatarUri);
			}

			if (pic != null) {
				if (pic == Message.BITMAP_PLAY) {
					holder.ivPhotoIn.setImageResource(
							R.drawable.mms_play_btn);
				} else {
					holder.ivPhotoIn.setImageBitmap(pic);
				}
				holder.ivPhotoIn.setVisibility(View.VISIBLE);
				holder.ivPhotoIn.setOnLongClickListener(
						m.getSaveAttachmentListener(context));
			} else {
				holder.ivPhotoIn.setVisibility(View.GONE);
				holder.ivPhotoIn.setOnClickListener(null);
			}

			if (text == null) {
				holder.tvBodyIn.setVisibility(View.INVISIBLE);
			} else {
				if (convertNCR) {
					text = Converter.convertDecNCR2Char(text);
				}
				if (showEmoticons) {
					text = SmileyParser.getInstance(context).addSmileySpans(text);
				}
				holder.tvBodyIn.setText(text);
				holder.tvBodyIn.setVisibility(View.VISIBLE);
			}
			break;
		}

		// The movement method and the long-click listener are applied on every bind, so recycled
		// views pick up the current listener, which may be null.
		holder.tvBodyIn.setMovementMethod(
				CustomLinkMovementMethod.getInstance());
		holder.tvBodyOut.setMovementMethod(
				CustomLinkMovementMethod.getInstance());
		holder.tvDateIn.setMovementMethod(
				CustomLinkMovementMethod.getInstance());
		holder.tvDateOut.setMovementMethod(
				CustomLinkMovementMethod.getInstance());
		holder.tvStatusOut.setMovementMethod(
				CustomLinkMovementMethod.getInstance());

		holder.tvContainerOut.setOnLongClickListener(mLongClickListener);
		holder.tvBodyOut.setOnLongClickListener(mLongClickListener);
		holder.tvStatusOut.setOnLongClickListener(mLongClickListener);
		holder.tvDateOut.setOnLongClickListener(mLongClickListener);
		holder.tvContainerIn.setOnLongClickListener(mLongClickListener);
		holder.tvBodyIn.setOnLongClickListener(mLongClickListener);
		holder.tvDateIn.setOnLongClickListener(mLongClickListener);

		// Each of these views gets the row position as its id, so a listener reading v.getId()
		// gets a position it can pass to getCursorByPosition.
		holder.tvContainerOut.setId(cursor.getPosition());
		holder.tvBodyOut.setId(cursor.getPosition());
		holder.tvStatusOut.setId(cursor.getPosition());
		holder.tvDateOut.setId(cursor.getPosition());
		holder.tvContainerIn.setId(cursor.getPosition());
		holder.tvBodyIn.setId(cursor.getPosition());
		holder.tvDateIn.setId(cursor.getPosition());
	}

	/**
	 * getItem moves the adapter's own cursor to the position and returns it, so the result is that
	 * shared cursor, valid until it is moved again or swapped.
	 */
	public Cursor getCursorByPosition(int position) {
		return (Cursor) getItem(position);
	}

	public void setOnContentChanged(OnContentChanged pListener) {
		mOnContentChanged = pListener;
	}

	/**
	 * The thread is queried afresh first (a requeried MergeCursor keeps its position while its
	 * inner cursors go back to -1), and only then is the listener notified.
	 */
	@Override
	protected void onContentChanged() {
		// changeCursor closes the previous cursor, so a cursor taken from getCursorByPosition
		// before this call can no longer be used.
		changeCursor(getCursor(mContext.getContentResolver(), mUri));
		if (mOnContentChanged != null) {
			mOnContentChanged.onContentChanged();
		}
	}

	/**
	 * Cached child views of one row, kept in the row view's tag.
	 */
	private static class ViewHolder {
		FSCircularView fscvAvatarInBgr;
		CircleImageView imgAvatarIn;
		TextView tvAvatarText;
		TextView tvBodyIn, tvDateIn;
		public TextView tvStatusOut;
		TextView tvBodyOut, tvDateOut;
		ImageView ivPhotoIn, ivPhotoOut;
		public View vLayoutIn, vLayoutOut;
		LinearLayout tvContainerIn, tvContainerOut;
		LinearLayout llLayoutIn;
		RelativeLayout rlBubbleInArrow;
	}
}
