/*
 * Feeds an AdapterView one image per line of the raw resource colors_order. The constructor reads
 * every line into colorOrder in file order. getView later decodes the asset named by that line
 * plus ".png" and sets it on an ImageView. The Context is held only through a WeakReference, so
 * each resource, asset and inflater access needs it still alive.
 */
package com.miritor.animemangacoloringpages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ColorOrderAdapter extends BaseAdapter {
    private WeakReference<Context> contextRef;
    private List<String> colorOrder;

    public ColorOrderAdapter(Context context) {
        this.contextRef = new WeakReference<>(context);
        try {
            // An IOException is only printed. colorOrder was created before reading began, so it
            // keeps the lines read up to the failure, and getCount still works.
            loadColorOrder();
        }  catch (IOException e) {
            System.out.println(e.toString());
        }
    }

    private Bitmap loadAssetBitmap(String fileName) throws IOException {
        // try-with-resources closes the asset stream once decoding returns. decodeStream yields
        // null for data it cannot decode, which leaves the ImageView empty.
        try (InputStream inputStream = this.contextRef.get().getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    private void loadColorOrder() throws IOException {
        String thisLine;
        this.colorOrder = new ArrayList<String>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(this.contextRef.get().getResources().openRawResource(R.raw.colors_order)))) {
            // Every line becomes one entry, an empty line included, so the item count equals the
            // line count.
            while ((thisLine = br.readLine()) != null) {
                this.colorOrder.add(thisLine);
            }
        }
    }

    @Override
    public int getCount() {
        return this.colorOrder.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View adapter_layout;
        ImageView image;
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adapter_layout = layoutInflater.inflate(R.layout.bitmap_adapter_layout, parent, false);
            image = adapter_layout.findViewById(R.id.adapter_view);
        } else {
            adapter_layout = convertView;
            image = (ImageView) adapter_layout;
        }

        try {
            // The bitmap is decoded again on every call, recycled views included. A line reading
            // "x" loads the asset "x.png".
            image.setImageBitmap(this.loadAssetBitmap(this.colorOrder.get(position) + ".png"));
        } catch (IOException e) {
            System.out.println(e.toString());
        }

        return image;
    }
}
