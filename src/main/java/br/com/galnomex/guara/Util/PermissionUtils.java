package br.com.galnomex.guara.Util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import br.com.galnomex.guara.R;

/**
 * Asks the user for a runtime permission.
 */
public class PermissionUtils {

    /**
     * Requests permission; the answer goes to the activity's onRequestPermissionsResult with
     * requestCode. When the user has refused it before, a dialog first explains why it is asked;
     * cancelling that dialog finishes the activity if finishActivity is true.
     */
    public static void requestPermission(final FragmentActivity activity, final int requestCode,
                                         final String permission, final boolean finishActivity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.permission_rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (finishActivity) {
                                activity.finish();
                            }
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }
}
