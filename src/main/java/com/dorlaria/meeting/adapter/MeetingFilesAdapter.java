/*
 * Shows a meeting's files as rows with a type icon, the file name and a formatted size, and lets
 * the user open or delete them. Tapping a row starts ChatFileDetailActivity with the file's
 * details. A long press on any row goes through onLongClick to the registered
 * IStateChangeListener, asking it to toggle edit state. The adapter changes isEditing only in
 * setEditing and setFiles. While isEditing is true, every row shows a tip icon whose tap reports
 * the file and its position to deleteItem; the adapter never removes the file itself.
 */
package com.dorlaria.meeting.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlaria.R;
import com.dorlaria.activity.DownloadActivity;
import com.dorlaria.app.VPClient;
import com.dorlaria.chat.activity.ChatFileDetailActivity;
import com.dorlaria.plugin.beans.gen.MpMeetingFiles;
import com.dorlaria.utils.ImageLoaderUtils;
import com.dorlaria.utils.StringUtils;
import com.dorlaria.widget.WaveProgressView;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MeetingFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnLongClickListener {
    private Context context;
    private LayoutInflater inflater;
    private LinearLayout.LayoutParams params;
    private List<MpMeetingFiles> files;

    /**
     * Shared by every bound row: true shows the delete tip on all rows. It is set only by
     * setEditing and cleared by setFiles.
     */
    private boolean isEditing;
    /**
     * Optional; while it is null, long presses and delete taps do nothing.
     */
    private IStateChangeListener stateHandler;

    public MeetingFilesAdapter(List<MpMeetingFiles> files, Context context) {
        this.files = files;
        this.context = context;
        inflater = LayoutInflater.from(context);
        params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate = inflater.inflate(R.layout.meeting_file_item_layout, viewGroup, false);
        return new MeetingFileHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final MpMeetingFiles mpMeetingFiles = files.get(position);
        // The type is derived from the file name alone and picks the icon image; fileSize is
        // formatted for display by StringUtils.
        final int fileType = DownloadActivity.getFileType(mpMeetingFiles.fileName);
        ImageLoaderUtils.loadImage(context, ((MeetingFileHolder) viewHolder).img_app_icon, fileType);
        ((MeetingFileHolder) viewHolder).file_title_tv.setText(mpMeetingFiles.fileName);
        ((MeetingFileHolder) viewHolder).size_tv.setText(StringUtils.formatFileSize(mpMeetingFiles.fileSize));
        ((MeetingFileHolder) viewHolder).longPre_rl.setOnLongClickListener(this);
        ((MeetingFileHolder) viewHolder).longPre_rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen receives the size, name, web path and the file's client id,
                // plus the signed-in user's id turned into a String by joining it to an empty
                // string.
                Intent intent = new Intent(context, ChatFileDetailActivity.class);
                intent.putExtra("fileSize",mpMeetingFiles.fileSize);
                intent.putExtra("fileName", mpMeetingFiles.fileName);
                intent.putExtra("webPath", mpMeetingFiles.webPath);
                intent.putExtra("fileClientId", mpMeetingFiles.clientId);
                intent.putExtra("msgClientId", ""+VPClient.getUserId());
                context.startActivity(intent);
            }
        });
        // Holders are recycled, so both branches must set the tip's visibility; otherwise a row
        // reused after leaving edit mode could still show the delete icon.
        if (isEditing) {
            ((MeetingFileHolder) viewHolder).img_tip.setVisibility(View.VISIBLE);
            ((MeetingFileHolder) viewHolder).img_tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stateHandler != null) {
                        // position is the index captured when this row was bound; removing the
                        // file and refreshing the list are left to the listener.
                        stateHandler.deleteItem(mpMeetingFiles, position);
                    }
                }
            });
        } else {
            ((MeetingFileHolder) viewHolder).img_tip.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public boolean onLongClick(View v) {
        if (stateHandler != null) {
            stateHandler.toggleEditState();
        }
        // Returning true consumes the long press, so releasing the touch does not run the row's
        // click listener.
        return true;
    }

    public void setFiles(List<MpMeetingFiles> files) {
        this.files = files;
        // A new list always leaves edit mode, and notifyDataSetChanged rebinds every row so the
        // tips disappear.
        this.isEditing = false;
        notifyDataSetChanged();
    }

    class MeetingFileHolder extends RecyclerView.ViewHolder {
        public ImageView img_app_icon;
        public TextView file_title_tv;
        public TextView size_tv;
        public RelativeLayout longPre_rl;
        public ImageView img_tip;
        public WaveProgressView waveProgressView;

        public MeetingFileHolder(@NonNull View itemView) {
            super(itemView);
            initView(itemView);
        }

        private void initView(@NonNull View itemView) {
            img_app_icon = (ImageView) itemView.findViewById(R.id.img_app_icon);
            img_tip = (ImageView) itemView.findViewById(R.id.img_tip);
            file_title_tv = (TextView) itemView.findViewById(R.id.file_title_tv);
            size_tv = (TextView) itemView.findViewById(R.id.size_tv);
            longPre_rl = (RelativeLayout) itemView.findViewById(R.id.longPre_rl);
            waveProgressView = (WaveProgressView) itemView.findViewById(R.id.prg_download);
        }
    }

    public void setStateHandler(IStateChangeListener stateHandler) {
        this.stateHandler = stateHandler;
    }

    public void setEditing(boolean editing) {
        isEditing = editing;
        // Rebinds all rows, because every row's tip visibility depends on this flag.
        notifyDataSetChanged();
    }

    /**
     * Callbacks from the list to its host: a long press on any row calls toggleEditState, and a
     * tap on a row's tip in edit mode calls deleteItem.
     */
    public interface IStateChangeListener {
        void toggleEditState();

        void deleteItem(MpMeetingFiles file, int position);
    }
}
