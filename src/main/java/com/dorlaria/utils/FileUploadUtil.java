/*
 * toSendFile rejects a bad path with a toast, then either calls upload at once or shows a
 * PublicDialog whose left button calls it. upload builds a file record for the current user and
 * hands it to UploadQueueMgr, so the sending itself happens in the queue and not in this class.
 */
package com.dorlaria.utils;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.dorlaria.R;
import com.dorlaria.app.VPClient;
import com.dorlaria.beans.gen.MpPhysicalFiles;
import com.dorlaria.chat.manager.VPIMClient;
import com.dorlaria.db.ClientIdGen;
import com.dorlaria.file.UploadQueueMgr;
import com.dorlaria.widget.PublicDialog;

import java.io.File;

/**
 * Uploads a file the user chose in an H5 app (source "H5") through the upload queue; a file over
 * {@link #LIMIT_FILE_SIZE} is sent only after the user confirms, as in the chat.
 */
public class FileUploadUtil {
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; a file of exactly that size still goes without a dialog,
     * because the check is <=.
     */
    public static final long LIMIT_FILE_SIZE = 5 * 1024 * 1024;

    public static void toSendFile(final String filePath, final Activity activity) {
        // A null path, a missing path and a directory all stop here with a toast, and nothing is
        // queued.
        if (filePath == null || !new File(filePath).isFile()) {
            Toast.makeText(activity, activity.getString(R.string.itb_file_select_error), Toast.LENGTH_SHORT).show();
            return;
        }
        long size = new File(filePath).length();
        if (size <= LIMIT_FILE_SIZE) {
            upload(filePath);
            return;
        }
        PublicDialog dialog = new PublicDialog(activity);
        dialog.setTitle(activity.getString(R.string.dialog_title));
        // The size is shown in whole megabytes, rounded down by integer division: 12,000,000 bytes
        // gives 11718, then 11.
        dialog.setContent(String.format(activity.getString(R.string.dialog_itb_file_limit_size), size / 1024 / 1024));
        dialog.setLeftButton(activity.getString(R.string.dialog_sure));
        dialog.setLeftButtonClick(new PublicDialog.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the left button is given a listener here, so the file is queued only
                // through that button.
                upload(filePath);
            }
        });
        dialog.showDialog();
    }

    private static void upload(String filePath) {
        long userId = VPClient.getUserId();
        // The record carries the tags "H5" and "FILE", a client id that ClientIdGen makes from the
        // current user id, and that same user id.
        MpPhysicalFiles file = VPIMClient.getInstance().getDefaultUploadFile(filePath, "H5", "FILE",
                ClientIdGen.genIdByUserAndPrefix(userId), userId);
        UploadQueueMgr.getIntance().addPendingFile(file);
    }
}
