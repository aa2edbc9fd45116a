/*
 * Reads every row of the external video store on a worker thread, turning each into a VideoInfo
 * with a decoded thumbnail, then gives the whole list to the adapter on the main thread in one
 * replaceAll. Until then the status line shows a loading text; afterwards it is hidden, or it
 * stays and reports that nothing was found. A tap pushes the preview fragment over
 * android.R.id.content onto the back stack, and a back-stack listener keeps the list hidden while
 * any entry is on the stack.
 */
package cn.lanvevia.android.comm.video;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanvevia.android.comm.R;
import cn.lanvevia.android.comm.bean.VideoInfo;

import com.joanzapata.android.BaseAdapterHelper;
import com.joanzapata.android.QuickAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists the videos of the device's video store (newest first) with thumbnail, name and size; a
 * tapped one opens in UpYunUploadFragment, whose "上传" hands it to UpYunUploadService.
 */
public class VideoUploadActivity extends FragmentActivity implements AdapterView.OnItemClickListener {
    private ListView videoListView;
    private TextView loadMoreView;
    /**
     * Filled once, from the main thread, by replaceAll; onItemClick takes the tapped VideoInfo
     * from it by position.
     */
    private QuickAdapter<VideoInfo> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_videolist);
        videoListView = (ListView) findViewById(R.id.video_listview);
        loadMoreView = (TextView) findViewById(R.id.loadmore_view);
        adapter = new QuickAdapter<VideoInfo>(this, R.layout.list_item_videoinfo) {
            @Override
            protected void convert(BaseAdapterHelper helper, VideoInfo item) {
                helper.setImageBitmap(R.id.iv_video_thumbnail, item.getThumbnail());
                helper.setText(R.id.tv_video_name, item.getName());
                // Bytes become megabytes by float division with one decimal, and Locale.US keeps a
                // dot as the separator: 5,767,168 / 1024 / 1024 = 5.5, shown as "5.5M".
                helper.setText(R.id.tv_video_size, String.format(Locale.US, "%.1fM", item.getSize() / 1024f / 1024f));
            }
        };
        videoListView.setAdapter(adapter);
        videoListView.setOnItemClickListener(this);

        // The list stays under the preview fragment; it is hidden while the preview is shown, so
        // touches on the preview's bar do not reach it.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of 0 means the preview was popped, so the list shows again.
                videoListView.setVisibility(getSupportFragmentManager().getBackStackEntryCount() == 0
                        ? View.VISIBLE : View.GONE);
            }
        });

        loadMoreView.setText("正在加载…");
        loadMoreView.setVisibility(View.VISIBLE);
        // Thumbnails take a while, so the store is read off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; a thumbnail is decoded for each video, so this can
                // take long.
                final List<VideoInfo> videos = loadVideos();
                // The adapter and the views may only be touched on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.replaceAll(videos);
                        // On an empty result the status line stays visible with its not-found text
                        // instead of being hidden.
                        if (videos.isEmpty()) {
                            loadMoreView.setText("没有找到视频");
                        } else {
                            loadMoreView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }).start();
    }

    private List<VideoInfo> loadVideos() {
        List<VideoInfo> videos = new ArrayList<>();
        // The column order here fixes the indexes 0, 1 and 2 that the loop reads.
        String[] projection = {MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.SIZE};
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        // query answers null when there is no video store
        if (cursor == null) {
            // With no cursor the empty list is returned, and the caller shows the not-found text.
            return videos;
        }
        try {
            // A new cursor sits before its first row, so moveToNext visits each row once; zero
            // rows leave the list empty.
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String path = cursor.getString(1);
                long size = cursor.getLong(2);
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                videos.add(new VideoInfo(name, path, size, thumbnail));
            }
        } finally {
            // In finally, so the cursor is closed even when reading a row or making a thumbnail
            // throws.
            cursor.close();
        }
        return videos;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // addToBackStack lets Back pop the preview; the stack then empties and the listener shows
        // the list again.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, UpYunUploadFragment.newInstance(adapter.getItem(position)))
                .addToBackStack(null)
                .commit();
    }
}
