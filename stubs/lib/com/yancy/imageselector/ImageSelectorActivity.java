// Stand-in for the yancy ImageSelector library (com.yancy.imageselector), not served here: a plain picker.
// It lists the pictures in the device's DCIM and Pictures folders (and takes one with the camera app when
// showCamera is set). Single select returns the tapped picture at once, cut to a centred square when crop is
// set; multi-select returns the ticked ones on submit. Result: RESULT_OK, extra "select_result".
package com.yancy.imageselector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velderix.reid.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ImageSelectorActivity extends Activity {

    public static final String EXTRA_RESULT = "select_result";
    static final String EXTRA_CONFIG = "image_config";
    private static final int REQUEST_CAMERA = 1;

    private ImageConfig config;
    private final ArrayList<String> images = new ArrayList<String>();
    private final ArrayList<String> selected = new ArrayList<String>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageselector_activity);
        config = (ImageConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        getWindow().setStatusBarColor(config.getSteepToolBarColor());
        findViewById(R.id.imageselector_title_bar).setBackgroundColor(config.getTitleBgColor());
        ((TextView) findViewById(R.id.imageselector_title)).setTextColor(config.getTitleTextColor());
        TextView camera = (TextView) findViewById(R.id.imageselector_camera);
        camera.setTextColor(config.getTitleTextColor());
        camera.setVisibility(config.isShowCamera() ? View.VISIBLE : View.GONE);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(ImageSelectorActivity.this, R.string.imageselector_no_camera, Toast.LENGTH_SHORT).show();
                }
            }
        });
        TextView submit = (TextView) findViewById(R.id.imageselector_submit);
        submit.setTextColor(config.getTitleSubmitTextColor());
        submit.setVisibility(config.isMutiSelect() ? View.VISIBLE : View.GONE);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWith(selected);
            }
        });
        if (config.isMutiSelect()) {
            selected.addAll(config.getPathList());
        }

        // The library reads its pictures from the device's media store, but this stub walks the
        // public DCIM and Pictures folders for files with these endings. Images stored elsewhere
        // are therefore not listed, and the list is ordered by file modification time, newest
        // first.
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        Collections.sort(images, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return Long.compare(new File(b).lastModified(), new File(a).lastModified());
            }
        });

        ListView list = (ListView) findViewById(R.id.imageselector_list);
        list.setEmptyView(findViewById(R.id.imageselector_empty));
        adapter = new ImageAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position);
                if (!config.isMutiSelect()) {
                    ArrayList<String> one = new ArrayList<String>();
                    one.add(path);
                    finishWith(one);
                } else if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() < config.getMaxSize()) {
                    selected.add(path);
                } else {
                    Toast.makeText(ImageSelectorActivity.this, getString(R.string.imageselector_max,
                            config.getMaxSize()), Toast.LENGTH_SHORT).show();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void collect(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                collect(file);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                    || name.endsWith(".webp") || name.endsWith(".gif")) {
                images.add(file.getAbsolutePath());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            // Unlike the library, which gives the camera app an output file, this stub sends a
            // bare capture intent. It therefore gets only the small thumbnail bitmap that the
            // camera returns in the "data" extra, and saves that as a JPEG.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            String path = photo == null ? null : save(photo);
            if (path != null) {
                if (!config.isMutiSelect()) {
                    selected.clear();
                }
                selected.add(path);
                finishWith(selected);
            }
        }
    }

    private void finishWith(ArrayList<String> paths) {
        ArrayList<String> result = new ArrayList<String>(paths);
        // The library crops through the system crop activity, with the aspect ratio and output
        // size set in its config. This stub cuts the centred square itself, so no crop screen is
        // shown, and the square's side is the picture's shorter edge after downsampling.
        if (config.isCrop() && !config.isMutiSelect() && result.size() == 1) {
            String cropped = crop(result.get(0));
            if (cropped == null) {
                Toast.makeText(this, R.string.imageselector_unreadable, Toast.LENGTH_SHORT).show();
                return;
            }
            result.set(0, cropped);
        }
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
        finish();
    }

    /** Cuts the centred square out of the picture (scaled down to at most about 1024 px) into filePath. */
    private String crop(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 1024);
        options.inJustDecodeBounds = false;
        Bitmap src = BitmapFactory.decodeFile(path, options);
        if (src == null) {
            return null;
        }
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
        return save(square);
    }

    /** Writes the bitmap as a JPEG named by the time into the configured folder; null if that fails. */
    private String save(Bitmap bitmap) {
        File root = getExternalFilesDir(null);
        File dir = new File(root != null ? root : getFilesDir(), config.getFilePath());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.imageselector_item, parent, false);
            }
            String path = images.get(position);
            config.getImageLoader().displayImage(ImageSelectorActivity.this, path,
                    (ImageView) convertView.findViewById(R.id.imageselector_item_image));
            CheckedTextView name = (CheckedTextView) convertView.findViewById(R.id.imageselector_item_name);
            name.setText(new File(path).getName());
            if (!config.isMutiSelect()) {
                name.setCheckMarkDrawable(null);
            }
            name.setChecked(selected.contains(path));
            return convertView;
        }
    }
}
