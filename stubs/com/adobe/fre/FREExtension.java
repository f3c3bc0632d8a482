// Stand-in for the Adobe AIR runtime's FREExtension: the runtime creates the extension and calls these.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
