/*
 * Runs iFlytek speech dictation and appends the recognized text into a given EditText. The
 * constructor builds both a SpeechRecognizer and a RecognizerDialog that share one init listener,
 * and it opens the "keda_setting" preferences. Callers start a session with start(), which first
 * reapplies parameters from those preferences and then either shows the dialog or listens without
 * UI, depending on a stored flag. Both result listeners parse the JSON result the same way and
 * move the cursor to the end. onDestroy() cancels and releases the recognizer.
 */
package com.melrelio.figure.share.keda;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.melrelio.figure.share.R;
import com.melrelio.figure.share.util.CustomToast;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

/**
 * 科大迅飞
 */
public class KeDaIatUtil {
    private static String TAG = "KeDaIatUtil";
    // 语音听写对象
    private SpeechRecognizer mIat;
    // 语音听写UI
    private RecognizerDialog iatDialog;
    // Toast
    private Activity mContext;
    // 引擎类型
    private String mEngineType = "cloud";
    // 显示文字
    private EditText mResultText;
    // 缓存
    private SharedPreferences mSharedPreferences;
    /**
     * Last return code from startListening; 0 means listening began, and any other value is shown
     * to the user as an error.
     */
    int ret = 0; // 函数调用返回值

    /**
     * Field initializers, including mInitListener and both result listeners, run before this body,
     * so the init listener passed below is already set.
     */
    public KeDaIatUtil(Activity context, EditText resultText) {
        this.mContext = context;
        this.mResultText = resultText;
        // 1.创建SpeechRecognizer对象，第二个参数：本地听写时传InitListener
        mIat = SpeechRecognizer.createRecognizer(context, mInitListener);
        // 2.创建RecognizerDialog对象
        iatDialog = new RecognizerDialog(context, mInitListener);
        // Private preference file that setParam() and start() read for the language, endpoint
        // timeouts, punctuation and dialog flag.
        mSharedPreferences = context.getSharedPreferences("keda_setting", Activity.MODE_PRIVATE);
    }

    /**
     * 参数设置
     */
    public void setParam() {
        // 清空参数
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", mEngineType);
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        // The language preference defaults to "mandarin", and any value other than "en_us" is
        // treated as a Chinese accent: "mandarin" gives language zh_cn with accent mandarin.
        // "en_us" sets only the language, and because params were cleared first, no accent is
        // sent.
        String lag = mSharedPreferences.getString("iat_language_preference", "mandarin");
        if (lag.equals("en_us")) {
            // 设置语言
            mIat.setParameter("language", "en_us");
        } else {
            // 设置语言
            mIat.setParameter("language", "zh_cn");
            // 设置语言区域
            mIat.setParameter("accent", lag);
        }
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", mSharedPreferences.getString("iat_vadbos_preference", "4000"));
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", mSharedPreferences.getString("iat_vadeos_preference", "1000"));
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", mSharedPreferences.getString("iat_punc_preference", "1"));
        // 设置音频保存路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/Cmt/wavaudio.pcm");
    }

    /**
     * Call once when the host is finished; cancel stops any session in progress before destroy
     * releases the recognizer.
     */
    public void onDestroy() {
        // 退出时释放连接
        mIat.cancel();
        mIat.destroy();
    }

    /**
     * Both overloads show a long toast through CustomToast, using mContext as the context.
     */
    private void ShowToast(String src) {
        CustomToast.showToast(mContext, src, Toast.LENGTH_LONG);
    }

    private void ShowToast(int resId) {
        CustomToast.showToast(mContext, resId, Toast.LENGTH_LONG);
    }

    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG, "SpeechRecognizer init() code = " + code);
            // A non-zero init code means the engine did not initialize; the code is shown to the
            // user as well as logged.
            if (code != 0) {
                CustomToast.showToast(mContext,
                        "初始化失败,错误码：" + code,
                        Toast.LENGTH_LONG);
            }
        }
    };

    /**
     * 听写监听器。
     */
    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
            ShowToast("开始说话");
        }

        @Override
        public void onError(SpeechError error) {
            // Shows the SDK's readable error description; nothing is appended to the text field on
            // error.
            ShowToast(error.getPlainDescription(true));
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
            ShowToast("结束说话");
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d(TAG, results.getResultString());
            // Every partial or final result is parsed and appended at once without checking
            // isLast, so multi-part results build up in order in the field.
            String text = JsonParser.parseIatResult(results.getResultString());
            mResultText.append(text);
            // Moves the cursor to the end so that the next fragment and any further typing follow
            // the recognized text.
            mResultText.setSelection(mResultText.length());
        }

        @Override
        public void onVolumeChanged(int volume) {
            ShowToast("当前正在说话，音量大小：" + volume);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * 听写UI监听器
     */
    private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {
        // Same parsing and appending as the listener without UI; this one is used only when the
        // dialog is shown.
        public void onResult(RecognizerResult results, boolean isLast) {
            String text = JsonParser.parseIatResult(results.getResultString());
            mResultText.append(text);
            mResultText.setSelection(mResultText.length());
        }

        /**
         * 识别回调错误
         */
        public void onError(SpeechError error) {
            ShowToast(error.getPlainDescription(true));
        }

    };

    /**
     * setParam() runs before every session, so preference changes made since the last call take
     * effect.
     */
    public void start() {
        setParam();
        // The dialog flag defaults to true, so the dialog path is taken unless the preference was
        // stored as false.
        boolean isShowDialog = mSharedPreferences.getBoolean(mContext.getString(R.string.pref_key_iat_show), true);
        if (isShowDialog) {
            // 显示听写对话框
            iatDialog.setListener(recognizerDialogListener);
            // The dialog runs recognition itself; mIat.startListening is not called on this path.
            iatDialog.show();
            ShowToast(R.string.text_begin);
        } else {
            // 不显示听写对话框
            ret = mIat.startListening(recognizerListener);
            // A non-zero code means listening did not start, and that code is reported instead of
            // the start message.
            if (ret != 0) {
                ShowToast("听写失败,错误码：" + ret);
            } else {
                ShowToast(R.string.text_begin);
            }
        }
    }
}
