package com.dalmevik.apps.homeprojects.page;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An Activity, not a page controller. It shows the intent's data URI as text, or a placeholder
 * when there is none.
 */
public class DetailPageController extends Activity {
	private TextView textview;
	private Uri url;

    /** Called when this activity is first needed. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        url = intent.getData();
        
        // Create a new TextView to receive input and set its properties
        textview = new TextView(this);
        textview.setText("This is the Project Detail page");
        if(url != null) {
        	textview.setText(url.toString());
        }
        
        // Set the TextView as the activity's layout
        setContentView(textview);
    }
    
    /**
     * Only works after onCreate, because that is where textview is created.
     */
    public void setText(String text) {
    	textview.setText("You searched for: " + text);
    }
}
