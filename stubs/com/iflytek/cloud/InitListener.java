// 替身：代替讯飞语音 SDK（iFlytek MSC）的 com.iflytek.cloud.InitListener（引擎初始化回调）。
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
