package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.lanvevia.org.R;

/**
 * Shows one message's title, time and body. The caller must pass extras "title", "time" and
 * "info".
 */
public class MessageVisitedActivity extends Activity{

	String title;
	String time;
	String info;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_visited);
		
		// The title fills both the body heading and the action bar title.
		Bundle bundle = getIntent().getExtras();
		title = bundle.getString("title");
		time = bundle.getString("time");
		info = bundle.getString("info");
		
		((TextView)findViewById(R.id.tv_title)).setText(title);
		((TextView)findViewById(R.id.tv_time)).setText(time);
		((TextView)findViewById(R.id.tv_info)).setText(info);
		
		((TextView)findViewById(R.id.action_title)).setText(title);
		
		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				finish();
				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		
		finish();
		
	}
	
}
