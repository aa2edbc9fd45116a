/*
 * Lets the user pick teaching subjects from a two-level catalogue of groups with child entries,
 * then passes the picks to a save listener. Two SubjectView lists share state: allSubjects feeds
 * the catalogue adapter and selectedSubject feeds the selected adapter. Each tap moves a Subject
 * from one list to the other, adjusts its parent/child links and refreshes both adapters. The
 * SubjectOption type decides which POST requests initView starts; responses arrive asynchronously,
 * and once both lists hold data, already-selected entries are stripped from the catalogue. The
 * right button converts the selection through list2Level, passes it on and pops the back stack.
 */
package cn.lanvevia.org.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.base.BaseFragment;
import cn.lanvevia.android.comm.utils.KeyBoardUtils;
import cn.lanvevia.android.comm.utils.SPUtils;
import cn.lanvevia.org.R;
import cn.lanvevia.org.bean.DataResp;
import cn.lanvevia.org.bean.Subject;
import cn.lanvevia.org.core.CompressUrl;
import cn.lanvevia.org.core.YXHelper;
import cn.lanvevia.org.util.SubjectOption;
import cn.lanvevia.org.util.SubjectUtils;
import cn.lanvevia.org.widget.SubjectView;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Teacher teach major.
 */
public class SubjectFragment extends BaseFragment {
    public static final String TAG = SubjectFragment.class.getSimpleName();
    /**
     * Bundle key for the SubjectOption, prefixed with the class simple name, so it reads
     * "SubjectFragment.EXTRA_OPTION".
     */
    public static final String EXTRA_OPTION = TAG + ".EXTRA_OPTION";

    private SubjectView.Adapter adapter;
    private SubjectView myLinearLayout;

    private SubjectView selectedSubjectView;
    /**
     * Picked entries in display order. The list is replaced wholesale when a selected-subjects
     * response arrives, grows on catalogue taps and dialog input, and shrinks on taps in the
     * selected view.
     */
    private List<Subject> selectedSubject;

    private SubjectOption option;

    /**
     * Catalogue groups, null until the catalogue request succeeds; the catalogue adapter reports
     * zero groups until then. A group is removed when its no-limit entry or its last child is
     * picked, and it is appended again when one of its entries is deselected.
     */
    private List<Subject> allSubjects;
    private SubjectView.Adapter selectedAdapter;

    private LayoutInflater inflater;

    /**
     * Holds the last toast shown so it can be cancelled before the next one appears.
     */
    private Toast toast;

    /**
     * Set when leaving for the settings screen; onResume reads it and clears it.
     */
    private boolean needRefresh;

    /**
     * Builds the editing configuration: it fetches both the user's selection and the full
     * catalogue, offers the 其它 entry and hides the settings button. Saving uploads the list to the
     * user-major add endpoint through SubjectUtils.upload. The fragment is final so the anonymous
     * listener can capture it.
     */
    public static SubjectFragment newInstance() {
        SubjectOption option = new SubjectOption.Builder()
                .setTitle("教学科目")
                .setType(SubjectOption.TYPE_SELECTED_ALL)
                .setShowOther(true)
                .setShowSetting(false)
                .build();
        final SubjectFragment fragment = newInstance(option, null);
        fragment.setOnSaveListener(new OnSaveListener() {
            @Override
            public void onSave(List<Subject> subjects) {
                SubjectUtils.upload(fragment, subjects, CompressUrl.getUserMajorAdd());
            }
        });
        return fragment;
    }

    /**
     * @param option          科目选择界面配置选项
     * @param selectedSubject 已选科目, 为了修改数据, 便于在方法内改造, 干脆自己再 new 一份 selectedSubject 吧;
     */
    public static SubjectFragment newInstance(SubjectOption option, List<Subject> selectedSubject) {
        // Only the option travels in the arguments; the converted selection is assigned straight
        // to the field.
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_OPTION, option);
        SubjectFragment fragment = new SubjectFragment();
        // 为了修正 科目数据结构, 干脆内部自己重新 new List, 不能对外部做修改;
        fragment.selectedSubject = SubjectUtils.level2List(selectedSubject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The option must be read here, because initView and the action-bar getters dereference
        // it.
        this.option = (SubjectOption) getArguments().getSerializable(EXTRA_OPTION);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_subject;
    }

    @Override
    protected boolean showActionBar() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return option.title;
    }

    @Override
    protected boolean showRightButton() {
        return true;
    }

    @Override
    protected String getRightButtonText() {
        return "保存";
    }

    @Override
    protected void initView(View view) {
        inflater = LayoutInflater.from(view.getContext());


        myLinearLayout = (SubjectView) view.findViewById(R.id.myLinearLayout);
        selectedSubjectView = (SubjectView) view.findViewById(R.id.subject_selected);


        // The settings button stays hidden unless showSetting is set, and newInstance() clears
        // that flag, so the screen it opens has no settings button of its own.
        if (option.showSetting) {
            View btn = view.findViewById(R.id.bt_set_teach_major);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jump2Setting();
                }
            });
        }

        selectedSubjectView.setOnItemClickListener(new SubjectView.OnItemClickListener() {
            @Override
            public void onItemClick(SubjectView myLinearLayout, View view, boolean isChildView) {
                // The tag is the Subject set by getChildView. The head row at index 0 has no tag,
                // so subject is null and the tap is ignored.
                Subject subject = (Subject) view.getTag();
                if (subject != null) {

                    // Deselecting undoes the selection. The entry goes back under its parent when
                    // the parent still has a child list, the parent is appended to the catalogue
                    // if it had been dropped, and the parent link is cleared. Entries typed into
                    // the dialog also carry a parent, so they take this branch as well.
                    if (subject.parent != null) {
                        Subject parent = subject.parent;

                        if (parent.data != null) {
                            SubjectUtils.addChild2Parent(parent, subject);
                        }

                        if (!allSubjects.contains(parent)) {
                            allSubjects.add(parent);
                        }

                        subject.parent = null;
                    }
                    selectedSubject.remove(subject);
                    selectedAdapter.notifyDataSetChanged();

                    adapter.notifyDataSetChanged();
                }
            }
        });

        myLinearLayout.setOnItemClickListener(new SubjectView.OnItemClickListener() {
            @Override

            public void onItemClick(SubjectView myLinearLayout, View view, boolean isChildView) {
                // The tag carries a parent link because the catalogue adapter's getChild writes
                // parent on every child it returns.
                Subject subject = (Subject) view.getTag();

                // An entry that is already picked only triggers a toast; cancelling the previous
                // toast keeps repeated taps from queuing messages.
                if (selectedSubject.indexOf(subject) >= 0) {
                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(getActivity(), "您已选择‘" + subject.name + "’", Toast.LENGTH_SHORT);
                    toast.show();
                } else if ("其它".equals(subject.name)) {
                    // The 其它 entry is never moved. Instead it opens a dialog for free text that is
                    // filed under the same group.
                    inputNewSubject(subject.parent);
                } else {

                    // 如果点击的是 不限, 那么一级和二级选项都需要从 allSubjects 移除
                    // 如果点击的是 子级, 那么子级中的该选项需要移除
                    if (subject.type == Subject.Type.NO_LIMIT) {
                        allSubjects.remove(subject.parent);
                    } else {
                        subject.parent.data.remove(subject);
                        // When the last child of a group is picked, the group heading goes too;
                        // for example, a group with two children disappears once both are picked.
                        if (subject.parent.data.size() == 0) {
                            allSubjects.remove(subject.parent);
                        }
                    }

                    adapter.notifyDataSetChanged();

                    selectedSubject.add(subject);
                    selectedAdapter.notifyDataSetChanged();
                }

            }
        });

        // A single group whose first child is a header row; the rows after it mirror
        // selectedSubject.
        selectedAdapter = new SubjectView.Adapter() {
            @Override
            public int getCount() {
                return 1; // 一级列表只有 一列
            }

            @Override
            public Object getItem(int index) {
                return null;
            }

            @Override
            public View getView(int index) {
                return null;
            }

            // Index 0 is the header. Index i ≥ 1 shows selectedSubject[i-1]. A no-limit entry
            // shows its parent's name, and an other-type entry shows "parent-name"; for example,
            // parent A with custom entry B shows "A-B".
            @Override
            public View getChildView(int parentIndex, int index) {
                View view = null;

                if (index == 0) {
                    view = inflater.inflate(R.layout.selected_subject_item_head, null);
                } else {
                    Subject subject = getChild(parentIndex, index);
                    if (subject != null) {
                        TextView text = (TextView) inflater.inflate(R.layout.selected_subject_item, null);
                        view = text;

                        if (Subject.Type.NO_LIMIT == subject.type) {
                            text.setText(subject.parent.name);
                        } else if (Subject.Type.OTHER == subject.type) {
                            text.setText(subject.parent.name + "-" + subject.name);
                        } else {
                            text.setText(subject.name);
                        }

                        text.setTag(subject);
                    }
                }

                return view;
            }

            @Override
            public int getChildCount(int parentIndex) {
                // Adds one for the head row: two picks give a count of 3, and index 2 maps to
                // selectedSubject.get(1).
                return selectedSubject.size() + 1;
            }

            @Override
            public Subject getChild(int parentIndex, int index) {
                return index == 0 ? null : selectedSubject.get(index - 1);
            }
        };
        selectedSubjectView.setAdapter(selectedAdapter);

        adapter = new SubjectView.Adapter() {
            @Override
            public int getCount() {
                return allSubjects == null ? 0 : allSubjects.size();
            }

            @Override
            public Subject getItem(int index) {
                return allSubjects.get(index);
            }

            @Override
            public View getView(int index) {
                View view = null;

                Subject subject = getItem(index);
                if (subject != null) {
                    view = inflater.inflate(R.layout.subject_head, null);
                    ImageView icon = (ImageView) view.findViewById(R.id.subject_icon);
                    TextView text = (TextView) view.findViewById(R.id.subject_text);

                    // An empty icon string is passed to Picasso as null.
                    String url = TextUtils.isEmpty(subject.icon) ? null : subject.icon;
                    Picasso.with(inflater.getContext()).load(url).into(icon);
                    text.setText(subject.name);

                    view.setTag(subject);
                }

                return view;
            }

            @Override
            public int getChildCount(int parentIndex) {
                Subject subject = getItem(parentIndex);
                return subject == null || subject.data == null ? 0 : subject.data.size();
            }

            // Besides returning the child, each call writes the group into the child's parent
            // field. The click handlers and the selected adapter's labels rely on that link.
            @Override
            public Subject getChild(int parentIndex, int index) {
                Subject subject = getItem(parentIndex);
                if (subject == null || subject.data == null) {
                    return null;
                }

                subject = subject.data.get(index);
                subject.parent = getItem(parentIndex);

                return subject;
            }

            @Override
            public View getChildView(int parentIndex, int index) {
                View view = null;

                Subject subject = getChild(parentIndex, index);
                if (subject != null) {
                    TextView item = (TextView) inflater.inflate(R.layout.subject_item, null);
                    view = item;
                    item.setText(subject.name);

                    view.setTag(subject);
                }

                return view;
            }
        };
        myLinearLayout.setAdapter(adapter);

        // TYPE_USER_ALL fetches only the catalogue. TYPE_USER_SELECTED fetches the user's
        // selection but loads it into the catalogue side, since inflateToSelected is false.
        if (option.type == SubjectOption.TYPE_USER_ALL) {
            getSubjects(false, false);
        } else if (option.type == SubjectOption.TYPE_USER_SELECTED) {
            getSubjects(true, false);
        } else if (option.type == SubjectOption.TYPE_SELECTED_ALL) {
            // 先获取已选科目, 存放到 selectedSubject, 然后获取所有科目, 对 所有科目 进行去重
            getSubjects(true, true);
            // Both requests run at the same time. Deduplication in getSubjects happens in
            // whichever callback finds both lists non-empty, so arrival order does not matter.
            getSubjects(false, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 从科目设置界面返回后, 刷新已选科目
        if (option.type == SubjectOption.TYPE_USER_SELECTED && needRefresh) {
            // Clearing the flag first makes the reload run once per return; it is posted on
            // YXHelper.HANDLER with a 100 ms delay.
            needRefresh = false;
            YXHelper.HANDLER.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSubjects(true, false);
                }
            }, 100);
        }
    }

    /**
     * Replaces android.R.id.content with a new editing instance and adds it to the back stack.
     * That instance's save pops the back stack and returns here, where onResume reloads the
     * selection.
     */
    private void jump2Setting() {
        needRefresh = true;

        SubjectFragment fragment = newInstance();
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, TAG)
                .addToBackStack(TAG)
                .commit();
    }

    // 弹出对话框, 输入新科目
    private void inputNewSubject(final Subject parent) {
        // The typed text is used as is, even when empty. The new Subject copies its parent's pid
        // rather than its id, and it is added only to the selection, never to the catalogue.
        final EditText inputServer = new EditText(getActivity());
        new AlertDialog.Builder(getActivity())
                .setView(inputServer)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = inputServer.getText().toString();

                        Subject subject = new Subject();
                        subject.parent = parent;
                        subject.pid = parent.pid;
                        subject.id = "-2"; // 特殊情况, id 为 -2
                        subject.name = text;
                        selectedSubject.add(subject);
                        selectedAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * @param inflateToSelected true: 添加到已选科目中; false: 添加到所有科目中
     */
    private void getSubjects(boolean selected, final boolean inflateToSelected) {
        // Posts a form carrying the token. The selected variant also sends the stored user id and
        // uses the selected-category endpoint. selected picks the endpoint, and inflateToSelected
        // picks which list the response fills.
        FormEncodingBuilder bodyBuilder = new FormEncodingBuilder()
                .add("token", CompressUrl.getToken());

        String url;
        if (selected) {
            url = CompressUrl.getUserMajorCategorySelected();
            bodyBuilder.add("id", SPUtils.getUid(getContext()));
        } else {
            url = CompressUrl.getUserMajorCategory();
        }

        Request request = new Request.Builder()
                .url(url)
                .post(bodyBuilder.build())
                .build();
        YXHelper.OK_HTTP_CLIENT.newCall(request).enqueue(new GsonCallBack<DataResp<List<Subject>>>() {
            @Override
            public void onSuccess(Headers headers, DataResp<List<Subject>> subjectDataListResp) {
                if (inflateToSelected) {
                    // The selection response goes through level2List before it replaces
                    // selectedSubject.
                    selectedSubject = SubjectUtils.level2List(subjectDataListResp.data);
                    selectedAdapter.notifyDataSetChanged();
                } else {
                    // Before becoming allSubjects, the catalogue response gets its no-limit and
                    // other entries added according to the option flags.
                    SubjectUtils.addAbsSubject(subjectDataListResp.data, option.showNoLimit, option.showOther);
                    allSubjects = subjectDataListResp.data;
                    adapter.notifyDataSetChanged();
                }

                // 已选科目和所有科目都取到后, 进行去重
                if (selectedSubject != null && allSubjects != null && !selectedSubject.isEmpty() && !allSubjects.isEmpty()) {
                    // This runs after every response once both lists are non-empty, so with
                    // TYPE_SELECTED_ALL it fires on the second response.
                    SubjectUtils.deduplicationFromLevel(allSubjects, selectedSubject);
                    // 刷新数据, 修正显示
                    selectedAdapter.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();
                }
            }

            // Failures are ignored, and both lists keep their previous contents.
            @Override
            public void onError(int i, Request request, Exception e) {}
        });
    }

    /**
     * Assigned only through setOnSaveListener; newInstance() installs an upload listener.
     */
    private OnSaveListener onSaveListener;

    public void setOnSaveListener(OnSaveListener onSaveListener) {
        this.onSaveListener = onSaveListener;
    }

    /**
     * The selection goes through list2Level before reaching the listener. The keyboard is then
     * dismissed and the back stack popped, whether or not a listener is set.
     */
    @Override
    protected void onRightButtonClicked() {
        if (onSaveListener != null) {
            onSaveListener.onSave(SubjectUtils.list2Level(selectedSubject));
        }

        KeyBoardUtils.dismissSoftKeyboard(getActivity());

        getFragmentManager().popBackStack();
    }

    /**
     * Receives the selection, restructured by list2Level, when the save button is pressed.
     */
    public interface OnSaveListener {
        void onSave(List<Subject> subjects);
    }


}
