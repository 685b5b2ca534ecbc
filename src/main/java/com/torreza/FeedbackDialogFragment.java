/*
 * Builds the feedback dialog from an inflated form with Send and Cancel buttons. Send gathers the
 * typed text, prefixed with the signed-in user's details when Main has a user, and hands it with a
 * target URL to a StatTask; Cancel just closes the dialog.
 */
package com.torreza;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FeedbackDialogFragment extends DialogFragment {

	/**
	 * Kept so that the Send listener, which runs later, reads the feedback field from this same
	 * inflated layout.
	 */
	View parent=null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)  
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater=getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		parent=inflater.inflate(R.layout.fragment_feedback, null);
		builder.setView(parent).setPositiveButton("Send feedback", new DialogInterface.OnClickListener() { 		
			public void onClick(DialogInterface dialog, int id) {
				String content="";
				// Without a user, neither the timestamp nor the account lines are added, so the
				// text starts at the feedback label.
				if (Main.fbuser!=null){
					String time=new SimpleDateFormat("dd/MM/yyyy_HH:mm:ss").format(new Date());
					content+="Time: "+time+"\n";
					content+="Facebook id: "+Main.fbuser.getId()+"\n";
					content+="Facebook email: "+Main.fbuser.asMap().get("email")+"\n";
					content+="Facebook username: "+Main.fbuser.getUsername()+"\n";
					content+="Facebook name: "+Main.fbuser.getName()+"\n";							
				}
				content+="Feedback: ";
				content+=((EditText)parent.findViewById(R.id.feedback)).getText();
												
				StatTask task=new StatTask();
				task.execute("http://feedback.example/statistics", content);
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 	
			public void onClick(DialogInterface dialog, int id) {
				FeedbackDialogFragment.this.getDialog().cancel();
			} });		
		return builder.create();
	}
	
}
