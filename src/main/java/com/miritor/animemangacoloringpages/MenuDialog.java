/*
 * Shows a title-less list of five labels. On a tap it closes itself and passes the chosen label
 * string to the hosting context, which must implement MenuListener.
 */
package com.miritor.animemangacoloringpages;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

/**
 * The coloring screen's menu. The tapped label is handed to the context's onMenuAction.
 */
public class MenuDialog extends Dialog {

    private final Context context;
    private final MenuListener listener;

    public MenuDialog(Context context) {
        super(context);
        this.context = context;
        // The context must implement MenuListener, or construction throws ClassCastException.
        listener = (MenuListener) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_overlay_menu);
        // The array order fixes the positions: share 0, more apps 1, link_3 2, link_4 3, about 4.
        // The listener receives the label text, not the position.
        String[] items = new String[]{context.getString(R.string.share), context.getString(R.string.more_apps),
                context.getString(R.string.link_3), context.getString(R.string.link_4), context.getString(R.string.about_page)};
        ListView lstMenuItems = findViewById(R.id.dlg_om_lv_list);
        lstMenuItems.setAdapter(new MenuItemAdapter(context, R.layout.adp_overlay_menu_list, items));
        lstMenuItems.setOnItemClickListener((parent, view, position, id) -> {
            // The menu is dismissed before the callback, so it is already closed when the listener
            // opens a chooser, a link or AboutDialog.
            dismiss();
            listener.onMenuAction(items[position]);
        });
    }

    public interface MenuListener {
        void onMenuAction(String item);
    }
}
