/*
 * Uploads one local file as a multipart POST to an app-built URL, while a horizontal progress
 * dialog shows the percent sent. onPreExecute opens the dialog on the UI thread. doInBackground
 * streams the file and parses the JSON reply into a map, and progress callbacks update the bar as
 * bytes go out. onPostExecute closes the dialog and routes the outcome: code 0 goes to the
 * listener with the reply's view and data strings, and any other code shows the reply's message as
 * a toast.
 */
package net.lorvito.guide.utils.imageUpload;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import converter.JsonUtils;

import java.io.File;
import java.util.Map;

import net.lorvito.guide.R;
import net.lorvito.guide.apps.RecApp;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.springframework.web.client.ResourceAccessException;

/**
 * Uploads one file as multipart part "img" and shows percent progress. The result map is null on
 * any failure, which is shown as the network message.
 */
public class  ImageFileUploadAsync extends AsyncTask<String, Integer, Map>{
	/**
	 * Must be set through onResultsData before the task ends with code 0, since that path calls it
	 * without a null check.
	 */
	ResultsListener listener;
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * Set from the file length in the background before any upload bytes are reported, so the
	 * progress callback divides by the real size.
	 */
	private Long totalSize = 0L;
	private String url;

	public ImageFileUploadAsync(Context context, String url) {
		this.context = context;
		this.url = url;
	}
	
	public void onResultsData(ResultsListener listener){
		this.listener = listener;
	}
	
	public interface ResultsListener {
        public void onResultsData(String view, String data);
    }
	
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.progress_file_upload));
		progressDialog.setIndeterminate(false);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	protected Map doInBackground(String... file_path) {

		// Only the first path argument is used.
		File file = new File(file_path[0]);
		totalSize = file.length();
		Map resultMap = null;
		try {
			String dataUrl = RecApp.makeUrl(url);
			HttpClient client = new DefaultHttpClient();  
			HttpContext httpContext = new BasicHttpContext();   
			HttpPost httpPost = new HttpPost(dataUrl); 
			CustomMultipartentity multipart = new CustomMultipartentity(
				new CustomMultipartentity.ProgressListener() {  
	                public void transferred(long num) {  
	                	// Percent of the file length sent, e.g. 512 of 2048 bytes gives 25. Values
	                	// over 100, and any send of an empty file, are clamped so the bar never passes full.
	                	Long progress = (totalSize > 0) ? (num * 100 / totalSize) : 100L;
	                	progress = (progress>100L) ? 100L : progress;
	                	// Hands the percent to the UI thread, where onProgressUpdate applies it.
	                	publishProgress(progress.intValue());
	                }  
	            });  
			multipart.addPart("img", new FileBody(file));
			progressDialog.setMax(100);
			httpPost.setEntity(multipart);
			HttpResponse respons = client.execute(httpPost, httpContext);
			HttpEntity entity = respons.getEntity();
			String result = EntityUtils.toString(entity);
			// Any exception from sending, reading or parsing skips this assignment and leaves the
			// map null.
			resultMap = JsonUtils.stringObject(result, Map.class);
	    } catch (ResourceAccessException e) {
	    } catch (Exception e) {
	    }
	    return resultMap;
	}
	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressDialog.setProgress(progress[0]);
		// Appends the percent to the base message, e.g. 25 gives the text followed by "(25%)".
		progressDialog.setMessage(context.getString(R.string.progress_file_upload)+"("+progress[0]+"%)");
	}
	protected void onPostExecute(Map result) {
		progressDialog.dismiss();
		if (result!=null) {
			// The reply must carry a numeric code field, which is read as an Integer.
			int code = (Integer) result.get("code");
			if (code==0) {
				listener.onResultsData((String)result.get("view"), (String)result.get("data"));
			} else {
				Toast.makeText(context, result.get("message").toString(), Toast.LENGTH_SHORT).show();
			}
		} else {
			// A failed send or an unreadable reply.
			Toast.makeText(context, context.getString(R.string.confirm_network), Toast.LENGTH_SHORT).show();
		}
	}
}
