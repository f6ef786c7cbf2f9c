/*
 * Builds and shows a single-choice list alert from any list, labelling each row with its element's
 * toString. The chosen row is tracked in a field as rows are tapped. When OK is pressed, that row
 * is reported through the delegate with the caller's call ID; cancel reports nothing. One instance
 * can be reused, since each showDialog call resets the selection, the call ID and the labels.
 */
package net.lorvito.guide.utils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class SingleSelectDialog
{ 
   /**
    * 选择列表对话框
    */
   public SingleSelectDialog(Context context, SingleSelectDialogDelegate delegate) {
	   this.context = context;
	   this.delegate = delegate;
   }
   
   public interface SingleSelectDialogDelegate {
       public void didSelectSingleItem(int nSelectedItem, int nCallID);
   }
   
    public void showDialog(ArrayList<?> arrList, int nDefaultItem, int nCallID, String szTitle, String szExtra, String szOK, String szCancel, boolean bCancelOnTouchOutside) 
    {
    	// Starts at the preselected row, so pressing OK without tapping any row reports
    	// nDefaultItem, e.g. 2.
    	nSelectedIndex = nDefaultItem;
    	this.nCallID = nCallID;
    	this.arrList = arrList;
    	        
    	int nCount = arrList.size();
    	strList = new String[nCount];
    	for (int i=0;i<nCount;i++) {
    		strList[i] = arrList.get(i).toString();
    	}
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    	alertDialogBuilder.setTitle(szTitle)
				.setSingleChoiceItems(strList, nDefaultItem, new DialogInterface.OnClickListener(){
					
					public void onClick(DialogInterface dialog, int which) {
						nSelectedIndex = which;
					}
				})
								.setCancelable(false)
								.setPositiveButton(szOK,new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog,int id) {
			
										// With no delegate, OK just closes the dialog.
										if(delegate != null)
										delegate.didSelectSingleItem(nSelectedIndex, SingleSelectDialog.this.nCallID);
									}
								})
                                        .setNegativeButton(szCancel,new DialogInterface.OnClickListener() {
			
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
 
				// 建立对话框
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.setCanceledOnTouchOutside(bCancelOnTouchOutside);
 
				// 显示对话框
				alertDialog.show();
				// This runs after show because the button does not exist before then. With an
				// empty list only cancel stays usable, and back does nothing since the dialog is
				// not cancelable.
				if (arrList.isEmpty()) {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
    }
    
	 ArrayList<?> arrList;
	 int nCallID = -1;

	 String [] strList;
	 int nSelectedIndex = 0;
	 
	 SingleSelectDialogDelegate delegate;
	 
	 Context context;
}
