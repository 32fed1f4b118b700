/*
 * A one-line header row for comment lists. It shows either a comment count followed by the
 * commentCount string resource, or any text in the self_score colour.
 */
package com.melnoro.tonghua.view;

import android.content.Context;
import android.widget.TextView;

import com.melnoro.tonghua.R;
import com.melnoro.tonghua.framework.BaseView;

public class FirstItemView extends BaseView {

	private TextView textView;
	public FirstItemView(Context context) {
		super(context);
		setupViews();
	}

	private void setupViews() {
		setContentView(R.layout.comment_count_item);
		textView=(TextView)findViewById(R.id.comment_count_text);
	}
	
	public void setCommentCount(int commentCount){
		String commentString  = getResources().getString(R.string.commentCount);
		// The number comes before the resource text; for example, a count of 5 gives "5" followed
		// by that text.
		textView.setText(commentCount + commentString);
	}
	public void setText(String str){
		textView.setText(str);
		// Only setText changes the colour, and setCommentCount does not reset it, so the
		// self_score colour stays for later counts shown in the same view.
		textView.setTextColor(getResources().getColor(R.color.self_score));
	}
}
