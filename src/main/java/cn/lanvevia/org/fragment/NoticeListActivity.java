/*
 * Shows a list of notices that is passed in through the launching Intent as a serialized ArrayList
 * under "listNotice", with no network request. Tapping a row greys and unbolds its title, then
 * opens MessageVisitedActivity with that notice's title, time and info. Both the hardware back key
 * and the title bar's back button finish the activity.
 */
package cn.lanvevia.org.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.NoticeData;
import cn.lanvevia.org.bean.SystemMessage;

import java.util.ArrayList;

/**
 * Des：全部公告列表
 */
public class NoticeListActivity extends Activity {
	private ListView message_listview;
	private ArrayList<NoticeData> listNotice;
	private SystemMessage mSystemMessage;
	private MessageAdapter mMessageAdapter;
	private View view;
	private TextView tv_isempty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_system_message);
		message_listview = (ListView) findViewById(R.id.message_listview);
		tv_isempty = (TextView) findViewById(R.id.tv_isempty);
		mMessageAdapter = new MessageAdapter();
		// The extras must be present and carry the list. It is read before setAdapter, because the
		// list calls getCount on listNotice as soon as it has an adapter.
		listNotice = (ArrayList<NoticeData>) getIntent().getExtras().getSerializable("listNotice");
		message_listview.setAdapter(mMessageAdapter);
		message_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(NetWorkHelper.breakViewClick(view))return;
				// Only the tapped row's view is restyled. getView rebuilds every row bold, so a
				// row scrolled away and back shows bold again.
				TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
				tv_title.getPaint().setFakeBoldText(false);
				tv_title.setTextColor(getResources().getColor(R.color.lightgray));

				Intent intent = new Intent(NoticeListActivity.this, MessageVisitedActivity.class);
				// The notice's text is passed as separate extras, not as a NoticeData object.
				intent.putExtra("title", mMessageAdapter.getItem(position).title);
				intent.putExtra("time", mMessageAdapter.getItem(position).ctime);
				intent.putExtra("info", mMessageAdapter.getItem(position).info);
				startActivity(intent);
			}
		});
		initTitleBar();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	public void initTitleBar() {
		findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.action_title)).setText("公告");
	}

	class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return listNotice.size();
		}

		@Override
		public NoticeData getItem(int position) {
			return listNotice.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh and its title is always set bold.
			View view = View.inflate(NoticeListActivity.this, R.layout.item_system_message, null);
			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
			tv_title.setText(listNotice.get(position).title);

			tv_title.getPaint().setFakeBoldText(true);

			((TextView) view.findViewById(R.id.tv_time)).setText(listNotice.get(position).ctime);
			((TextView) view.findViewById(R.id.tv_info)).setText(listNotice.get(position).info);
			return view;
		}
	}

}
