/*
 * Wraps a layout of eleven device check boxes and reads or writes which boxes are checked, as a
 * list of string ids taken from each box's tag. The constructor looks up all eleven boxes once,
 * below the view it is given. getSelected and setSelected then only walk that array. So the layout
 * must contain every box id, and the boxes need tags.
 */
package cn.lanvevia.org.presenter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import cn.lanvevia.org.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClassRoomDevicesViewPresenter {
    private final View root;
    private final CheckBox[] allDevicesView;

    private ClassRoomDevicesViewPresenter(View root) {
        // The given view may be the container itself or a view above it; in the second case the
        // container is looked up by id.
        if (root.getId() == R.id.classroom_devices_root)
            this.root = root;
        else
            this.root = root.findViewById(R.id.classroom_devices_root);
        // The size of eleven matches the eleven ids looked up below; a box added to the layout
        // needs another slot and lookup here.
        allDevicesView = new CheckBox[11];
        allDevicesView[0] = (CheckBox) root.findViewById(R.id.cbDevice1);
        allDevicesView[1] = (CheckBox) root.findViewById(R.id.cbDevice2);
        allDevicesView[2] = (CheckBox) root.findViewById(R.id.cbDevice3);
        allDevicesView[3] = (CheckBox) root.findViewById(R.id.cbDevice4);
        allDevicesView[4] = (CheckBox) root.findViewById(R.id.cbDevice5);
        allDevicesView[5] = (CheckBox) root.findViewById(R.id.cbDevice6);
        allDevicesView[6] = (CheckBox) root.findViewById(R.id.cbDevice7);
        allDevicesView[7] = (CheckBox) root.findViewById(R.id.cbDevice8);
        allDevicesView[8] = (CheckBox) root.findViewById(R.id.cbDevice9);
        allDevicesView[9] = (CheckBox) root.findViewById(R.id.cbDevice10);
        allDevicesView[10] = (CheckBox) root.findViewById(R.id.cbDevice11);
    }

    public static ClassRoomDevicesViewPresenter newInstance(View root) {
        return new ClassRoomDevicesViewPresenter(root);
    }

    public List<String> getSelected() {
        // Only checked boxes are read, and a checked box must have a tag because toString is
        // called on it; a tag whose string is empty is skipped. Ids come out in array order, e.g.
        // boxes 2 and 5 checked with tags "b" and "e" give ["b","e"].
        List<String> selectedIds = new ArrayList<>(10);
        for (CheckBox checkBox : allDevicesView) {
            if (checkBox.isChecked()) {
                String tag = checkBox.getTag().toString();
                if (!TextUtils.isEmpty(tag))
                    selectedIds.add(checkBox.getTag().toString());
            }
        }
        return selectedIds;
    }

    public void setSelected(List<String> selectedIds) {
        // A null or empty list unchecks every box without reading any tag.
        boolean noItemSelected = selectedIds == null || selectedIds.isEmpty();
        for (CheckBox checkBox : allDevicesView) {
            if (noItemSelected)
                checkBox.setChecked(false);
            else {
                // Here every box's tag is read, checked or not, and compared by equals with each
                // id. The box is checked on the first match and unchecked if none matches, so
                // unknown ids are ignored and duplicate ids have no extra effect.
                String id = checkBox.getTag().toString();
                boolean selected = false;
                for (String selectedId : selectedIds) {
                    if (id.equals(selectedId)) {
                        checkBox.setChecked(true);
                        selected = true;
                        break;
                    }
                }
                if (!selected)
                    checkBox.setChecked(false);
            }
        }
    }
}
