/*
 * Plays a shake-to-open effect: when the device is shaken, the idle layout is swapped for an
 * opening layout, the phone vibrates and the top and bottom halves animate apart. When the bottom
 * half's animation ends, the idle layout is restored so the next shake can repeat the effect.
 * Shake detection is created once in onCreate, started in onResume, stopped in onStop and released
 * in onDestroy, so it only fires while the screen has been resumed and not yet stopped.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.lorvito.guide.R;
import com.github.tbouron.shakedetector.library.ShakeDetector;

public class ShakeActivity extends Activity {

    private  Vibrator vibrator;
    private TextView back_txt;
    private LinearLayout shake_lay, shake_top_lay, shake_bottom_lay;
    private RelativeLayout shake_open_lay;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shake);
        //init
        shake_lay = (LinearLayout)findViewById(R.id.shake_lay);
        shake_open_lay = (RelativeLayout)findViewById(R.id.shake_open_lay);
        shake_bottom_lay = (LinearLayout)findViewById(R.id.shake_bottom_lay);
        shake_top_lay = (LinearLayout)findViewById(R.id.shake_top_lay);
        back_txt = (TextView)findViewById(R.id.shake_back);
        back_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        ShakeDetector.create(this, new ShakeDetector.OnShakeListener() {
            @Override
            public void OnShake() {
                // Swapped before the animations start so the halves being animated are the visible
                // ones.
                shake_lay.setVisibility(View.GONE);
                shake_open_lay.setVisibility(View.VISIBLE);
                vibrator.vibrate(500); //震动0.5s
                //动画
                Animation shake_top_anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_top_anim);
                Animation shake_bottom_anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_bottom_anim);
                // Only the bottom animation signals the end, so it should run at least as long as
                // the top one, or the idle layout would return while the top half is still moving.
                shake_bottom_anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Restores the idle layout on the UI thread, undoing the swap made at the
                        // start of the shake.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shake_lay.setVisibility(View.VISIBLE);
                                shake_open_lay.setVisibility(View.GONE);

                            }
                        });

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shake_top_lay.startAnimation(shake_top_anim);
                shake_bottom_lay.startAnimation(shake_bottom_anim);
            }
        });
        // Adjusts the detector's shake sensitivity and the number of shakes required; it runs
        // after create so the listener is already registered.
        ShakeDetector.updateConfiguration(1.0f, 1);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
    @Override
    protected void onResume() {
        super.onResume();
        ShakeDetector.start();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Detection is paused here rather than in onPause, and onResume starts it again.
        ShakeDetector.stop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShakeDetector.destroy();
    }
}
