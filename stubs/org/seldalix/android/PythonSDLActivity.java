/*
 * Stand-in for the engine's game activity (the host program, not part of this repository and not
 * rebuilt here). It only shows that the game activity has started.
 */
package org.seldalix.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PythonSDLActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("游戏已启动");
        setContentView(text);
    }
}
