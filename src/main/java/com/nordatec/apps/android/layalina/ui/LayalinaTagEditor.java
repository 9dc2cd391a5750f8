/*
 * Compound view for editing a short list of tags, switching between a horizontal strip of tag
 * boxes (svTags) and an input row (rlInput). Opening the input shows the keyboard; the Done key or
 * llAdd runs addTag(), which checks the text, inserts a box at index 1 of llTags and closes the
 * input. Tapping a box removes it and reopens the input with its text for editing, while its
 * delete icon just removes it. arrayTags is kept in step with the boxes, and the child at index 0
 * of llTags is never removed.
 */
package com.nordatec.apps.android.layalina.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.Configuration;

import java.util.ArrayList;

public class LayalinaTagEditor extends LinearLayout implements View.OnClickListener {
	RelativeLayout rlInput;
	HorizontalScrollView svTags;
	LinearLayout llTags, llAdd, addTag;
	ImageView ivCancel;
	EditText etTag;
	int tagMargin = 5;
	/**
	 * Mirrors the tag boxes in insertion order; duplicates are allowed, and remove(tag) drops the
	 * first equal string, so counts stay matched.
	 */
	ArrayList<String> arrayTags = new ArrayList<String>();
	
	public LayalinaTagEditor(Context context) {
		super(context);
		init();
	}
	public LayalinaTagEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public LayalinaTagEditor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Ends with showInput(false) so the strip, not the input, is visible at first.
	 */
	void init() {
		if(!isInEditMode()) {
			inflate(getContext(), R.layout.tag_editor, this);
			rlInput      = (RelativeLayout) findViewById(R.id.rlInput); 
			svTags       = (HorizontalScrollView) findViewById(R.id.svTags);
			llTags       = (LinearLayout) findViewById(R.id.llTags); 
			llAdd        = (LinearLayout) findViewById(R.id.llAdd);
			addTag       = (LinearLayout) findViewById(R.id.addTag);
			ivCancel     = (ImageView) findViewById(R.id.ivCancel);
			etTag        = (EditText) findViewById(R.id.etTag);
			
			((TextView) addTag.findViewById(R.id.tvTag)).setTypeface(Configuration.getNormalTextTypeFace());
			((TextView) llAdd.findViewById(R.id.tvAdd)).setTypeface(Configuration.getNormalTextTypeFace());
			addTag.setOnClickListener(this);
			ivCancel.setOnClickListener(this);
			llAdd.setOnClickListener(this);
			
			etTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the Done action is consumed; other actions fall through to default
					// handling.
					if(actionId == EditorInfo.IME_ACTION_DONE){
						handled = true;
						addTag();
				    } 
					return handled;
				}
			});
			
			tagMargin = Configuration.getPXSize(tagMargin);
			
			showInput(false);
		}
	}
	
	public void showInput(boolean show) {
		
		// Returning early matters because toggleSoftInput flips the keyboard state; a second open
		// would hide it and clear the typed text.
		if(show && rlInput.getVisibility() == VISIBLE) {
			return;
		}
		
		// 6 tags or more block the input. The count is not checked when tags are added.
		if(show && arrayTags.size() >= 6) {
			Configuration.displayToast(R.string.message_maximum_tags_reached, Toast.LENGTH_SHORT);
		} else {
			rlInput.setVisibility(show?VISIBLE:GONE);
			svTags.setVisibility(!show?VISIBLE:GONE);
			
			if(show) {
				etTag.requestFocus();
				etTag.setText("");
				try {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}catch (Exception e) {
				}
			} else  {
				try {
					InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etTag.getWindowToken(), 0);
				}catch (Exception e) {
				}
			}
		}
		
	}

	/**
	 * Length is checked before commas are replaced: "red,blue" passes (8 chars) and becomes "red
	 * blue"; "," alone becomes empty, is skipped by addTag(String), yet the input still closes.
	 */
	void addTag() {
		try {
			String tag = etTag.getText().toString().trim();
			if(tag != null && tag.length() != 0) {
				if(tag.length() > 25) {
					Configuration.displayToast(R.string.message_tag_maximum_characters, Toast.LENGTH_SHORT);
				} else {
					tag = tag.replaceAll(",", " ").trim();
					addTag(tag);
					showInput(false);
					etTag.setText("");
				}
			}
		} catch (Exception e) { }
	}
	
	void addTag(final String tag) {
		if(tag == null || tag.length() == 0) return;
		try {
			// The tag text is captured by both click listeners, so edit and delete act on the text
			// the box was created with.
			final View viewTag = inflate(getContext(), R.layout.tag_box, null);
			TextView tvTag = (TextView) viewTag.findViewById(R.id.tvTag);
			tvTag.setText(tag);
			tvTag.setTypeface(Configuration.getNormalTextTypeFace());
			
			ImageView ivDelete = (ImageView) viewTag.findViewById(R.id.ivDelete);
			ivDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					photoTagListener.delete(viewTag, tag);
				}
			});
			
			viewTag.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					photoTagListener.edit(viewTag, tag);
				}
			});
			
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.leftMargin = tagMargin;
			viewTag.setLayoutParams(params);
			viewTag.setTag(tag);
			// Index 1 puts the newest tag first after child 0; if llTags had no child the insert
			// would throw, the catch would hide it and arrayTags would stay unchanged.
			llTags.addView(viewTag, 1);
			arrayTags.add(tag);
		} catch (Exception e) { }
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getTags() {
		return arrayTags;
	}
	
	/**
	 * Removes every box after child 0 and shows the strip, without asking the keyboard to hide.
	 */
	public void reset() {
		int tagsCount = llTags.getChildCount();
		if(tagsCount > 1) {
			llTags.removeViews(1, tagsCount-1);
		}
		etTag.setText("");
		arrayTags.clear();
		rlInput.setVisibility(GONE);
		svTags.setVisibility(VISIBLE);
	}
	
	/**
	 * Goes through addTag(String), so preloaded tags are not trimmed, comma-stripped,
	 * length-checked or stopped by the limit; they still count when the input is opened.
	 */
	public void preloadTags(ArrayList<String> tags) {
		if(tags == null || tags.size() == 0) return;
		for(int i=0;i<tags.size();i++) {
			addTag(tags.get(i));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addTag:
			showInput(true);
			break;
			
		case R.id.ivCancel:
			showInput(false);
			break;
			
		case R.id.llAdd:
			addTag();
			break;
		}
	}
	
	public interface PhotoTagListener {
		public void delete(View viewTag, String tag);
		public void edit(View viewTag, String tag);
	}

	/**
	 * Default handler wired to every tag box.
	 */
	PhotoTagListener photoTagListener = new PhotoTagListener() {
		@Override
		public void delete(View viewTag, String tag) {
			if(viewTag != null) {
				try {
					llTags.removeView(viewTag);
					arrayTags.remove(tag);
				} catch (Exception e) { }
			}
		}
		
		@Override
		public void edit(View viewTag, String tag) {
			try {
				if(viewTag != null) {
					llTags.removeView(viewTag);
					arrayTags.remove(tag);
					showInput(true);
					etTag.setText(tag == null?"":tag);
					// Puts the cursor after the restored text.
					etTag.setSelection(etTag.getText().length());
				}
				
			} catch (Exception e) {}
		}
	};
}
