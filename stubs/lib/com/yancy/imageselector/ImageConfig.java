// Stand-in for the yancy ImageSelector library (com.yancy.imageselector), not served here: the picker's
// settings, built with ImageConfig.Builder and handed to ImageSelector.open.
package com.yancy.imageselector;

import java.io.Serializable;
import java.util.ArrayList;

public class ImageConfig implements Serializable {

    private final ImageLoader imageLoader;
    private final int steepToolBarColor;
    private final int titleBgColor;
    private final int titleSubmitTextColor;
    private final int titleTextColor;
    private final boolean mutiSelect;
    private final boolean crop;
    private final int maxSize;
    private final ArrayList<String> pathList;
    private final String filePath;
    private final boolean showCamera;
    private final int requestCode;

    private ImageConfig(Builder builder) {
        imageLoader = builder.imageLoader;
        steepToolBarColor = builder.steepToolBarColor;
        titleBgColor = builder.titleBgColor;
        titleSubmitTextColor = builder.titleSubmitTextColor;
        titleTextColor = builder.titleTextColor;
        mutiSelect = builder.mutiSelect;
        crop = builder.crop;
        maxSize = builder.maxSize;
        pathList = new ArrayList<String>(builder.pathList);
        filePath = builder.filePath;
        showCamera = builder.showCamera;
        requestCode = builder.requestCode;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public int getSteepToolBarColor() {
        return steepToolBarColor;
    }

    public int getTitleBgColor() {
        return titleBgColor;
    }

    public int getTitleSubmitTextColor() {
        return titleSubmitTextColor;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public boolean isMutiSelect() {
        return mutiSelect;
    }

    public boolean isCrop() {
        return crop;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** Paths already selected (multi-select marks them). */
    public ArrayList<String> getPathList() {
        return pathList;
    }

    /** Folder, under the app's storage, that cropped and camera pictures are written to. */
    public String getFilePath() {
        return filePath;
    }

    public boolean isShowCamera() {
        return showCamera;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public static class Builder {
        private final ImageLoader imageLoader;
        private int steepToolBarColor = 0xFF000000;
        private int titleBgColor = 0xFF000000;
        private int titleSubmitTextColor = 0xFFFFFFFF;
        private int titleTextColor = 0xFFFFFFFF;
        private boolean mutiSelect = true;
        private boolean crop;
        private int maxSize = 9;
        private ArrayList<String> pathList = new ArrayList<String>();
        private String filePath = "/ImageSelector/Pictures";
        private boolean showCamera;
        private int requestCode = 1002;

        public Builder(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
        }

        public Builder steepToolBarColor(int color) {
            steepToolBarColor = color;
            return this;
        }

        public Builder titleBgColor(int color) {
            titleBgColor = color;
            return this;
        }

        public Builder titleSubmitTextColor(int color) {
            titleSubmitTextColor = color;
            return this;
        }

        public Builder titleTextColor(int color) {
            titleTextColor = color;
            return this;
        }

        public Builder singleSelect() {
            mutiSelect = false;
            return this;
        }

        /** A single picked picture is cut to a centred square. */
        public Builder crop() {
            crop = true;
            return this;
        }

        public Builder mutiSelectMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder pathList(ArrayList<String> pathList) {
            this.pathList = pathList;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder showCamera() {
            showCamera = true;
            return this;
        }

        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public ImageConfig build() {
            return new ImageConfig(this);
        }
    }
}
