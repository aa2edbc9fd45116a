/*
 * An OkHttp request body that streams a file and reports upload progress as a percentage after
 * each chunk is written. Instances come from create, which reads the file length once;
 * contentLength returns that length. writeTo reads the file into a fixed buffer and writes each
 * chunk to the sink, adding to transferredCount and calling the listener. finished is set only
 * after the loop, so every callback made during writeTo passes false.
 */
package cn.lanvevia.android.comm.video;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {
    public interface OnProgressChangeListener{
        void onProgressChanged(float progress,boolean finish);
    }
    private File file;
    private MediaType contentType;
    private long  transferredCount;
    private long totalCount;
    private OnProgressChangeListener listener;
    private boolean finished ;
    private ProgressRequestBody(MediaType contentType, File file, OnProgressChangeListener listener){
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
        // This length is fixed here; contentLength and getProgress both use it.
        this.totalCount = file.length();
        this.finished = false;
    }
    public static ProgressRequestBody create(MediaType contentType, File file,OnProgressChangeListener listener){
        return new ProgressRequestBody(contentType,file,listener);
    }
    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() throws IOException {
        return totalCount;
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {
        Source source = Okio.source(file);
        long bufSize ;
        // Files under 100 MiB use a 4096-byte buffer; a 200 MiB file gets a 1 MiB buffer, about
        // one callback for every 0.5%.
        if (totalCount/100<1024*1024)bufSize = 4096;
        else bufSize = 1024*1024;
        byte[] buff = new byte[(int) bufSize];

        BufferedSource bufferedSource = Okio.buffer(source);
        try {
            while (true){
                int len = bufferedSource.read(buff);
                if (len == -1) break;
                transferredCount += len;
                bufferedSink.write(buff,0,len);
                // The listener is called once per chunk, while finished is still false.
                if (listener!=null)listener.onProgressChanged(getProgress(),finished);
            }
        } finally {
            bufferedSource.close();
        }
        finished = true;
    }
    public float getProgress() {
        // For example 1,000 of 4,000 bytes gives 25.0. An empty file gives 0/0 in float
        // arithmetic, which is NaN, though writeTo makes no callback for it.
        return transferredCount * 100f / totalCount;
    }

}
