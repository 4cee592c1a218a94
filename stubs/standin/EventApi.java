// Stand-in for the campaign/config part of the maker's report API (EventApiService, host
// ApiConstant.getAppHost()): the devices' FCM tokens and the current campaign/config that
// EventManager fetches. The server keeps what is published on it (the campaign alert, the AB tests,
// the newest version's "new function" note, as the service's operators would set them) and the
// tokens it is sent; the config answer is what it keeps, nothing when nothing is published.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;

public final class EventApi {
    private static final Object lock = new Object();
    /** The config the operators published (EventBean's fields), null when there is none. */
    private static JSONObject config;
    /** The tokens devices sent, in order: {firebase_token, first_open}. */
    private static final List<JSONObject> tokens = new ArrayList<>();

    private EventApi() {
    }

    public static void register(StandInServer server) {
        server.handle("/v1/activity/firebase-token", exchange -> {
            JSONObject sent = StandInServer.fields(exchange);
            String token = sent.getString("firebase_token");
            if (token == null || token.isEmpty()) {
                StandInServer.reply(exchange, 1, "firebase_token missing", null);
                return;
            }
            synchronized (lock) {
                tokens.add(sent);
            }
            StandInServer.reply(exchange, 0, "ok", token);
        });
        server.handle("/v1/activity/config", exchange -> {
            JSONObject current;
            synchronized (lock) {
                current = config == null ? null : JSON.parseObject(config.toJSONString());
            }
            StandInServer.reply(exchange, 0, "ok", current);
        });
    }

    /** Publishes the campaign/config the server hands out from now on (null: none). */
    public static void publish(String configJson) {
        synchronized (lock) {
            config = configJson == null ? null : JSON.parseObject(configJson);
        }
    }

    /** The tokens the server was sent so far. */
    public static List<JSONObject> tokens() {
        synchronized (lock) {
            return new ArrayList<>(tokens);
        }
    }
}
