package kr.e777.MomoCallSales.network;

import org.json.JSONObject;

public class ConnectionListener {
    /**
     * 일반적인 응답 리스너
     */
    public interface BaseResultListener {
        public void onSuccess();
        public void onFailed(ResultEntry resultEntry);
    }

    /**
     * json 객체를 수신한 후 콜백 인터페이스
     */
    public interface BaseMessageListener {
        /**
         * Receives the parsed server reply; callers in this package pass null when the request
         * failed.
         */
        public void compleateConnection(JSONObject jsonObject);

    }
}
