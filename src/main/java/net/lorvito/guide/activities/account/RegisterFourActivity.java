/*
 * First of the two registration screens shown here: it takes a password and hands it to
 * RegisterFirstActivity in the "pass" extra. It stays on the back stack underneath and publishes
 * itself through the static fou_act, so the next screen can close it once registration succeeds.
 */
package net.lorvito.guide.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.lorvito.guide.R;

public class RegisterFourActivity extends Activity implements View.OnClickListener {

    private TextView back_txt;
    private EditText pass_txt;
    private Button next_btn;
    /**
     * Static so that RegisterFirstActivity can finish this screen after registration succeeds.
     * Each onCreate overwrites it, and onDestroy clears it.
     */
    public static Activity fou_act;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_four);
        fou_act = this;
        back_txt = (TextView)findViewById(R.id.four_back);
        back_txt.setOnClickListener(this);
        pass_txt = (EditText)findViewById(R.id.four_pass);
        next_btn = (Button)findViewById(R.id.four_next_btn);
        next_btn.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the stored instance clears the field. If a newer instance B has already overwritten
        // fou_act, destroying the older instance A leaves B there.
        if (fou_act == this)
            fou_act = null;
    }

    /**
     * The back key and the back text both use the slide-right transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.four_back:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;

            // An empty password stops here with an error on the field. Otherwise this screen is
            // not finished, so going back from RegisterFirstActivity returns to it.
            case R.id.four_next_btn:
                if(pass_txt.getText().toString().isEmpty()){
                    pass_txt.setError(getString(R.string.input_pass));
                    Toast.makeText(RegisterFourActivity.this,getString(R.string.input_pass),Toast.LENGTH_SHORT).show();
                }else{
                    Intent n_intent = new Intent(RegisterFourActivity.this,RegisterFirstActivity.class);
                    n_intent.putExtra("pass",pass_txt.getText().toString());
                    startActivity(n_intent);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
                break;


            default:
                break;
        }
    }
}
