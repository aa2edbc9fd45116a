/*
 * Stand-in for the camera SDK's com.muzhi.camerasdk.model.CameraSdkParameterInfo: what the picker
 * is asked for (single image, at most max_image images, cropping) and the image paths it picked.
 * It travels in and out of CamerSDKActivity as the extra "extra_camerasdk_parameter".
 */
package com.muzhi.camerasdk.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CameraSdkParameterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The picker's own limit when the caller sets none. */
    private static final int DEFAULT_MAX_IMAGE = 9;

    private boolean single_mode;
    private boolean croper_image;
    private int max_image = DEFAULT_MAX_IMAGE;
    private ArrayList<String> image_list = new ArrayList<>();

    public boolean isSingle_mode() {
        return single_mode;
    }

    public void setSingle_mode(boolean single_mode) {
        this.single_mode = single_mode;
    }

    /** Kept only: the stand-in picker does not crop. */
    public void setCroper_image(boolean croper_image) {
        this.croper_image = croper_image;
    }

    public int getMax_image() {
        return max_image;
    }

    public void setMax_image(int max_image) {
        this.max_image = max_image;
    }

    public ArrayList<String> getImage_list() {
        return image_list;
    }

    public void setImage_list(ArrayList<String> image_list) {
        this.image_list = image_list;
    }
}
