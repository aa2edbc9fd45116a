/*
 * Screen for adding or editing one past-experience entry, which holds a start date, an end date
 * and free text with a counter of characters left out of 100. The constructor stores its inputs in
 * the arguments bundle, onCreate copies them into fields, and initView puts them into the views
 * and routes every click to onClick. onClick opens a date wheel dialog for either date field. On
 * save it checks the three inputs, then calls update for an existing entry or save for a new one.
 * Both send a form POST through the shared Volley queue; on code 0, close refreshes the list
 * fragment found by tag and pops this screen.
 */
package cn.lanvevia.org.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.NetWorkHelper;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.core.BackHandledInterface;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.NormalPostRequest;
import cn.lanvevia.org.core.YXApplication;
import cn.lanvevia.org.core.YXBaseFragment;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.L;
import cn.lanvevia.org.util.T;
import cn.lanvevia.org.widget.time.JudgeDate;
import cn.lanvevia.org.widget.time.ScreenInfo;
import cn.lanvevia.org.widget.time.WheelMain;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function: 添加过往经历
 */

@SuppressLint("SimpleDateFormat")
public class AddGuoWang extends YXBaseFragment implements View.OnClickListener,BackHandledInterface {
    /**
     * Root inflated in onCreateView; initView finds every child through it, and onClick hands it
     * to NetWorkHelper.breakViewClick.
     */
    private View view;
    private LinearLayout ll_bg_click;
    private TextView start_time, end_time;
    private TextView et_jingli;
    private Button bt_save;
    /**
     * Last date taken from the wheel on confirm; both date fields share it, because the dialog
     * writes it into whichever field opened it.
     */
    private String tx_start_time;
    /**
     * Shows how many of 100 characters remain; nothing here stops the text going past 100, so 103
     * characters shows -3.
     */
    private TextView tx_count_text;
    /**
     * Close icon; a tap pops this screen whatever has been entered.
     */
    private ImageView id_quxiao;
    //用来获取时间
    private WheelMain wheelMain;
    //格式化时间
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    //表示是否是修改行为  false 添加行为 true修改行为
    private boolean isUpdate;
    private String stime;//开始时间
    private String etime;//结束时间
    private String info;//经历
    //经历的Id
    private String id;

    /** For the system to re-create the fragment; the values come back from its arguments. */
    public AddGuoWang() {
    }

    //编写这个fragment如果isUpdate为false 即添加经历   反之修改id对应的经历
    public AddGuoWang(boolean isUpdate, String id,String stime,String etime,String info) {
        // Only an update keeps the passed id and values; an add ignores them and seeds the two
        // date fields with the placeholder labels, so those labels double as the "not chosen yet"
        // marker checked later in onClick. The values are kept in the arguments.
        Bundle args = new Bundle();
        if (isUpdate) {
            args.putBoolean("isUpdate", isUpdate);
            args.putString("id", id);
            args.putString("stime", stime);
            args.putString("etime", etime);
            args.putString("info", info);
        }else{
            args.putString("stime", "开始时间");
            args.putString("etime", "结束时间");
            args.putString("info", "");
        }
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On the add path the constructor never writes isUpdate or id, so getBoolean falls back to
        // false and id stays null; save never reads id.
        isUpdate = getArguments().getBoolean("isUpdate");
        id = getArguments().getString("id");
        stime = getArguments().getString("stime");
        etime = getArguments().getString("etime");
        info = getArguments().getString("info");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the container adds the returned view itself.
        view = inflater.inflate(R.layout.activity_addjingli, container, false);
        initView();
        return view;
    }


    /**
     * Must run after onCreate, since it reads stime, etime and info; on add, info is the empty
     * string, so the counter starts at 100.
     */
    private void initView() {
        ll_bg_click = (LinearLayout) view.findViewById(R.id.ll_bg_click);
        start_time = (TextView) view.findViewById(R.id.start_time);
        end_time = (TextView) view.findViewById(R.id.end_time);
        et_jingli = (TextView) view.findViewById(R.id.et_jingli);
        bt_save = (Button) view.findViewById(R.id.bt_save);
        tx_count_text = (TextView) view.findViewById(R.id.tx_count_text);
        id_quxiao = (ImageView) view.findViewById(R.id.id_quxiao);
        //设置数据
        start_time.setText(stime);
        end_time.setText(etime);
        et_jingli.setText(info);


        start_time.setOnClickListener(this);
        end_time.setOnClickListener(this);
        bt_save.setOnClickListener(this);
        id_quxiao.setOnClickListener(this);
        ll_bg_click.setOnClickListener(this);
        // Initial count comes from the stored text, e.g. an entry of 30 characters shows 70 before
        // the watcher has fired.
        tx_count_text.setText("还可以输入" + (100 - info.length()) + "个字");
        et_jingli.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every edit from the length of the whole current text, not from the
                // start, before or count values.
                tx_count_text.setText("还可以输入" + (100 - s.length()) + "个字");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void onClick(final View v) {
        // The keyboard is hidden on every click, before the breakViewClick guard, so even a click
        // that is dropped hides it.
        KeyBoardUtils.dismissSoftKeyboard(getActivity());
        // When breakViewClick returns true the click is ignored entirely: no picker opens and
        // nothing is saved.
        if (NetWorkHelper.breakViewClick(view)) {
            return;
        }
        switch (v.getId()) {
            // No break: both date views share the picker code below, and the confirm handler tells
            // them apart by the id of v.
            case R.id.start_time:
                // 这里是选择时间
            case R.id.end_time:
                // The inflater is built from the application context; the view is then shown
                // inside a dialog built on the activity.
                LayoutInflater inflater = LayoutInflater.from(YXApplication.getAppContext());
                final View timepickerview = inflater.inflate(R.layout.timepicker, null);
                ScreenInfo screenInfo = new ScreenInfo(getActivity());
                wheelMain = new WheelMain(timepickerview);
                wheelMain.screenheight = screenInfo.getHeight();
                // The wheel always opens on this fixed date, not on the date already in the field.
                // JudgeDate checks the pattern before parsing; if parsing still failed, the
                // calendar would keep the current date.
                String time = "2015-01-01";
                Calendar calendar = Calendar.getInstance();
                if (JudgeDate.isDate(time, "yyyy-MM-dd")) {
                    try {
                        calendar.setTime(dateFormat.parse(time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                int year = calendar.get(Calendar.YEAR);
                // Calendar.MONTH is zero based, so the seed gives year 2015, month 0 and day 1,
                // which are passed to the wheel unchanged.
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                wheelMain.initDateTimePicker(year, month, day);
                new AlertDialog.Builder(getActivity())
                        .setTitle("选择时间")
                        .setView(timepickerview)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // wheelMain is the instance made for this dialog, because each
                                // date click replaces the field before showing a new dialog.
                                tx_start_time = wheelMain.getTime();
                                // v is the clicked date view, captured as final, so the start
                                // field and the end field each get their own result.
                                if (R.id.start_time == v.getId()) {
                                    start_time.setText(tx_start_time);
                                } else {
                                    end_time.setText(tx_start_time);
                                }
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
                break;
            case R.id.ll_bg_click:
                // 内容为空时关闭这个界面
                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                // Pops only while all three inputs are still in their initial add state: both
                // placeholder labels and empty text. Once a date is picked or text is typed, a tap
                // on the background does nothing.
                if ("开始时间".equals(start_time.getText().toString().trim()) && "结束时间".equals(end_time.getText().toString().trim()) && "".equals(et_jingli.getText().toString().trim())) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.bt_save:
                // 保存经历数据
                if ("开始时间".equals(start_time.getText().toString().trim())) {
                    T.showShort(YXApplication.getAppContext(), "请选择开始时间");
                } else if ("结束时间".equals(end_time.getText().toString().trim())) {
                    T.showShort(YXApplication.getAppContext(), "请选择结束时间");
                } else {
                    if (!"".equals(et_jingli.getText().toString().trim()) && et_jingli.getText().toString().trim() != null) {
                        // Values are trimmed before sending, so leading and trailing spaces are
                        // never stored.
                        String tx_start_time = start_time.getText().toString().trim();
                        String tx_end_time = end_time.getText().toString().trim();
                        String tx_jingli = et_jingli.getText().toString().trim();
                        if (isUpdate) {
                            //修改条目
                            update(tx_start_time,tx_end_time,tx_jingli);
                        } else {
                            //添加条目
                            save(tx_start_time,tx_end_time,tx_jingli);
                        }
                    } else {
                        T.showShort(YXApplication.getAppContext(), "请添加过往经历内容");
                    }
                }
                break;
            case R.id.id_quxiao:
                KeyBoardUtils.dismissSoftKeyboard(getActivity());
                // Pops without checking the inputs, so anything entered is dropped.
                getFragmentManager().popBackStack();
                break;

            default:
                break;
        }
    }

    /**
     * Posts the entry's own id, the edited values and the token as a form through the shared
     * Volley queue. The listener runs once the reply arrives, and close checks that the fragment
     * is still attached before using its manager.
     */
    private void update(String start_time, String end_time, String et_jingli) {
        String url = CompressUrl.getExperUpDate();
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", id);
        map.put("stime", start_time);
        map.put("etime", end_time);
        map.put("info", et_jingli);
        map.put("token", CompressUrl.getToken());
        RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
        Request<JSONObject> request = new NormalPostRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getInt throws if code is missing or not a number; the catch only
                            // logs it, so no toast appears and the screen stays open.
                            int code = response.getInt("code");
                            switch (code) {
                                case 0:
                                    T.showShort(YXApplication.getAppContext(), "修改成功");
                                    close();
                                    break;
                                // 124001 gets the same message as any other nonzero code.
                                case 124001:
                                    T.showShort(YXApplication.getAppContext(), "修改失败,请稍后重试");
                                    break;
                                default:
                                    T.showShort(YXApplication.getAppContext(), "修改失败,请稍后重试");
                                    break;
                            }
                            // close() runs only on success; after a failure code the screen
                            // stays open with the entry, so the user can retry.
                        } catch (JSONException e) {
                            e.printStackTrace();
                            L.i(e + "");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport or server errors keep the screen open with the entered values, like a
                // nonzero code.
                T.showShort(YXApplication.getAppContext(), "修改失败,请稍后重试");
            }
        }, map);

        requestQueue.add(request);
    }

    /**
     * Unlike update, the id field carries the current user's id from SPUtils, because a new entry
     * has no id of its own yet.
     */
    private void save(String start_time, String end_time, String et_jingli) {
        String url = CompressUrl.getAddExper();
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", SPUtils.getUid(YXApplication.getAppContext()));
        map.put("stime", start_time);
        map.put("etime", end_time);
        map.put("info", et_jingli);
        map.put("token", CompressUrl.getToken());
        RequestQueue requestQueue = YXHelper.VOLLEY_REQUEST_QUEUE;
        Request<JSONObject> request = new NormalPostRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int code = response.getInt("code");
                            switch (code) {
                                case 0:
                                    T.showShort(YXApplication.getAppContext(), "添加成功");
                                    close();
                                    break;
                                case 121001:
                                    T.showShort(YXApplication.getAppContext(), "添加失败,请稍后重试");
                                    break;
                                default:
                                    T.showShort(YXApplication.getAppContext(), "添加失败,请稍后重试");
                                    break;
                            }
                            // The list is refreshed and this screen is popped only on success,
                            // as in update.
                        } catch (JSONException e) {
                            e.printStackTrace();
                            L.i(e + "");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path shows a shorter message than the nonzero-code path and also
                // leaves the screen open.
                T.showShort(YXApplication.getAppContext(), "添加失败");
            }
        }, map);
        requestQueue.add(request);
    }


    @Override
    public void initTitleBar() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void setSelectedFragment(YXBaseFragment yxBaseFragment) {

    }

    /**
     * Shared by the success branches of update and save.
     */
    private void close() {
        // A screen the user already left (back pressed while saving) has no manager and nothing
        // to pop.
        if (!isAdded()) return;
        FragmentManager fm = getFragmentManager();
        // The list is looked up by GuowangjingliFragment.TAG; if it is not in this manager, no
        // refresh happens but the screen still pops.
        GuowangjingliFragment guowangjingliFragment = (GuowangjingliFragment) fm.findFragmentByTag(GuowangjingliFragment.TAG);
        if (guowangjingliFragment != null) {
            // Asks the list to fetch its data again before this screen pops, so the added or
            // edited entry can appear.
            guowangjingliFragment.initNetData();
        }
        getFragmentManager().popBackStack();
    }

}
