package net.lorvito.guide.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Base of the screens that take a photo: takeMedia starts the camera app, which writes the photo
 * to a new file in the app's external files folder (shared through the FileProvider
 * "<package>.fileprovider", paths xml/camera_paths); getFileUri gives that file once the result is
 * back.
 */
public class CameraActivity extends Activity {

	private File mediaFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera app may outlive this activity, so the file's path is kept across a restart.
		if (savedInstanceState != null && savedInstanceState.getString("media_file") != null) {
			mediaFile = new File(savedInstanceState.getString("media_file"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mediaFile != null) {
			outState.putString("media_file", mediaFile.getPath());
		}
	}

	public void takeMedia(int requestCode) {
		mediaFile = new File(getExternalFilesDir(null), "IMG_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera app gets a content Uri that it may write to: a file Uri may not leave the app.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mediaFile));
		startActivityForResult(intent, requestCode);
	}

	public Uri getFileUri() {
		return (mediaFile != null) ? Uri.fromFile(mediaFile) : null;
	}
}
