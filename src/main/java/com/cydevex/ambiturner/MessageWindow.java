/*
 * Shows the activity_message_window layout as a notice screen that closes when its dismiss button
 * is tapped. MainActivity opens it once, guarded by the "new_wake" preference.
 */
package com.cydevex.ambiturner;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class MessageWindow extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_window);

        AppCompatButton dismissMessage = findViewById(R.id.dismissMessage);
        dismissMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes only this screen and returns to whatever activity launched it.
                finish();
            }
        });
    }


}
