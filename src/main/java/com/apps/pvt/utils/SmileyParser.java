/*
 * Puts an ImageSpan of the same smiley drawable over every occurrence of each listed text smiley.
 * It works on a copy of the input, so the caller's text keeps no spans from it.
 */
package com.apps.pvt.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.apps.pvt.floatsms.R;

/**
 * Shows a few text smileys as one placeholder image.
 */
public class SmileyParser {
	private static final String[] SMILEYS = { ":)", ":(", ";)", ":D", ":P" };
	private static SmileyParser sInstance;
	/**
	 * The application context taken in getInstance, so the singleton keeps no activity alive.
	 */
	private Context mContext;

	private SmileyParser(Context pContext) {
		mContext = pContext;
	}

	public static SmileyParser getInstance(Context pContext) {
		if (sInstance == null)
			sInstance = new SmileyParser(pContext.getApplicationContext());
		return sInstance;
	}

	public CharSequence addSmileySpans(CharSequence pText) {
		SpannableStringBuilder _builder = new SpannableStringBuilder(pText);
		String _text = pText.toString();
		for (String _smiley : SMILEYS) {
			// The search resumes after the match, so ":):)" gets spans at 0–2 and 2–4; when there
			// is no match, indexOf gives -1 and the loop ends.
			for (int i = _text.indexOf(_smiley); i >= 0; i = _text.indexOf(_smiley, i + _smiley.length())) {
				_builder.setSpan(new ImageSpan(mContext, R.drawable.smiley), i, i + _smiley.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return _builder;
	}
}
