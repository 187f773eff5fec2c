/*
 * Shows the activity_message_window2 layout as a notice screen whose only action, the
 * dismissMessage2 button, finishes the activity.
 */
package com.cydevex.ambiturner;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

public class MessageWindow2 extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_window2);

        AppCompatButton dismissMessage2 = findViewById(R.id.dismissMessage2);
        dismissMessage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
