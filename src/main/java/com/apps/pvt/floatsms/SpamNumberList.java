/*
 * A view that inflates the spam number list layout into itself, loads every stored spam entry from
 * SpamDataSource once at construction, and shows them in a ListView through a SpamNumberAdapter.
 * When the adapter asks to remove an entry, the row is deleted from the database, then removed
 * from the in-memory list, and the adapter is refreshed. The back button forwards its click to
 * whatever listener setOnBackListener stored. The header's background and font come from static
 * fields on ChatHeadManager.
 */
package com.apps.pvt.floatsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apps.pvt.adapter.SpamNumberAdapter;
import com.apps.pvt.database.SpamDataSource;
import com.apps.pvt.listener.OnSpamRemoveListener;
import com.apps.pvt.model.SpamModel;

import java.sql.SQLException;
import java.util.ArrayList;

public class SpamNumberList extends LinearLayout {
	/*
	 * Properties
	 */
	Context mContext;
	ArrayList<SpamModel> mSpams = new ArrayList<SpamModel>();
	private SpamDataSource mSpamDataSource;
	
	private LinearLayout mContainer;
	private ListView mSpamListView;
	private SpamNumberAdapter mSpamAdapter;
	
	private OnClickListener mOnBackClickedListener;
	
	public SpamNumberList(Context context) {
		super(context);
		mContext = context;
		
		mSpamDataSource = new SpamDataSource(context);
		
		LayoutInflater _inflater = (LayoutInflater) context.getSystemService(
		      Context.LAYOUT_INFLATER_SERVICE);
		mContainer = (LinearLayout) _inflater.inflate(R.layout.spam_number_list, this);
		
		RelativeLayout _backBtn = ( RelativeLayout )mContainer.findViewById(R.id.spam_number_list_back);
		_backBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back clicks made before setOnBackListener is called are ignored.
				if(mOnBackClickedListener != null)
					mOnBackClickedListener.onClick(v);
			}
		});
		
		// Runs before the adapter is built because querySpamListData replaces mSpams with a new
		// list object; the adapter is handed whichever list mSpams refers to at that point.
		querySpamListData();
		
		mSpamListView = (ListView)mContainer.findViewById(R.id.spam_number_list_view);
		mSpamAdapter = new SpamNumberAdapter(context, mSpams);
		mSpamAdapter.setOnRemoveSpamListener(new OnSpamRemoveListener(){

			@Override
			public void removeSpamNumber(long pSpamId) {
				try {
					mSpamDataSource.open();
					mSpamDataSource.removeSpamNumber(pSpamId);
					mSpamDataSource.close();
					// Removes only the first entry whose id matches, and breaks at once so no
					// index shift follows the removal. If the database step throws SQLException,
					// the list and adapter stay unchanged.
					for(int i = 0; i < mSpams.size(); i++)
					{
						if(mSpams.get(i).getId() == pSpamId) {
							mSpams.remove(i);
							break;
						}
					}
					mSpamAdapter.notifyDataSetChanged();
				} catch (SQLException e) {
					e.printStackTrace();
				}					
			}
			
		});
		mSpamListView.setAdapter(mSpamAdapter);
		
		updateTheme();
	}
	
	public void setOnBackListener(OnClickListener pListener) {
		mOnBackClickedListener = pListener;
	}
	
	
	private void updateTheme() {
		//Change the background
		RelativeLayout _header = (RelativeLayout)mContainer.findViewById(R.id.spam_number_list_header);
		int _themeId = ChatHeadManager.themeId;
	    if(ChatHeadManager.themeId < 0) {
	    	// A negative themeId means no fixed theme, so one is picked from randomNumber; for
	    	// example, randomNumber 7 with themeCount 5 gives theme 2.
	    	_themeId = ChatHeadManager.randomNumber % ChatHeadManager.themeCount;
	    }
	    
	    _header.setBackgroundResource(ChatHeadManager.headerBackgrounds.get(_themeId));
	    
		//Apply the header font
		TextView _headerLabel = (TextView)mContainer.findViewById(R.id.spam_number_list_header_text_view);
		_headerLabel.setTypeface(ChatHeadManager.typeface);
	}	
	
	private void querySpamListData() {
		try {
			mSpamDataSource.open();
			mSpams.clear();
			// If open or getAllSpams throws, mSpams is left as an empty list, so the view shows no
			// rows.
			mSpams = mSpamDataSource.getAllSpams();
			mSpamDataSource.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
