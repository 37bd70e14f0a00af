/*
 * Builds a list in code with one "CHn" row for each channel counted in ITX.infoDVRChannel. When
 * that count is 0, the list is empty and Back ends the activity without a result set here.
 */
package com.melsalix.nviewer.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorvero.bigbrother.common.ITX;

/**
 * Lists the recorder's channels; a tap returns RESULT_OK with the 1-based channel as the String
 * extra "ch".
 */
public class ChannelSelectDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] channels = new String[ITX.infoDVRChannel];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = "CH" + (i + 1);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, channels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is 0-based, so tapping the first row, "CH1", returns "1".
                setResult(RESULT_OK, new Intent().putExtra("ch", Integer.toString(position + 1)));
                finish();
            }
        });
        setContentView(list);
    }
}
