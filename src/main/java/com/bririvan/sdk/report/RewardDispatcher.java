/*
 * Builds a RewardRequest from the config's code id, user id and extra, then posts it to REWARD_URL
 * through NetworkClient. Every outcome becomes one answer call: the parsed response, an HTTP
 * failure, or a throw while building or sending. answer logs the result and posts the callback to
 * the main handler, so callers hear back on the main thread. callback must not be null, since it
 * is called without a check.
 */
package com.bririvan.sdk.report;

import android.content.Context;

import com.bririvan.sdk.common.config.DMAdConfig;
import com.bririvan.sdk.common.proto.Reward;
import com.bririvan.sdk.common.proto.Status;
import com.bririvan.sdk.heartbeat.SdkHelper;
import com.bririvan.sdk.net.NetworkClient;
import com.bririvan.sdk.net.ResponseCallback;
import com.bririvan.sdk.util.LogUtil;

/**
 * Asks the reward server whether a watched reward video's reward arrived, and answers on the main
 * thread.
 */
public class RewardDispatcher {
    public static final String REWARD_URL = "https://api.example/reward";

    public interface RewardCallback {
        void onResult(boolean arrived, String message);
    }

    public void requestReward(Context context, DMAdConfig config, RewardCallback callback) {
        try {
            // A null config or null field is sent as an empty string, because protobuf setters
            // reject null.
            Reward.RewardRequest request = Reward.RewardRequest.newBuilder()
                    .setCodeId(text(config == null ? null : config.getCodeId()))
                    .setUserId(text(config == null ? null : config.getUserId()))
                    .setExtra(text(config == null ? null : config.getExtra()))
                    .setRequestTimeTs(System.currentTimeMillis())
                    .build();
            NetworkClient.ClientHolder.instance.post(REWARD_URL, request.toByteArray(), new ResponseCallback() {
                @Override
                public void onResponse(byte[] data) {
                    try {
                        Reward.RewardResponse response = Reward.RewardResponse.parseFrom(data);
                        // Only StatusCode.OK counts as arrived, and the server's msg is passed on
                        // either way.
                        answer(callback, response.getCode() == Status.StatusCode.OK, response.getMsg());
                    } catch (Throwable e) {
                        answer(callback, false, "奖励应答解析失败 : " + e);
                    }
                }

                @Override
                public void onFailed(int code, String msg) {
                    answer(callback, false, "奖励请求失败: " + code + ", msg : " + msg);
                }
            });
        } catch (Throwable e) {
            // Reached when building the request or queueing the post throws; the callback still
            // gets a negative answer.
            answer(callback, false, "奖励请求异常 : " + e);
        }
    }

    private static void answer(RewardCallback callback, boolean arrived, String message) {
        LogUtil.info("激励视频->奖励结果: " + arrived + ", msg : " + message);
        SdkHelper.MainHandlerHolder.mainHandler.post(() -> callback.onResult(arrived, message));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
