/*
 * Full-width popup that drives one VoiceRecognition. Start, Stop and Cancel map to start(), stop()
 * and cancel(), and recognised text lands in an editable field. Send hands the field's text to the
 * IResult callback and dismisses the popup. The recognizer and its callback are created once, from
 * the constructor through init(), so a single instance serves every start/stop cycle while the
 * popup lives. The Start label also shows status: it reads the busy text while recording, and
 * returns to the idle text on stop, end or cancel.
 */
package com.dorlaria.sie.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chinasie.vchatplus.project022.R;
import com.dorlaria.sie.utils.VoiceRecognition;

public class VoiceWindow extends PopupWindow implements View.OnClickListener {
    private TextView tvCancel;
    private EditText etResult;
    private TextView tvStart, tvStop;
    private Button btnSend;
    /**
     * The hosting activity. It supplies the inflater and the display size, and serves as the
     * recognizer's context.
     */
    private Activity context;

    /**
     * Receives the final text when Send is tapped.
     */
    public interface IResult {
        void onRegnize(String text);
    }

    private IResult mIResult;

    private VoiceRecognition voiceRecognition;

    public VoiceWindow(Activity context, IResult result) {
        Log.e("cxy","thread--"+ Looper.myLooper().getThread().getName());
        Log.e("cxy","ttt--"+ Looper.getMainLooper().getThread().getName());

        this.mIResult = result;
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.window_voice, null);
        tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        etResult = (EditText) view.findViewById(R.id.etResult);
        tvStart = (TextView) view.findViewById(R.id.tvStart);
        tvStop = (TextView) view.findViewById(R.id.tvStop);
        btnSend = (Button) view.findViewById(R.id.btnSend);

        tvCancel.setOnClickListener(this);
        tvStart.setOnClickListener(this);
        tvStop.setOnClickListener(this);
        btnSend.setOnClickListener(this);


        // 设置弹出窗体的View
        this.setContentView(view);
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        // Only the width is applied, and it is the full display width, so the popup spans the
        // screen; the height wraps the inflated layout.
        int w = context.getWindowManager().getDefaultDisplay().getWidth();

        // 设置弹出窗体的宽
        this.setWidth(w);
        // 设置弹出窗体的高
        this.setHeight(android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // 刷新状态
        this.update();
        // 实例化一个透明的ColorDrawable
        ColorDrawable dw = new ColorDrawable(0);
        // 设置背景，点击外部区域可使其消失
        this.setBackgroundDrawable(dw);

        // init() runs after the views are bound, because the recognizer callbacks write to tvStart
        // and etResult.
        init();

    }

    private void init() {
        voiceRecognition = new VoiceRecognition(context, new VoiceRecognition.OnVoiceRecognizeCallBack() {
            @Override
            public void onRecordingStart() {
                tvStart.setText("识别中..");
            }

            @Override
            public void onRecordingStop() {
                tvStart.setText("开始识别");
            }

            @Override
            public void onVolumeChange(int volume) {

            }

            @Override
            public void onResultNet(String result) {
                etResult.setText(result);
            }

            @Override
            public void onRecognzeEnd() {
                tvStart.setText("开始识别");
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvCancel:
                voiceRecognition.cancel();
                // The label is reset here directly as well as in the callbacks, so it shows the
                // idle text right after a cancel.
                tvStart.setText("开始识别");
                break;
            case R.id.tvStart:
                voiceRecognition.start();
                break;
            case R.id.tvStop:
                voiceRecognition.stop();
                break;

            case R.id.btnSend:
                // The text is taken as it is currently shown, including any manual edits. An empty
                // field still reaches the callback as an empty string.
                mIResult.onRegnize(etResult.getText().toString());
                dismiss();

                break;
            default:
                break;
        }
    }
}
