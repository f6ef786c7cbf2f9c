/*
 * Loads a list of items for the logged-in user when the screen opens and shows them as a swipeable
 * card deck. onCreate binds an empty SwipeCardAdapter to the deck and starts getMuseumData, which
 * posts the user's uid in the background. On a reply with code 0, each entry in data becomes a
 * BookingCardModel appended to datas. The country label and flag image then take the last entry's
 * values, and a new adapter over datas is set on the deck. Network errors and other codes only
 * show a toast.
 */
package net.lorvito.guide.activities.contents;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.adapters.SwipeCardAdapter;
import net.lorvito.guide.apps.Constents;
import net.lorvito.guide.apps.RecApp;
import net.lorvito.guide.models.BookingCardModel;
import net.lorvito.guide.models.LoginModel;
import net.lorvito.guide.utils.dialog.ProgressLoadingDialog;
import net.lorvito.guide.utils.swipeCard.SwipeDeck;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 예약페지 I Activity
 *
 */
public class BookingCardActivity extends Activity {

    private TextView          back_txt;
    private SwipeDeck         swipeCard;

    private TextView          country_txt;
    private ImageView         flag_img;

    /**
     * Shared with both adapters and filled only in onPostExecute, on the UI thread.
     */
    private List<BookingCardModel> datas;
    private SwipeCardAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_card);

        datas = new ArrayList<>();
        swipeCard = (SwipeDeck) findViewById(R.id.swipe_desk);
        // The deck is bound to the still-empty list right away; the loaded items reach it through
        // a second adapter later.
        adapter = new SwipeCardAdapter(BookingCardActivity.this, datas);
        swipeCard.setAdapter(adapter);
        swipeCard.setHardwareAccelerationEnabled(true);

        country_txt = (TextView)findViewById(R.id.card_country);
        flag_img = (ImageView)findViewById(R.id.card_flag);

        back_txt = (TextView)findViewById(R.id.card_back);
        back_txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookingCardActivity.this.finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        });

        // Started once per onCreate, so recreating the activity fetches the data again.
        new getMuseumData().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    class getMuseumData extends AsyncTask<String, Void, Map> {
        ProgressLoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressLoadingDialog(BookingCardActivity.this);
            progressDialog.show();
        }

        @Override
        protected Map doInBackground(String... params) {
            String url = RecApp.instance.makeUrl(getResources().getString(R.string.url_get_museum));

            Map map = RecApp.instance.send_map();
            // Requires a LoginModel under LOGIN_INFO; only its uid is sent.
            map.put("uid", ((LoginModel)RecApp.instance.preference.get(Constents.LOGIN_INFO)).getUid());

            ClientHttpRequestFactory clientHttpRequestFactory = RecApp.instance.clientHttpRequestFactory();
            RestTemplate restTemplate = new RestTemplate(clientHttpRequestFactory);

            restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
            restTemplate.getMessageConverters().add(new FormHttpMessageConverter());

            Map response = null;
            try {
                // Errors become null, which is shown as the network toast.
                response = restTemplate.postForObject(url, map, Map.class);
            } catch (RestClientException e) {
                response = null;
            }

            return response;
        }

        @Override
        protected void onPostExecute(Map response) {
            progressDialog.dismiss();
            if(response != null) {
                int code = (int)response.get("code");
                if(code == 0) {
                    // A missing data key or an empty list leaves the deck and the header
                    // unchanged.
                    if(response.get("data") != null) {
                        List<Map> list = (List<Map>) response.get("data");
                        if(list.size() > 0) {
                            for(int i = 0; i < list.size(); i ++) {
                                Map data = list.get(i);

                                // Each field is cast to String, so the reply must give id, name
                                // and the rest as JSON strings; missing keys give null fields.
                                datas.add(new BookingCardModel(
                                        (String)data.get("id"),
                                        (String)data.get("name"),
                                        (String)data.get("introduction"),
                                        (String)data.get("image"),
                                        (String)data.get("introMusic"),
                                        (String)data.get("cname"),
                                        (String)data.get("flag")
                                ));
                            }

                            // The header shows the last entry, e.g. with three entries it uses
                            // datas.get(2) for both country and flag.
                            country_txt.setText(datas.get(datas.size() - 1).getCountry());
                            Picasso.with(BookingCardActivity.this).load(datas.get(datas.size() - 1).getFlag()).into(flag_img);

                            // A fresh adapter over the filled list is set so the deck shows the
                            // new cards.
                            adapter = new SwipeCardAdapter(BookingCardActivity.this, datas);
                            swipeCard.setAdapter(adapter);
                        }
                    }
                } else {
                    // Other codes show the server's message.
                    Toast.makeText(BookingCardActivity.this, response.get("message").toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(BookingCardActivity.this, getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
            }
        }
    }


}
