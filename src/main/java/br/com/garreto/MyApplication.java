/*
 * Keeps a static reference to the single Application instance, set in its constructor, and returns
 * it through getmInstance.
 */
package br.com.garreto;

import android.app.Application;
import android.content.SharedPreferences;

public class MyApplication extends Application {
    private static MyApplication mInstance;
    SharedPreferences.Editor prefEditor;



    public MyApplication() {
        mInstance = this;
    }

    public static synchronized MyApplication getmInstance(){
        return mInstance;
    }


}
