package net.lorvito.guide.activities.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.lorvito.guide.R;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.PhoneModel;
import net.lorvito.guide.utils.dialog.SingleTxtDialog;

/**
 * First registration step, opened by the logo screen's Register button and after a WeChat sign-in
 * of a new user. It takes the area (picked on a wheel, shown with its dial code) and the phone,
 * stores them as a PhoneModel and opens RegisterThirdActivity.
 */
public class RegisterSecondActivity extends Activity implements View.OnClickListener, SingleTxtDialog.SingleTxtListner {

    private TextView              back_txt;

    private TextView              area_txt;
    private EditText              phone_txt;

    private Button                next_btn;

    /**
     * Index into the register_area_* arrays: names, dial codes and the server's area ids.
     */
    private int                   area_pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_second);

        back_txt      = (TextView) findViewById(R.id.second_back);
        back_txt.setOnClickListener(this);

        area_txt      = (TextView) findViewById(R.id.second_area);
        area_txt.setOnClickListener(this);
        showArea();

        phone_txt     = (EditText) findViewById(R.id.second_phone);

        next_btn      = (Button) findViewById(R.id.second_next_btn);
        next_btn.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.second_back:
                this.finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.second_area:
                String[] areas = areaLabels();
                new SingleTxtDialog(this, areas, areas[area_pos], this, getString(R.string.select_area)).show();
                break;
            case R.id.second_next_btn:
                if(phone_txt.getText().toString().isEmpty()) {
                    phone_txt.setError(getString(R.string.input_phone));
                    Toast.makeText(this, getString(R.string.input_phone), Toast.LENGTH_SHORT).show();
                } else {
                    PhoneModel model = new PhoneModel(getResources().getStringArray(R.array.register_area_ids)[area_pos],
                            getResources().getStringArray(R.array.register_area_codes)[area_pos], phone_txt.getText().toString());
                    RecApp.instance.preference.put(Constents.PHONE_INFO, model);
                    Intent intent = new Intent(this, RegisterThirdActivity.class);
                    startActivity(intent);
                    // Like the third step, this one leaves the back stack, so that after
                    // registering Back from the menu leaves registration.
                    this.finish();
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
                break;
        }
    }

    @Override
    public void OnDoneButton(Dialog dialog, String uptime, int position) {
        area_pos = position;
        showArea();
        dialog.dismiss();
    }

    @Override
    public void OnCancelButton(Dialog dialog) {
        dialog.dismiss();
    }

    private void showArea() {
        area_txt.setText(areaLabels()[area_pos]);
    }

    /**
     * Each area with its dial code, e.g. "China +86".
     */
    private String[] areaLabels() {
        String[] names = getResources().getStringArray(R.array.register_area_names);
        String[] codes = getResources().getStringArray(R.array.register_area_codes);
        String[] labels = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            labels[i] = names[i] + " +" + codes[i];
        }
        return labels;
    }
}
