/*
 * Builds the confirmation dialogs on a given context with one shared custom style.
 * createLoadingDialog resolves the string ids and hands off to createProgressDialog.
 * showErrorDialog builds and shows a one-button alert itself.
 */
package com.belnenex.confirm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import com.viewsonic.vcastsender.R;

public final class DialogHelper
{
    public static ProgressDialog createLoadingDialog(Context context, int titleId, int messageId)
    {
        String title = context.getString(titleId);
        String message = context.getString(messageId);
        return createProgressDialog(context, title, message);
    }

    public static ProgressDialog createProgressDialog(Context context, String title, String message)
    {
        ProgressDialog progressDialog = new ProgressDialog(context, R.style.CustomDialog);

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // Touches outside do not close it, but the back key still cancels it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    public static void showErrorDialog(Context context, int messageId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CustomDialog);

        // set dialog properties
        builder.setTitle(R.string.confirm_error_title);
        builder.setMessage(messageId);
        // A null listener means OK just dismisses the dialog.
        builder.setPositiveButton(R.string.confirm_error_ok, null);

        AlertDialog dialog = builder.create();

        // The context may not be an activity, so this uses the same overlay window types as the
        // loading dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        else
        {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        try
        {
            // Exceptions from show() are printed and swallowed.
            dialog.show();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
