/*
 * Button that opens a stored URL with an ACTION_VIEW intent when it is clicked. The URL comes from
 * the constructor argument, from the url attribute of the OpenWebButton styleable when built from
 * XML, or is empty. The click listener reads mURL when the click happens, not when the listener is
 * set.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import cz.dorvezo.softphone.R;

public class OpenWebButton extends Button {

    private String mURL;
    
    /**
     * Each constructor calls this once to store the URL and attach the single click listener.
     */
    private void init(String URL) {
        mURL = URL; 
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent launchBrowser = new Intent();
                launchBrowser.setAction(Intent.ACTION_VIEW);
                launchBrowser.setData(Uri.parse(mURL));
                
                // Uses the view's own context to start the activity that handles the URI.
                getContext().startActivity(launchBrowser);
            }   
        });
    }

    public OpenWebButton(Context context) {
        super(context);
        init("");
    }
    
    public OpenWebButton(Context context, String URL) {
        super(context);
        init(URL);
    }
    
    public OpenWebButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OpenWebButton);
        // Takes the first attribute of the OpenWebButton styleable. When it is not set, the URL is
        // empty, as with the plain constructor.
        String url = a.getString(R.styleable.OpenWebButton_url);
        // Recycled only after the URL string has been read out.
        a.recycle();
        init(url == null ? "" : url);
    }
}
