/*
 * Shows a non-cancelable confirmation dialog as soon as the activity is created; the positive
 * button asks the system to uninstall this app's own package, and either button closes the
 * activity.
 */
package os.sdexternalapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

public class DialogActivity extends Activity implements DialogInterface.OnClickListener
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The window feature has to be requested before any content is set, so it comes right
        // after super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The id 1 is the only one that onCreateDialog builds a dialog for.
        showDialog(1);
	}
	
    @Override
    protected Dialog onCreateDialog(int code){
        Dialog dialog;
        if(code==1){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage("Seems there is not aplication using SMBoot.\nDo you want uninstall it?");
            // Back presses cannot dismiss the dialog, so the two buttons are the only way to end
            // the activity.
            builder.setCancelable(false);
            builder.setNegativeButton("Cancel", this);
            builder.setPositiveButton("Uninstall", this);
            builder.setIcon(R.drawable.icon);
            dialog = builder.create();
        }else{
            dialog = super.onCreateDialog(code);
        }
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {    	
    	if(which == Dialog.BUTTON_POSITIVE){    		
    		// The "package:" URI built from this app's own name makes ACTION_DELETE target this
    		// app.
    		Uri packageUri = Uri.parse("package:"+getPackageName());
    		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
    		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(uninstallIntent);    		
    	}
    	// Runs for both buttons, so Cancel also closes the activity.
    	finish();    	
    }
}
