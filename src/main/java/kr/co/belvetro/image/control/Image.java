/*
 * An Activity that only runs the base onCreate and sets no content view.
 */
package kr.co.belvetro.image.control;

import android.app.Activity;
import android.os.Bundle;

public class Image extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
