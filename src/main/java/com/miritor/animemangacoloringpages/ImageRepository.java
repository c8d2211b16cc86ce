/*
 * Loads two semicolon-separated raw resources, databasevhd and databasevsd, into parallel lists of
 * names and descriptions. Rows whose name repeats an earlier one are dropped. The vhd images are
 * served to an AdapterView. For vhd, each row's second field is looked up as a drawable resource
 * name, and the resulting ids back getCount and getView. Lookups go by index, and indexOfVhd maps
 * a name back to its first index. pickRandom returns a random vhd name with its description. The
 * constructor runs both loads, vhd first.
 */
package com.miritor.animemangacoloringpages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class ImageRepository extends BaseAdapter {
    Random random = new Random();
    private List<String> vhdNames;
    private List<String> vsdNames;
    private List<String> vhdDescriptions;
    private List<String> vsdDescriptions;
    private Integer[] drawableIds;
    private HashMap<String, Integer> vsdIndex;
    private HashMap<String, Integer> vhdIndex;
    Random randomPicker = new Random();
    Context context;
    /**
     * The strong context field refers to the same object, so contextRef.get() stays non-null for
     * as long as this repository lives.
     */
    private WeakReference<Context> contextRef;
    public ImageRepository(Context context) {
        this.context = context;
        this.contextRef = new WeakReference<Context>(context);
        try {
            // If the vhd load throws IOException, loadVsdDatabase is never reached and the vsd
            // lists stay null. The error is only printed.
            loadVhdDatabase();
            loadVsdDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public int indexOfVhd(String name){
        // The map value is unboxed, so a name that was never loaded throws NullPointerException.
        return vhdIndex.get(name);
    }

    /**
     * Indexes refer to the deduplicated lists, where position i of names, descriptions and
     * drawableIds all come from the same row.
     */
    public String getVhdName(int index) {
        return vhdNames.get(index);
    }
    public String getVsdName(int index) {
        return vsdNames.get(index);
    }
    public String getVhdDescription(int index) {
        return vhdDescriptions.get(index);
    }

    public String getVsdDescription(int index) {
        return vsdDescriptions.get(index);
    }
    public void loadVhdDatabase() throws IOException {
        String thisLine;
        List<String> imageNames = new ArrayList<String>();
        this.vhdNames = new ArrayList<String>();
        this.vhdDescriptions = new ArrayList<String>();
        vhdIndex = new HashMap<>();
        // Each line needs at least three fields, name;image;description. split drops trailing
        // empty fields, so "a;b;" gives two fields and row[2] throws
        // ArrayIndexOutOfBoundsException.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(this.contextRef.get().getResources().openRawResource(R.raw.databasevhd)))) {
            while ((thisLine = br.readLine()) != null) {
                String row[] = thisLine.split(";");
                this.vhdNames.add(row[0]);
                // putIfAbsent keeps a name's first index. For rows A, B, A, the third row grows
                // the list to 3 while the map stays at 2, so that row is removed and A keeps index
                // 0.
                vhdIndex.putIfAbsent(row[0],this.vhdNames.size() - 1);
                imageNames.add(row[1]);
                this.vhdDescriptions.add(row[2]);
                // A repeated name keeps its first row's position and leaves the map size unchanged,
                // so the row just added is removed from all three lists.
                if(vhdNames.size() > vhdIndex.size()){
                    vhdNames.remove(vhdNames.size() - 1);
                    imageNames.remove(imageNames.size() - 1);
                    vhdDescriptions.remove(vhdDescriptions.size() - 1);
                }
            }
        }
        // drawableIds is built after deduplication, so it stays parallel to vhdNames.
        this.drawableIds = new Integer[imageNames.size()];
        for (int index = 0; index < imageNames.size(); index++) {
            // getIdentifier returns 0 when no drawable of that name exists in the package.
            this.drawableIds[index] = contextRef.get().getResources().getIdentifier(imageNames.get(index), "drawable", "com.miritor.animemangacoloringpages");
        }
    }
    public void loadVsdDatabase() throws IOException {
        String thisLine;
        this.vsdNames = new ArrayList<String>();
        this.vsdDescriptions = new ArrayList<String>();
        vsdIndex = new HashMap<>();
        // Only fields 0 and 2 are kept here, but field 2 must still exist on every line.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(this.contextRef.get().getResources().openRawResource(R.raw.databasevsd)))) {
            while ((thisLine = br.readLine()) != null) {
                String row[] = thisLine.split(";");
                this.vsdNames.add(row[0]);
                vsdIndex.putIfAbsent(row[0],this.vsdNames.size() - 1);
                this.vsdDescriptions.add(row[2]);
                if(vsdNames.size() > vsdIndex.size()){
                    vsdNames.remove(vsdNames.size() - 1);
                    vsdDescriptions.remove(vsdDescriptions.size() - 1);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // Only vhd images are listed; vsd entries never appear in this adapter.
        return drawableIds.length;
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
            LayoutInflater layoutInflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            adapter_layout = layoutInflater.inflate(R.layout.image_adapter_layout, parent, false);
            image = adapter_layout.findViewById(R.id.adapter_view);
        } else {
            adapter_layout = convertView;
            image = (ImageView) adapter_layout;
        }
        // The drawable is resolved again from its id on every call, through
        // ColoringBook.loadDrawable.
        image.setImageDrawable(ColoringBook.loadDrawable(contextRef.get(), drawableIds[position]));
        return image;
    }
    public int nextRandomIndex() {
        // The result is uniform over 0 to size - 1. nextInt throws IllegalArgumentException if
        // vhdNames is empty.
        return randomPicker.nextInt(this.vhdNames.size());
    }
    public String[] pickRandom(){
        // Slot 0 holds the name and slot 1 its description, both taken from the same random row.
        String[] names = new String[2];
        int num = nextRandomIndex();
        names[0] = this.vhdNames.get(num);
        names[1] = this.vhdDescriptions.get(num);
        return names;
    }
}
