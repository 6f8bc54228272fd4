/*
 * Static helpers the screens share. api fetches the GartaBexAPI from the application object. show
 * builds a vertical layout with a title TextView above a ListView of the given lines and sets it
 * as the activity's content.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.npi.GartaBexAPI;

import java.util.List;

/**
 * The plain layout the screens share: a title line over a list of text lines.
 */
final class TextScreen {

    private TextScreen() {
    }

    static GartaBexAPI api(Activity activity) {
        // The cast requires the app's Application to be a GartaBexApplication. The returned API
        // may be null, and callers check for that.
        return ((GartaBexApplication) activity.getApplication()).getGartaBexAPI();
    }

    static LinearLayout show(Activity activity, String title, List<String> lines) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        layout.addView(titleView);
        ListView listView = new ListView(activity);
        // An empty list leaves only the title visible.
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, lines));
        layout.addView(listView);
        activity.setContentView(layout);
        return layout;
    }
}
