/*
 * Capacitor host activity that registers the SystemUi native plugin so the web layer can call it.
 */
package io.mywork.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                registerPlugin(SystemUiPlugin.class);
        }
}
