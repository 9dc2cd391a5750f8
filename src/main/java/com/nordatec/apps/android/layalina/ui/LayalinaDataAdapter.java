package com.nordatec.apps.android.layalina.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordatec.apps.android.layalina.R;
import com.nordatec.apps.android.layalina.data.Configuration;
import com.nordatec.apps.android.layalina.data.DataAccess;
import com.nordatec.apps.android.layalina.data.objects.LayalinaData;

import java.util.ArrayList;

/**
 * Binds LayalinaData items to rows of one fixed height. All rows share a single LayoutParams
 * instance built once in the constructor.
 */
public class LayalinaDataAdapter extends BaseAdapter {
	
	ArrayList<LayalinaData> arrayData;
	LayoutInflater layoutInflater;
	DataAccess dataAccess;
	
	int rowHeight = 0;
	AbsListView.LayoutParams params;
	
	public LayalinaDataAdapter(Context c, ArrayList<LayalinaData> arrayData, Configuration.DATA_TYPE dataType) {
		this.arrayData = arrayData;
		
		layoutInflater = LayoutInflater.from(c);
		dataAccess = DataAccess.getInstance();
		
		// calculate the desired height for the list row
		rowHeight = Configuration.getScreenWidth()/2;
		
		// add some extra pixels
		rowHeight = rowHeight + Configuration.getPXSize(10); 
		
		// Article rows get getPXSize(40) more than other types. A 1080 px wide screen gives 540 +
		// getPXSize(10), plus getPXSize(40) for articles.
		if(dataType == Configuration.DATA_TYPE.article) {
			rowHeight = rowHeight + Configuration.getPXSize(40); 
		}
		
		params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight);
	}
	
	/**
	 * Update the data holded in the adapter with new content
	 * @param arrayData - the new content
	 */
	public void updateContent(ArrayList<LayalinaData> arrayData ) {
		this.arrayData = arrayData;
		notifyDataSetChanged(); 
	}

	@Override
	public int getCount() {
		// While no list is set, 10 rows are reported. Their binding fails inside getView's catch,
		// so they show as empty rows.
		return arrayData == null?10:arrayData.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayData != null?arrayData.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}
	
	public int getItemHeight() {
		return rowHeight;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if(v == null) {
			v = layoutInflater.inflate(R.layout.row_data, null);
			
			holder = new ViewHolder();
			
			holder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			holder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
			
			holder.tvTitle.setMaxLines(2);
			holder.tvTitle.setEllipsize(TextUtils.TruncateAt.END);
			
			holder.tvTitle.setTypeface(Configuration.getNormalTextTypeFace());
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// Set on every call so recycled views also take the shared row height.
		v.setLayoutParams(params);
		
		// A binding failure empties the row, so a recycled row does not keep the previous item.
		try {
			LayalinaData data = arrayData.get(position);
			String title = data.getTitle() == null ? null : Html.fromHtml(data.getTitle()).toString();
			String photo = data.getPhoto();
			
			holder.tvTitle.setText(title == null?"":title);
			dataAccess.displayPhoto(photo, Configuration.PHOTO_SIZE.THUMBNAIL, holder.ivPhoto);
			 
		} catch (Exception e) {
			holder.tvTitle.setText("");
			holder.ivPhoto.setImageDrawable(null);
		}
		
		return v;
	}
	
	static class ViewHolder {
		TextView tvTitle;
		ImageView ivPhoto;
	}
}
