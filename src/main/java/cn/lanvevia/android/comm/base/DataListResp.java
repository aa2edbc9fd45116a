package cn.lanvevia.android.comm.base;

import java.util.List;

/**
 * A reply whose data is one page of a list: dataNum is the total count, list the items.
 */
public class DataListResp<T> extends DataResp<DataListResp.ListData<T>> {

    /**
     * dataNum is the total over all pages, so list may hold fewer items than it says.
     */
    public static class ListData<T> {
        public String dataNum;
        public List<T> list;
    }
}
