/*
 * Supplies the AIR native-extension context: its function table maps each exposed name to a
 * LansaraFunction built with that same name. getFunctions first moves input focus to the
 * activity's content view, then builds a new map on every call. dispose has no resources to
 * release.
 */
package kr.lansara.jar;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class LansaraContext extends FREContext {
    /**
     * Package-private, so instances come from LansaraExtension.createContext.
     */
    LansaraContext() {}
    
    @Override
    public void dispose() {}
    
    @Override
    public Map<String, FREFunction> getFunctions() {

        this.getActivity().findViewById(android.R.id.content).requestFocus();
        // Each key is the name callers use, and the same string selects the branch in
        // LansaraFunction.call.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();

        functionMap.put("test", new LansaraFunction("test"));
        functionMap.put("alert", new LansaraFunction("alert"));
        functionMap.put("remote_video", new LansaraFunction("remote_video"));
        // fre
        functionMap.put("is_wifi", new LansaraFunction("is_wifi"));
        functionMap.put("is_mute", new LansaraFunction("is_mute"));
        functionMap.put("vibrator", new LansaraFunction("vibrator"));
        // phone
        functionMap.put("phone_number", new LansaraFunction("phone_number"));
        // badge
        functionMap.put("set_badge", new LansaraFunction("set_badge"));
        // fcm
        functionMap.put("fcm", new LansaraFunction("fcm"));

        return functionMap;
    }
}
