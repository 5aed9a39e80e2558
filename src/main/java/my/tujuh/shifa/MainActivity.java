/*
 * Shows MainFragmentAAC as the activity's only content.
 */
package my.tujuh.shifa;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import my.tujuh.shifa.fragments.MainFragmentAAC;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment it had, so adding one
        // again here would put a second copy on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainFragmentAAC())
                    .commit();
        }
    }
}
