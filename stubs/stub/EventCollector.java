package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics event collector: takes each posted batch {"tid", "events"}, keeps
 * its events (each with its batch's "tid") for the caller to read and replies success.
 */
public class EventCollector extends HttpsStub {
    private final List<JSONObject> events = new ArrayList<>();

    @Override
    protected String answer(String path, String body) throws Exception {
        JSONObject batch = new JSONObject(body);
        JSONArray posted = batch.getJSONArray("events");
        synchronized (events) {
            for (int i = 0; i < posted.length(); i++) {
                events.add(posted.getJSONObject(i).put("tid", batch.getLong("tid")));
            }
        }
        return new JSONObject().put("message", "success").toString();
    }

    public List<JSONObject> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
