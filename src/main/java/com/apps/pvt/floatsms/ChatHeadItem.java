/*
 * Owns one floating head. It inflates the round avatar view into the overlay container, moves it
 * with two Rebound springs, one per axis, and reports when both come to rest. A non-root item also
 * owns a MessageListView and forwards number, body, focus, current-state and close requests to it;
 * on the root those calls do nothing. The avatar and badge are painted on construction, on theme
 * or font broadcasts, and when the message view reports a new thread. close unregisters the
 * receiver, closes the message view and destroys the springs.
 */
package com.apps.pvt.floatsms;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.apps.pvt.customview.CHRelativeLayout;
import com.apps.pvt.customview.FSCircularView;
import com.apps.pvt.listener.OnAnimationFinishListener;
import com.apps.pvt.listener.OnChatHeadTouchListener;
import com.apps.pvt.listener.OnRequestChangeStateToClose;
import com.apps.pvt.listener.OnUpdateConversationInfo;
import com.apps.pvt.model.SMSConversationModel;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;

/**
 * One chat head: its round head view in the overlay container and, unless it is the root head
 * (the conversation list), the MessageListView of its conversation.
 */
public class ChatHeadItem {
	/**
	 * Set to now when created and again by ChatHeadManager each time the item becomes current.
	 */
	public Date lastOpenTimestamp = new Date();

	/**
	 * Identity key that ChatHeadManager uses; see name().
	 */
	private String mName;
	private boolean mIsRootItem;
	private SMSConversationModel mConversationInfo;
	private Context mContext;
	private View mChatHeadView;
	private FSCircularView mAvatarBgr;
	private CircleImageView mAvatar;
	private TextView mFirstCharacter;
	private TextView mUnreadCount;
	/**
	 * Null for the root; created in the constructor otherwise.
	 */
	private MessageListView mMessageListView;

	/**
	 * Each item has its own spring system. The X and Y springs drive the head view's setX and setY
	 * and share a single finish check.
	 */
	private SpringSystem mSpringSystem = SpringSystem.create();
	private Spring mXSpring = mSpringSystem.createSpring();
	private Spring mYSpring = mSpringSystem.createSpring();
	/**
	 * One-shot: cleared just before it is called, so it fires at most once per setPosition.
	 */
	private OnAnimationFinishListener mOnAnimationFinishListener;

	/**
	 * A theme or font change in Settings repaints the head, as it does the other views.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAvatar();
		}
	};

	public ChatHeadItem(String pName, CHRelativeLayout pContainer, LayoutInflater pInflater, SMSConversationModel pInfo, boolean pIsRootItem) {
		mName = pName;
		mIsRootItem = pIsRootItem;
		mConversationInfo = pInfo;
		mContext = pContainer.getContext();

		// Inflated without attaching, then added with an explicit square size from chat_head_size,
		// so the head's size does not depend on the item layout's own params.
		mChatHeadView = pInflater.inflate(R.layout.chat_head_item, pContainer, false);
		mAvatarBgr = (FSCircularView) mChatHeadView.findViewById(R.id.chat_head_item_avatar_bgr);
		mAvatar = (CircleImageView) mChatHeadView.findViewById(R.id.chat_head_item_avatar);
		mFirstCharacter = (TextView) mChatHeadView.findViewById(R.id.chat_head_item_first_character);
		mUnreadCount = (TextView) mChatHeadView.findViewById(R.id.chat_head_item_unread_count);
		int _size = mContext.getResources().getDimensionPixelSize(R.dimen.chat_head_size);
		pContainer.addView(mChatHeadView, _size, _size);

		mXSpring.addListener(new SimpleSpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				mChatHeadView.setX((float) spring.getCurrentValue());
			}

			@Override
			public void onSpringAtRest(Spring spring) {
				// Each spring reports rest on its own; the check fires the listener only when the
				// other spring is also at rest.
				checkAnimationFinished();
			}
		});
		mYSpring.addListener(new SimpleSpringListener() {
			@Override
			public void onSpringUpdate(Spring spring) {
				mChatHeadView.setY((float) spring.getCurrentValue());
			}

			@Override
			public void onSpringAtRest(Spring spring) {
				checkAnimationFinished();
			}
		});

		if (!mIsRootItem) {
			mMessageListView = new MessageListView(mContext, pInfo, null, pInfo == null);
			// The first send of a new conversation creates its thread: keep it from then on.
			mMessageListView.setOnUpdateConversationInfo(new OnUpdateConversationInfo() {
				@Override
				public void updateConversationInfo(SMSConversationModel pInfo) {
					mConversationInfo = pInfo;
					updateAvatar();
				}
			});
		}

		// One receiver is registered once for each action, so the single unregister in close()
		// removes both registrations.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, new IntentFilter("Setting-Font-Type-Changed"));
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, new IntentFilter("Setting-Theme-Color-Changed"));
		updateAvatar();
		refreshUnreadCount();
	}

	/**
	 * The very String given to the constructor: ChatHeadManager compares names with ==.
	 */
	public String name() {
		return mName;
	}

	public boolean isRootItem() {
		return mIsRootItem;
	}

	public View chatHeadView() {
		return mChatHeadView;
	}

	/**
	 * Null for the root and for a new conversation until its first send.
	 */
	public SMSConversationModel getConversationInfo() {
		return mConversationInfo;
	}

	/**
	 * Null for the root.
	 */
	public MessageListView getMessageListView() {
		return mMessageListView;
	}

	/**
	 * Moves the head at once, or with two springs from where it is now. The listener is called
	 * once both springs rest; a later call replaces a listener not yet called.
	 */
	public void setPosition(float pX, float pY, boolean pAnimate, double pTension, double pFriction, OnAnimationFinishListener pListener) {
		mOnAnimationFinishListener = pListener;
		if (pAnimate) {
			// Origami tension and friction are converted to Rebound's spring constants; one config
			// serves both axes, so they move with the same feel.
			SpringConfig _config = SpringConfig.fromOrigamiTensionAndFriction(pTension, pFriction);
			// Starts from where the view is now. Passing false keeps the spring's current velocity
			// instead of forcing it to rest, so a new target set mid-move continues smoothly.
			mXSpring.setSpringConfig(_config).setCurrentValue(mChatHeadView.getX(), false).setEndValue(pX);
			mYSpring.setSpringConfig(_config).setCurrentValue(mChatHeadView.getY(), false).setEndValue(pY);
		} else {
			// setCurrentValue also notifies onSpringUpdate, so the view jumps straight to the
			// target. It leaves the spring at rest, so the check below calls the listener at once.
			mXSpring.setCurrentValue(pX);
			mYSpring.setCurrentValue(pY);
		}
		// Covers springs that were already at their targets, for which no rest event would follow.
		checkAnimationFinished();
	}

	private void checkAnimationFinished() {
		if (mOnAnimationFinishListener != null && mXSpring.isAtRest() && mYSpring.isAtRest()) {
			// Cleared before the call, so a listener that calls setPosition again can install a
			// new listener without it being wiped.
			OnAnimationFinishListener _listener = mOnAnimationFinishListener;
			mOnAnimationFinishListener = null;
			_listener.onFinished();
		}
	}

	/**
	 * Every touch on the head goes to the listener with this item's name, and is consumed.
	 */
	public void setOnChatHeadTouchListener(final OnChatHeadTouchListener pListener) {
		mChatHeadView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				pListener.onTouch(mName, event);
				// Returning true consumes the event, so the head receives the rest of the gesture.
				return true;
			}
		});
	}

	public void setOnRequestChangeStateToClose(OnRequestChangeStateToClose pListener) {
		if (mMessageListView != null)
			mMessageListView.setOnRequestChangeStateToClose(pListener);
	}

	public void setPhoneNumber(String pPhoneNumber) {
		if (mMessageListView != null)
			mMessageListView.setPhoneNumber(pPhoneNumber);
	}

	public void setMessageBody(String pMessageBody) {
		if (mMessageListView != null)
			mMessageListView.setMessageBody(pMessageBody);
	}

	/**
	 * The badge shows the thread's unread count, or for the root the unread count of all threads,
	 * and is hidden at 0.
	 */
	public void refreshUnreadCount() {
		ContentResolver _cr = mContext.getContentResolver();
		int _count = 0;
		if (mIsRootItem)
			_count = SmsReceiver.getUnread(_cr, null)[1];
		else if (mConversationInfo != null)
			_count = SmsReceiver.getUnreadByThreadId(_cr, mConversationInfo.getId());

		mUnreadCount.setText(String.valueOf(_count));
		mUnreadCount.setVisibility(_count > 0 ? View.VISIBLE : View.GONE);
	}

	public void setIsCurrentItem(boolean pIsCurrent) {
		if (mMessageListView != null)
			mMessageListView.setAsCurrentMessageView(pIsCurrent);
	}

	public void clearFocus() {
		if (mMessageListView != null)
			mMessageListView.clearFocus();
	}

	public void close() {
		// Unregistered first, so no broadcast repaints a head that is being torn down.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
		if (mMessageListView != null)
			mMessageListView.close();
		// After destroy the springs are detached from the system, so setPosition must not be
		// called on a closed item.
		mXSpring.destroy();
		mYSpring.destroy();
	}

	/**
	 * Theme colour as in the other views; then the launcher icon (root), the contact photo, the
	 * group icon, the first letter of the name, or the person icon.
	 */
	private void updateAvatar() {
		int _themeId = ChatHeadManager.themeId;
		if (_themeId < 0)
			_themeId = ((mConversationInfo != null ? mConversationInfo.getId() : 0) + ChatHeadManager.randomNumber) % ChatHeadManager.themeCount;
		mAvatarBgr.setFillColor(mContext.getResources().getColor(ChatHeadManager.themeColors.get(_themeId)));
		// Text and visibility are reset on every repaint, because one head view is repainted
		// across theme changes and thread creation.
		mFirstCharacter.setTypeface(ChatHeadManager.typeface);
		mFirstCharacter.setText("");
		mAvatar.setVisibility(View.VISIBLE);

		if (mIsRootItem) {
			mAvatar.setImageResource(R.drawable.ic_launcher);
		} else if (mConversationInfo == null) {
			mAvatar.setImageResource(R.drawable.ic_person_light_large);
		} else {
			// The list's cache is tried first, so a thumbnail found by the conversation list is
			// used even when this model has none.
			Uri _photo = ConversationListView.mConversationThumbnailUriCache.get(mConversationInfo.getId());
			if (_photo == null)
				_photo = mConversationInfo.getContactThumbnailUri();
			String _names = mConversationInfo.getRecipientNames();

			// Tested before the photo, so any thread with two or more recipients shows the group
			// icon.
			if (mConversationInfo.getRecipientCount() > 1) {
				mAvatar.setImageResource(R.drawable.ic_group_light_large);
			} else if (_photo != null) {
				mAvatar.setImageURI(_photo);
			} else if (_names.isEmpty() || Character.isDigit(_names.charAt(0)) || _names.startsWith("+")) {
				mAvatar.setImageResource(R.drawable.ic_person_light_large);
			} else {
				mAvatar.setVisibility(View.GONE);
				mFirstCharacter.setText(_names.substring(0, 1).toUpperCase());
			}
		}
	}
}
