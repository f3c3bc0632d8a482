/*
 * Extension entry point that hands the runtime a new LansaraContext for any requested context
 * type.
 */
package kr.lansara.jar;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class LansaraExtension implements FREExtension {

    public void initialize() {

    }

    public FREContext createContext(String context_type) { return new LansaraContext(); }

    public void dispose() {}
}
