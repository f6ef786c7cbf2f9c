/*
 * Shows a full-width wheel picker anchored to the bottom of the screen, over a fixed array of
 * strings, starting at the entry equal to curr. The wheel's current index is the only selection
 * state. Done looks up the string at that index and hands the text and index to the listener;
 * Cancel just notifies the listener. Neither button closes the dialog, so the listener must
 * dismiss it, and back does nothing because the dialog is not cancelable.
 */
package net.lorvito.guide.utils.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.lorvito.guide.R;
import net.lorvito.guide.utils.wheel.ArrayWheelAdapter;
import net.lorvito.guide.utils.wheel.OnWheelChangedListener;
import net.lorvito.guide.utils.wheel.WheelView;

/**
 * 单条wheel文本选择对话框
 */

public class SingleTxtDialog extends Dialog{
	
	
	private String title;
	private String[] strings;
	public SingleTxtDialog(Context context,String[] strings,String curr,SingleTxtListner txtListener,String title) {
		super(context,android.R.style.Theme_NoTitleBar); 
		this.strings=strings;
		this.title=title;
		setCancelable(false);
		Window window = getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Pins the window to the bottom of the screen at full width, like a bottom sheet.
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);
		setContentView(R.layout.custom_singlepicker_dlg);
		TextView title_txt = (TextView)findViewById(R.id.single_txt_dlg_title);
		title_txt.setText(title);
		Button btnset = (Button)findViewById(R.id.custom_single_dlg_determine);
		Button btncancel = (Button)findViewById(R.id.custom_single_dlg_cancel);
		final WheelView single_view = (WheelView)findViewById(R.id.custom_single_dlg_wheel_txt);
		
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				getCurrentText(single_view);
			}
		};
		// Falls back to the first entry when curr matches nothing or is null; e.g. curr "B" in
		// {"A","B"} gives 1.
		int cur_item=0;
		int count=strings.length;
		for(int i=0;i<count;i++){
			if(strings[i].equals(curr)){
				
				cur_item=i;
				break;
			}
				
		}
		single_view.setViewAdapter(new DateArrayAdapter(context,strings,cur_item));
		single_view.setCurrentItem(cur_item);
		single_view.addChangingListener(listener);
		getCurrentText(single_view);
		
		btnset.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				String c=getCurrentText(single_view);
				// Passes the wheel's current index along with its text, e.g. index 1 and "B"; the
				// dialog stays open.
				txtListener.OnDoneButton(SingleTxtDialog.this, c,getPosition(single_view));
			}
		});
		
		btncancel.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				txtListener.OnCancelButton(SingleTxtDialog.this);
				
			}
		});
	
	}
	
	/**
	 * Returns the string under the wheel's current position.
	 */
	String getCurrentText(WheelView single_view) {
		// Indexes the array directly, so the wheel's range must match the strings passed to the
		// adapter.
		return strings[single_view.getCurrentItem()];
	}
	
	int getPosition(WheelView single_view) {
		return single_view.getCurrentItem();
	}

	
	/**
	 * 监听接口
	 *
	 */
	public interface SingleTxtListner{
		
		public void OnDoneButton(Dialog dialog, String uptime, int position);
		public void OnCancelButton(Dialog dialog);
	}

	
	/**
	 * Wheel adapter that can tell, while styling a row, whether that row is the one preselected
	 * when the dialog opened.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
        // Index of current item
        int currentItem;
        // Index of item to be highlighted
        int currentValue;
        
        /**
         * Constructor
         */
        public DateArrayAdapter(Context context,String[] items, int current) {
            super(context, items);
            this.currentValue = current;
            setTextSize(20);
        }

        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (currentItem == currentValue) {
                setTextSize(20);
            }
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Recorded before super builds the view, so configureTextView can compare the row
            // being styled against currentValue.
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }

}
